package mimetra.cache;

public class ArrayFiller
{

  /**
   * Sets every element of vals to c. Arrays under 8 elements, including empty ones, use a plain
   * loop.
   */
  public static void fillInts(int vals[], int c)
  {
    int len = vals.length;
    if (len < 8)
    {
      for (int i = len - 1; i >= 0; i--)
        vals[i] = c;
    } else
    {
      // Fill the first few elements directly before doing the blocked copy
      int mid = len >> 1, i = 0;
      for (; i < 4; i++)
        vals[i] = c;

      // Double the filled prefix with each block copy
      for (; i <= mid; i <<= 1)
        System.arraycopy(vals, 0, vals, i, i);

      // take care of remaining indexes
      if (i < len)
        System.arraycopy(vals, 0, vals, i, len - i);

    }
  }

  /**
   * Same prefix-doubling fill as fillInts, for bytes.
   */
  public static void fillBytes(byte vals[], byte c)
  {
    int len = vals.length;
    if (len < 8)
    {
      for (int i = len - 1; i >= 0; i--)
        vals[i] = c;
    } else
    {
      // Fill the first few elements directly before doing the blocked copy
      int mid = len >> 1, i = 0;
      for (; i < 4; i++)
        vals[i] = c;

      // Double the filled prefix with each block copy
      for (; i <= mid; i <<= 1)
        System.arraycopy(vals, 0, vals, i, i);

      // take care of remaining indexes
      if (i < len)
        System.arraycopy(vals, 0, vals, i, len - i);

    }
  }
}
