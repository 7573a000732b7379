/*
 * Enumerates consecutive IDAT chunks, handing out each one's data as a stream limited to its
 * length. The decoder holds the current chunk header; the first call trusts what it already holds,
 * and later calls read the next header into it.
 */
package codec.png;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public class ChunkEnumerator implements Enumeration {
  InputStream input;
  jiPngDecoder decoder;
  boolean first = true;

  public ChunkEnumerator(jiPngDecoder pngDecoder,InputStream stream) {
    decoder = pngDecoder;
    input   = stream;
  }

  public Object nextElement() {
    first = false;
    return new LimitedInputStream(input,decoder.getChunkLength());
  }

  /**
   * The previous chunk's data must already be fully read, or the CRC read would take data bytes;
   * any read error ends the enumeration.
   */
  public boolean hasMoreElements() {
    DataInputStream dataStream = new DataInputStream(input);
    try {
      if (first == false) {
        dataStream.readInt();    //skip CRC of the previous chunk
        decoder.setAtChunkStart(false);
        decoder.setChunkLength(dataStream.readInt());  //read "length"
        decoder.setChunkType(dataStream.readInt());  //read "type"
      }
    } catch (IOException e) {
      return false;
    }
    if (decoder.getChunkType() == 1229209940) return true;       // "IDAT"
    return false;
  }
}
