// Stand-in for the viewer host: its run-length coding of 1-bit rows.
package ji.util;

public class RunLengthEncoder
{
  /**
   * Turns width bytes of 0 and 1 into run lengths that alternate between 0s and 1s, starting with
   * a run of 0s that may be empty; returns how many runs were written.
   */
  public static int encode(int width, byte[] pixels, short[] runs)
  {
    int count = 0, value = 0, start = 0;
    for (int x = 0; x < width; x++)
    {
      if (pixels[x] != value)
      {
        runs[count++] = (short) (x - start);
        start = x;
        value = pixels[x];
      }
    }
    runs[count++] = (short) (width - start);
    return count;
  }
}
