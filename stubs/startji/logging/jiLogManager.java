// Stand-in for the viewer host: its log, printed to standard error.
package startji.logging;

public class jiLogManager
{
  public static void logTraceStackTrace(String name, Exception e)
  {
    System.err.println(name + ": " + e);
    e.printStackTrace();
  }

  public static void handleException(String name, Exception e)
  {
    logTraceStackTrace(name, e);
  }

  public static void logText(String name, String text, int level)
  {
    System.err.println(name + ": " + text);
  }
}
