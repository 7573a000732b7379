// Stand-in for the viewer host: the factory that opens its file streams.
package ji.io;

import java.io.IOException;

public class y
{
  private static final y SHARED = new y();

  public static y a()
  {
    return SHARED;
  }

  /**
   * Opens path for reading, or for reading and writing without emptying it. The third and fourth
   * arguments and the name are the host's; this stand-in takes no meaning from them.
   */
  public w b(String path, boolean writable, boolean flag, int mode, String name) throws IOException
  {
    return new w(path, writable);
  }
}
