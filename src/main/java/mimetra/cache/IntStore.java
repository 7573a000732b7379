/*
 * Holds ints either in one array or in a window over a file, with four bytes per int, high byte
 * first. flushWindow and setWindowStart convert between the window and the file bytes. flush
 * writes zeros to the stream and clears the array.
 */
package mimetra.cache;

import startji.logging.jiLogManager;

/**
 * Stores ints using an int array; we use the file or memory.
 */
public class IntStore extends BackedStore
{
  public IntStore(
      final int width,
      final int height,
      final boolean file,
      final int dataThreshold,
      final String compression)
  {
    setFileThreshold(dataThreshold);
    elementSize = 4;
    totalSize = width * height;
    // For example, 500 by 400 is 200000 ints, or 800000 bytes, above a threshold of 512000. The
    // store then uses a file with a window of 128000 ints.
    fileBacked = file && totalSize * elementSize > fileThreshold;
    if (fileBacked)
    {
      try
      {
        if (!openFile(compression))
          throw new IllegalStateException("No backing file for " + compression);
        windowSize = fileThreshold / elementSize;
        values = new int[windowSize];
        windowStart = 0;
      } catch (Exception e)
      {
        jiLogManager.logTraceStackTrace(compression, e);
        throw e;
      }
    } else
    {
      values = new int[totalSize];
      windowSize = totalSize;
      memoryMode = 1;
      windowStart = 0;
    }
  }

  @Override
  protected final void flushWindow()
  {
    try
    {
      // The offset is in bytes: element index times 4.
      stream.b(windowStart * elementSize);
      if (byteBuffer == null)
        byteBuffer = new byte[windowSize * elementSize];
      for (int j = 0; j < windowSize; j++)
      {
        final int val = values[j];
        final int baseOffset = j * elementSize;
        // The byte cast keeps only the low 8 bits, so the top byte needs no mask.
        byteBuffer[baseOffset] = (byte) (val >> 24);
        byteBuffer[baseOffset + 1] = (byte) ((val >> 16) & 0xff);
        byteBuffer[baseOffset + 2] = (byte) ((val >> 8) & 0xff);
        byteBuffer[baseOffset + 3] = (byte) (val & 0xff);
      }
      stream.aj(byteBuffer);
      byteBuffer = null;
    } catch (Exception e)
    {
      jiLogManager.logTraceStackTrace(fileName, e);
      // The window stays, still dirty, so no value is lost.
      throw new IllegalStateException("Window not saved to " + fileName, e);
    }
  }

  @Override
  protected final void setWindowStart(final int windowStart)
  {
    super.setWindowStart(windowStart);
    try
    {
      stream.b(this.windowStart * elementSize);
      if (byteBuffer == null)
        byteBuffer = new byte[windowSize * elementSize];
      else
        ArrayFiller.fillBytes(byteBuffer, (byte) 0);
      stream.read(byteBuffer);
      for (int j = 0; j < windowSize; j++)
      {
        final int baseOffset = j * elementSize;
        // For example, the bytes 0x00 0x00 0x01 0x02 rebuild to 258.
        values[j] = ((byteBuffer[baseOffset] & 0xff) << 24)
            + ((byteBuffer[baseOffset + 1] & 0xff) << 16)
            + ((byteBuffer[baseOffset + 2] & 0xff) << 8)
            + (byteBuffer[baseOffset + 3] & 0xff);
      }

      byteBuffer = null;
    } catch (Exception e)
    {
      jiLogManager.logTraceStackTrace(fileName, e);
    }
  }

  public int[] values;
  private byte[] byteBuffer;

  @Override
  public final void close()
  {
    super.close();
    values = null;
    byteBuffer = null;
  }

  /**
   * Writes totalSize times 4 zero bytes at the stream's current position, in chunks of windowSize
   * bytes, without seeking first. With 800000 bytes and windowSize 128000, that is 6 full chunks
   * plus 32000 bytes. Only values is cleared afterwards; dirty and windowStart are left unchanged.
   */
  public final void flush()
  {
    if (fileBacked)
    {
      try
      {
        final int len = totalSize * elementSize;
        final int numBlocks = len / windowSize;
        for (int i = 0; i < numBlocks; i++)
        {
          stream.aj(new byte[windowSize]);
        }
        stream.aj(new byte[len % windowSize]);
      } catch (Exception e)
      {
        jiLogManager.logTraceStackTrace(fileName, e);
      }
    }
    ArrayFiller.fillInts(values, 0);
  }
}
