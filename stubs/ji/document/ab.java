// Stand-in for the viewer host: its two file-cache options, which PagedCache checks for an image id.
package ji.document;

public class ab
{
  public static final int gk = 101;
  public static final int hj = 102;
}
