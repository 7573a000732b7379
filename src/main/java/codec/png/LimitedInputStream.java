/*
 * Wraps a stream so reads stop after a fixed byte count, reporting end of stream there.
 */
package codec.png;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends FilterInputStream {
  int remaining, markPos;
  
  /**
   * The underlying stream is shared, so bytes left unread stay in it for whoever reads next.
   */
  public LimitedInputStream(InputStream stream, int limit) {
    super(stream);
    remaining = limit;
  }
  
  public final int read() throws IOException {
    int i = 0;
    if (remaining > 0) {
      i = in.read();
      if (i != -1) remaining--;
    } else {
      i = -1;
    }
    return i;
  }
  
  public final int read(byte[] buffer) throws IOException {
    return read(buffer, 0, buffer.length);
  }
  
  public final int read(byte[] buffer, int offset, int length) throws IOException {
    int i = 0;
    if (remaining > 0) {
      if(length > remaining) length = remaining;
      i = in.read(buffer, offset, length);
      // Counts only bytes actually delivered, so a short read leaves the rest of the limit
      // available.
      if (i > 0) remaining -= i;
    } else {
      i = -1;
    }
    return i;
  }
  
  public final long skip(long count) throws IOException {
    long l = 0L;
    if(count > remaining) count = remaining;
    l = in.skip(count);
    if (l > 0L) remaining   -= l;
    return l;
  }
  
  public final int available() throws IOException {
    int i = in.available();
    if (i > remaining) i = remaining;
    return i;
  } 
  
  /**
   * Does nothing, so closing one chunk's view leaves the shared stream open for the chunks after
   * it.
   */
  public final void close()  throws IOException { } 
  
  public final void mark(int readLimit) {
    markPos = remaining;
    in.mark(readLimit);
  }
  
  public final void reset() throws IOException {
    in.reset();
    // Restores the count saved by mark, so the limit matches the rewound position.
    remaining = markPos;
  }
  
  public final boolean markSupported() {
    return in.markSupported();
  }
}
