// Stand-in for the viewer host: its option check, as the paged caches call it.
package ji.util;

public class al
{
  public static boolean b7(int option, String id)
  {
    return OptionUtil.isSet(option, id);
  }
}
