package mimetra.cache;

import startji.logging.jiLogManager;

/**
 * Class to manage interaction with the Integer Store. This class looks after
 * the offset in the stream and moves the window as required
 */
public class IntPagedCache extends PagedCache
{

  private IntStore store;

  public IntPagedCache(
      final int width,
      final int height,
      final String compression)
  {
    this(width, height, 512000, compression);
  }

  public IntPagedCache(
      final int width,
      final int height,
      final int threshold,
      final String compression)
  {
    super(width, height, compression);
    store = new IntStore(width, height, supported, threshold, compression);
  }

  /** Close the attached store. */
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

  public final void flush()
  {
    store.flush();
  }

  public final int getTotalSize()
  {
    return store == null ? 0 : store.getTotalSize();
  }

  public final void setInt(final int val, final int i)
  {
    try
    {
      // A miss first tries the row-aligned window. If that window is shorter than the distance to
      // i, the window starts at i itself. With width 3000, window size 1000 and i 2500, the row
      // start 0 covers only 0..999.
      store.values[i - store.windowStart] = val;
    } catch (Exception e)
    {
      store.moveWindow(i - i % width);
      try
      {
        store.values[i - store.windowStart] = val;
      } catch (Exception e2)
      {
        store.moveWindow(i);
        store.values[i - store.windowStart] = val;
      }
    }
    store.dirty = true;
  }

  public final void writeInts(final int[] input, final int offset)
  {
    int len = input.length;
    int posIn = 0;
    int posOut = offset;

    if ((supported && !store.inWindow(posOut))
        || !store.inWindow(posOut + input.length))
    {
      // A zero width would make posOut % width throw, so the window starts at posOut instead.
      final int winStart = width == 0 ? posOut : posOut - posOut % width;
      store.moveWindow(winStart);
      // Writes are split into chunks that fill the rest of each window. Each chunk is marked dirty
      // before moveWindow so the move flushes it to the file.
      while (store.fileBacked && posOut + len > store.windowStart + store.values.length)
      {
        final int chunk = store.windowStart + store.values.length - posOut; // the rest of the window
        System.arraycopy(
            input,
            posIn,
            store.values,
            posOut - store.windowStart,
            chunk);
        store.dirty = true;
        posOut += chunk;
        len -= chunk;
        posIn += chunk;
        store.moveWindow(posOut);
      }
    }
    // This copies either the whole input, when no move was needed, or the last partial chunk.
    System.arraycopy(
        input,
        posIn,
        store.values,
        posOut - store.windowStart,
        len);
    store.dirty = true;
  }

  public final int getInt(final int offset)
    throws IndexOutOfBoundsException
  {
    try
    {
      return store.values[offset - store.windowStart];
    } catch (Exception e)
    {
      // As in setInt, the window starts at offset itself when the row-aligned one misses it.
      store.moveWindow(offset % width < store.windowSize ? offset - offset % width : offset);
      return store.values[offset - store.windowStart];
    }
  }

  public final int[] readInts(final int offsetInRow, final int len)
    throws IndexOutOfBoundsException
  {
    final int vals[] = new int[len];
    int posIn = offsetInRow;
    int remainingLen = len;
    int posOut = 0;

    // Requests that run past the window are read in chunks that take the rest of each window,
    // moving the window after each chunk.
    if (supported
        && (!store.inWindow(posIn) || !store.inWindow(posIn + len)))
    {
      store.moveWindow(posIn - posIn % width);
      // A memory store holds the whole image in its one window, and never moves.
      while (store.fileBacked && posIn + remainingLen > store.windowStart + store.values.length)
      {
        final int chunk = store.windowStart + store.values.length - posIn; // the rest of the window
        System.arraycopy(
            store.values,
            posIn - store.windowStart,
            vals,
            posOut,
            chunk);
        posIn += chunk;
        remainingLen -= chunk;
        posOut += chunk;
        store.moveWindow(posIn);
      }

    }
    System.arraycopy(
        store.values,
        posIn - store.windowStart,
        vals,
        posOut,
        remainingLen);
    return vals;
  }

