// Stand-in for the viewer host: a stream over a SeekableInput at its current position, with no
// buffer of its own, so reads through it and through the SeekableInput stay in step.
package ji.io;

import java.io.IOException;
import java.io.InputStream;

public class SourceInputStream extends InputStream
{
  private final SeekableInput input;

  public SourceInputStream(SeekableInput input)
  {
    this.input = input;
  }

  public int read() throws IOException
  {
    return input.read();
  }

  public int read(byte[] buffer, int offset, int length) throws IOException
  {
    return input.read(buffer, offset, length);
  }
}
