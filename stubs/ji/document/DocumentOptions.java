// Stand-in for the viewer host: the per-image options the decoder reads and sets.
package ji.document;

public class DocumentOptions
{
  public static final int MONO_OPTION = 1;
  public static final int ALPHA_OPTION = 2;
  public static final int DECODING_OPTION = 3;
}
