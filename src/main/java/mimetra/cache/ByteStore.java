package mimetra.cache;

/**
 * Stores Bytes using a byte array we use the file or memory
 */
public class ByteStore extends BackedStore
{

  /**
   * The constructor figure out what sort of page caching is required based on
   * the threshold for file based on a threshold amount of data and the
   * compression type use memory for compressed data or data below the
   * threshold the compression lets us know if a block can be buffered
   */
  public ByteStore(
      final int width,
      final int height,
      final boolean supported,
      final int dataThreshold,
      final String compression)
  {
    // For bytes the threshold counts elements directly, since each element is one byte.
    setFileThreshold(dataThreshold);
    totalSize = width * height;
    // With the default threshold of 512000, a 1000x1000 image of 1000000 bytes is file-backed with
    // 512000-byte windows.
    fileBacked = supported && totalSize > fileThreshold;
    if (fileBacked)
    {
      try
      {
        // The compression string is also the name passed to openFile. openFile reports failure by
        // returning false, and the store is not made without its file.
        if (!openFile(compression))
          throw new IllegalStateException("No backing file for " + compression);
        windowSize = fileThreshold;
        data = new byte[windowSize];
        windowStart = 0;
      } catch (Exception e)
      {
        e.printStackTrace();
        throw e;
      }

    } else
    {
      data = new byte[totalSize];
      windowSize = totalSize;
      // In memory mode the whole image is one window starting at 0.
      memoryMode = 1;
      windowStart = 0;
    }
  }

  @Override
  protected final void flushWindow()
  {
    try
    {
      // The byte offset equals the element index, so no scaling is needed.
      stream.b(windowStart);
      stream.aj(data);
    } catch (Exception e)
    {
      e.printStackTrace();
      // The window stays, still dirty, so no byte is lost.
      throw new IllegalStateException("Window not saved to " + fileName, e);
    }
  }

  @Override
  protected final void setWindowStart(final int start)
  {
    super.setWindowStart(start);
    try
    {
      stream.b(windowStart);
      // Zeroing first means any part the read leaves unfilled holds 0, not the previous window's
      // bytes.
      ArrayFiller.fillBytes(data, (byte) 0);
      stream.read(data);
    } catch (Exception e)
    {
      e.printStackTrace();
    }

  }

  public byte[] data;

  /** Clear the object and set the resources to null. */
  @Override
  public final void close()
  {
    super.close();
    data = null;
  }

}
