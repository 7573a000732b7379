/*
 * Holds floats either in one array or in a window over a file, where each float is stored as four
 * bytes, high byte first. The file is used only when the caller's flag allows it and the data is
 * larger than the threshold in bytes.
 */
package mimetra.cache;

import startji.logging.jiLogManager;

/**
 * Stores floats using a float array; we use the file or memory
 */
public class FloatStore extends BackedStore
{
  public FloatStore(
      final int width,
      final int height,
      final boolean file,
      final int dataThreshold,
      final String compression)
  {
    setFileThreshold(dataThreshold);
    elementSize = 4;
    totalSize = width * height;
    // For example, 1000 by 1000 is 1,000,000 floats, or 4,000,000 bytes. That exceeds a threshold
    // of 512000, so this store uses a file, with a window of 128000 floats.
    fileBacked = file && totalSize * elementSize > fileThreshold;
    if (fileBacked)
    {
      try
      {
        if (!openFile(compression))
          throw new IllegalStateException("No backing file for " + compression);
        windowSize = fileThreshold / elementSize;
        values = new float[windowSize];
        windowStart = 0;
      } catch (Exception e)
      {
        jiLogManager.logTraceStackTrace(compression, e);
        throw e;
      }
    } else
    {
      values = new float[totalSize];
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
      // The stream gets a byte offset, so windowStart 128000 becomes 512000.
      stream.b(windowStart * elementSize);
      if (byteBuffer == null)
        byteBuffer = new byte[windowSize * elementSize];
      int index = 0;
      for (int j = 0; j < windowSize; j++)
      {
        // Each float's bit pattern is split high byte first. Sign extension into the long does no
        // harm, because each byte is masked with 255.
        final long val = Float.floatToIntBits(values[j]);
        byteBuffer[index++] = (byte) (val >> 24 & 255L);
        byteBuffer[index++] = (byte) (val >> 16 & 255L);
        byteBuffer[index++] = (byte) (val >> 8 & 255L);
        byteBuffer[index++] = (byte) (val & 255L);
      }

      stream.aj(byteBuffer);
      // Dropping the buffer means the next flush or load allocates a fresh zeroed one.
      byteBuffer = null;
    } catch (Exception e)
    {
      jiLogManager.logTraceStackTrace(fileName, e);
      // The window stays, still dirty, so no value is lost.
      throw new IllegalStateException("Window not saved to " + fileName, e);
    }
  }

  @Override
  protected final void setWindowStart(final int start)
  {
    super.setWindowStart(start);
    int val = 0;
    int index = 0;
    try
    {
      stream.b(windowStart * elementSize);
      if (byteBuffer == null)
        byteBuffer = new byte[windowSize * elementSize];
      stream.read(byteBuffer);
      for (int j = 0; j < windowSize; j++)
      {
        // Rebuilds each int high byte first, the reverse of flushWindow, before turning it back
        // into a float.
        val = (byteBuffer[index++] & 255) << 24;
        val += (byteBuffer[index++] & 255) << 16;
        val += (byteBuffer[index++] & 255) << 8;
        val += byteBuffer[index++] & 255;
        values[j] = Float.intBitsToFloat(val);
      }

      byteBuffer = null;
    } catch (Exception e)
    {
      jiLogManager.logTraceStackTrace(fileName, e);
    }
    if (false)
      jiLogManager.logText(
          fileName,
          "Read: " + windowStart + " : " + values[0],
          1);
  }

  /**
   * Element i of the image sits at values[i - windowStart]. Paged caches write here directly and
   * then set dirty.
   */
  public float[] values;
  private byte[] byteBuffer;

  @Override
  public final void close()
  {
    super.close();
    values = null;
    byteBuffer = null;
  }

}
