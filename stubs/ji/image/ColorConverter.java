// Stand-in for the viewer host: its conversion of four ink samples to RGB.
package ji.image;

public class ColorConverter
{
  /** Cyan, magenta, yellow and black, 0 to 255 each, to 0xRRGGBB. */
  public static int toRgb(int c, int m, int y, int k)
  {
    final int white = 255 - k;
    return (255 - c) * white / 255 << 16 | (255 - m) * white / 255 << 8 | (255 - y) * white / 255;
  }
}
