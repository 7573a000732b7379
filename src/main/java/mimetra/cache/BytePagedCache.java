package mimetra.cache;

import startji.logging.jiLogManager;

/**
 * Class to manage interaction with the Byte Store. This class looks after the
 * offset in the stream and moves the window as required
 */
public class BytePagedCache extends PagedCache
{

  private ByteStore store;

  public BytePagedCache(
      final int width,
      final int height,
      final String compression)
  {
    this(width, height, 512000, compression);
  }

  public BytePagedCache(
      final int width,
      final int height,
      final int threshold,
      final String compression)
  {
    super(width, height, compression);
    store = new ByteStore(width, height, supported, threshold, compression);
  }

  /** Close the attached stream. */
  public void closeStore()
  {
    try
    {
      store.closeStream();
    } catch (Exception e)
    {
      jiLogManager.handleException("", e);
    }
  }

  /**
   * Any exception on the direct write moves the window to the start of i's row and retries. With
   * width 100 and i 250, the window starts at 200. If that window misses i too, it starts at i.
   */
  public final void setByte(final byte val, final int i)
  {
    try
    {
      store.data[i - store.windowStart] = val;
    } catch (Exception e)
    {
      store.moveWindow(i % width < store.windowSize ? i - i % width : i);
      store.data[i - store.windowStart] = val;
    }
    store.dirty = true;
  }

  public final void writeBytes(final byte[] vals, final int index)
  {
    // The end check moves the window even when unsupported. A range ending exactly at the window
    // end also counts as outside.
    if ((supported && !store.inWindow(index))
        || !store.inWindow(index + vals.length))
    {
      store.moveWindow(index - index % width);
    }
    // Bytes that would run past the window end are dropped, not written to the next window.
    int len = vals.length;
    if (index - store.windowStart + len > store.data.length)
    {
      len = store.data.length - (index - store.windowStart);
    }
    System.arraycopy(vals, 0, store.data, index - store.windowStart, len);
    store.dirty = true;
  }

  public final void readBytes(
      final int offset,
      final int len,
      final byte[] vals)
    throws IndexOutOfBoundsException
  {
    // Unsupported caches never move here. A range past the array end makes arraycopy throw.
    if (supported
        && (!store.inWindow(offset) // is requested byte within our current window?
            || !store.inWindow(offset + len)))
      // Either no, or not the entire block fits in our current window
      store.moveWindow(offset - offset % width); // So, move window!
    System.arraycopy(store.data, offset - store.windowStart, vals, 0, len);
  }

  @Override
  public void releaseResources()
  {
    if (store != null)
    {
      store.close();
      store = null;
    }
    super.releaseResources();
  }

}