  /**
   * This works like readInts but fills the caller's array from index 0. vals must hold at least
   * len ints.
   */
  public final void readIntsInto(
      final int i,
      final int len,
      final int[] vals)
    throws IndexOutOfBoundsException
  {
    int posIn = i;
    int remainingLen = len;
    int posOut = 0;

    if (supported
        && (!store.inWindow(i) || !store.inWindow(i + len)))
    {
      store.moveWindow(posIn - posIn % width);
      // A memory store holds the whole image in its one window, and never moves.
      while (store.fileBacked && posIn + remainingLen > store.windowStart + store.values.length)
      {
        final int chunk = store.windowStart + store.values.length - posIn; // the rest of the window
        System.arraycopy(
            store.values,
            posIn - store.windowStart,
            vals,
            posOut,
            chunk);
        posIn += chunk;
        remainingLen -= chunk;
        posOut += chunk;
        store.moveWindow(posIn);
      }

    }
    System.arraycopy(
        store.values,
        posIn - store.windowStart,
        vals,
        posOut,
        remainingLen);

  }

  public final int[] readStridedInts(
      final int y,
      final int offsetInStride,
      final int len,
      final int stride)
    throws IndexOutOfBoundsException
  {
    final int i = y * stride; // y - start of line
    final int vals[] = new int[len];
    if (supported
        && (!store.inWindow(i) || !store.inWindow(i + len + offsetInStride)))
    { // if edge of decode region outside of current buffer
      // The window starts at the line start y * stride, not row-aligned.
      store.moveWindow(i); // move cache to match location of stride points
    }
    // 'i' is offset to start of line
    System.arraycopy(
        store.values,
        i + offsetInStride - store.windowStart,
        vals,
        0,
        vals.length);

    return vals;
  }

  public final int[][] readIntMatrix(
      final int yOffsetOfImage,
      final int xOffsetOfImage,
      final int columns,
      final int imageWidth,
      final int rows)
    throws IndexOutOfBoundsException
  {
    final int j = yOffsetOfImage * imageWidth + xOffsetOfImage;
    final int vals[][] = new int[rows][columns];
    // Each outer step advances one image line. The result is stored as [position along
    // line][line].
    for (int y = 0, pos = j; y < columns; y++, pos += imageWidth)
    {
      for (int x = 0; x < rows; x++)
      {
        if (supported && !store.inWindow(pos + x)) // is requested value in cached block?
          store.moveWindow(pos); // No, so move the cache window to this line
        vals[x][y] = store.values[pos + x - store.windowStart];
      }
    }
    return vals;
  }

  public final void writeStridedInts(
      final int i,
      final int offsetInStride,
      final int vals[],
      final int stride)
    throws IndexOutOfBoundsException
  {
    final int j = i * stride;
    final int len = vals.length;
    if (supported
        && (!store.inWindow(j) || !store.inWindow(j + len + offsetInStride)))
      store.moveWindow(j);
    System.arraycopy(
        vals,
        0,
        store.values,
        j + offsetInStride - store.windowStart,
        vals.length);
    store.dirty = true;
  }

  public final void writeIntMatrix(
      final int row,
      final int offsetInRow,
      final int vals[][],
      final int stride)
    throws IndexOutOfBoundsException
  {
    final int start = row * stride + offsetInRow;
    // vals is read as vals[x][y]: vals.length values per line and vals[0].length lines.
    final int len = vals.length;
    final int columns = vals[0].length;
    for (int y = 0, pos = start; y < columns; y++, pos += stride)
    {
      if (supported
          && (!store.inWindow(pos) || !store.inWindow(pos + len)))
        store.moveWindow(pos);
      for (int x = 0; x < len; x++)
        store.values[pos + x - store.windowStart] = vals[x][y];
      store.dirty = true;
    }
  }

  /**
   * The store is null after releaseResources, so this cannot be used after it.
   */
  public final String getFileName()
  {
    return store.getFileName();
  }

  @Override
  public void releaseResources()
  {
    // The store is dropped so repeat calls do nothing.
    if (store != null)
    {
      store.close();
      store = null;
    }
    super.releaseResources();
  }

}
