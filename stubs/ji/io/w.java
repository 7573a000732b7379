// Stand-in for the viewer host: the file stream that the paged caches' stores read and write.
package ji.io;

import java.io.IOException;
import java.io.RandomAccessFile;

public class w extends RandomAccessFile
{
  private final String path;

  w(String path, boolean writable) throws IOException
  {
    super(path, writable ? "rw" : "r");
    this.path = path;
  }

  /** The file's path. */
  public String ai()
  {
    return path;
  }

  /** Moves to a byte position. */
  public void b(long position) throws IOException
  {
    seek(position);
  }

  /** Writes all the bytes at the current position. */
  public void aj(byte[] bytes) throws IOException
  {
    write(bytes);
  }
}
