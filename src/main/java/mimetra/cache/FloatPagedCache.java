package mimetra.cache;

/**
 * Class to manage interaction with the Float Store. This class looks after
 * the offset in the stream and moves the window as required
 */
public class FloatPagedCache extends PagedCache
{

  private FloatStore store;

  public FloatPagedCache()
  {
  }

  public FloatPagedCache(
      final int width,
      final int height,
      final int threshold,
      final String compression)
  {
    super(width, height, compression);
    store = new FloatStore(width, height, supported, threshold, compression);
  }

  /**
   * Returns 0 once releaseResources has dropped the store.
   */
  public final int getTotalSize()
  {
    return store == null ? 0 : store.getTotalSize();
  }

  public final void setFloat(final float val, final int i)
    throws IndexOutOfBoundsException
  {
    // On a miss the window moves to the start of i's row, and to i itself if that misses too.
    try
    {
      store.values[i - store.windowStart] = val;
    } catch (Exception e)
    {
      store.moveWindow(i % width < store.windowSize ? i - i % width : i);
      store.values[i - store.windowStart] = val;
    }
    store.dirty = true;
  }

  public final void writeFloats(final float[] vals, final int index)
  {
    if ((supported && !store.inWindow(index))
        || !store.inWindow(index + vals.length))
    {
      int winStart = 0;
      // The guard makes index 0 start at 0 without computing index % width, so a zero width cannot
      // divide here.
      if (index > 0)
        winStart = index - index % width;
      store.moveWindow(winStart);
    }
    int len = vals.length;
    if (index - store.windowStart + len > store.values.length)
    {
      len = store.values.length - (index - store.windowStart);
    }
    System.arraycopy(vals, 0, store.values, index - store.windowStart, len);
    store.dirty = true;
  }

  public final float getFloat(final int i)
    throws IndexOutOfBoundsException
  {
    try
    {
      return store.values[i - store.windowStart];
    } catch (Exception e)
    {
      // As in setFloat, the window starts at i itself when i's row start is a window or more away.
      store.moveWindow(i % width < store.windowSize ? i - i % width : i);
      return store.values[i - store.windowStart];
    }
  }

  public final float[] readFloats(final int i, final int len)
    throws IndexOutOfBoundsException
  {
    if (supported
        && (!store.inWindow(i) || !store.inWindow(i + len)))
    {
      store.moveWindow(i - i % width);
    }
    // The result can be shorter than len. With windowStart 0, windowSize 1000, i 900 and len 200,
    // only 100 values come back.
    int remainingLen = len;
    if (i - store.windowStart + len > store.windowSize)
      remainingLen = store.windowSize - (i - store.windowStart);
    final float vals[] = new float[remainingLen];
    System.arraycopy(
        store.values,
        i - store.windowStart,
        vals,
        0,
        remainingLen);
    return vals;
  }

  public final float[] readStridedFloats(
      final int y,
      final int offsetInStride,
      final int len,
      final int stride)
    throws IndexOutOfBoundsException
  {
    final int i = y * stride; // y - start of line
    final float vals[] = new float[len];
    if (supported
        && (!store.inWindow(i) || !store.inWindow(i + len + offsetInStride)))
    { // if edge of decode region outside of current buffer
      // The window starts at the line start y * stride, not at a multiple of width.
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

  public final float[][] readFloatMatrix(
      final int yOffsetOfImage,
      final int xOffsetOfImage,
      final int columns,
      final int imageWidth,
      final int rows)
    throws IndexOutOfBoundsException
  {
    final int j = yOffsetOfImage * imageWidth + xOffsetOfImage;
    final float vals[][] = new float[rows][columns];
    // Each outer step is one image line, imageWidth apart. The result is indexed [position along
    // line][line]. With imageWidth 100 and offsets 2, 5, reading starts at 205.
    for (int y = 0, pos = j; y < columns; y++, pos += imageWidth)
    {
      for (int x = 0; x < rows; x++)
      {
        if (supported && !store.inWindow(pos + x)) // is requested float in cached block?
          store.moveWindow(pos); // No, so move the cache window to this line
        vals[x][y] = store.values[pos + x - store.windowStart];
      }
    }
    return vals;
  }

  public final void writeStridedFloats(
      final int i,
      final int offsetInStride,
      final float[] vals,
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

  public final void writeFloatMatrix(
      final int row,
      final int offsetInRow,
      final float vals[][],
      final int stride)
    throws IndexOutOfBoundsException
  {
    // vals is read as vals[x][y]: vals.length values per line and vals[0].length lines. An empty
    // vals throws on vals[0].
    final int start = row * stride + offsetInRow;
    final int len = vals.length;
    final int columns = vals[0].length;
    for (int y = 0, j = start; y < columns; y++, j += stride)
    {
      if (supported
          && (!store.inWindow(j) || !store.inWindow(j + len)))
      {
        store.moveWindow(j);
      }
      for (int x = 0; x < len; x++)
        store.values[j + x - store.windowStart] = vals[x][y];
      // Each line is marked dirty, so a later moveWindow flushes it before loading the next line.
      store.dirty = true;
    }

  }

  @Override
  public final void releaseResources()
  {
    if (store != null)
    {
      store.close();
      store = null;
    }
    super.releaseResources();
  }

}
