// Stand-in for the viewer host: random-access reading of a document's file.
package ji.io;

import java.io.IOException;
import java.io.RandomAccessFile;

public class SeekableInput extends RandomAccessFile
{
  public SeekableInput(String path) throws IOException
  {
    super(path, "r");
  }

  public long getPosition() throws IOException
  {
    return getFilePointer();
  }
}
