// Stand-in for the viewer host: a temporary file for a cache, deleted when the program exits.
package startji.io;

import java.io.File;
import java.io.IOException;

public class i
{
  private final File file;

  private i(File file)
  {
    this.file = file;
  }

  public static i aa(String name) throws IOException
  {
    final File file = File.createTempFile("cache", ".tmp");
    file.deleteOnExit();
    return new i(file);
  }

  /** The file's path. */
  public String f()
  {
    return file.getPath();
  }
}
