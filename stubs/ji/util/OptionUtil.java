// Stand-in for the viewer host: its boolean options, kept per image id.
package ji.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class OptionUtil
{
  private static final Set<String> SET = ConcurrentHashMap.newKeySet();

  public static boolean isSet(int option, String id)
  {
    return SET.contains(option + ":" + id);
  }

  public static void set(int option, boolean value, String id)
  {
    if (value)
      SET.add(option + ":" + id);
    else
      SET.remove(option + ":" + id);
  }
}
