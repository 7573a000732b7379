// Stand-in for the viewer host: the picture a decoder fills, kept as an ARGB BufferedImage.
package ji.image;

import java.awt.image.BufferedImage;

public class RasterImage
{
  private final BufferedImage image;
  private int[] palette;
  private boolean alphaEnabled;
  private int nextRunRow;

  public RasterImage(int width, int height)
  {
    image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
  }

  /** The picture as the host shows it. */
  public BufferedImage getImage()
  {
    return image;
  }

  /** Every type is kept as ARGB here, so the type and the host's flag change nothing. */
  public void setImageType(ImageType type, boolean flag)
  {
  }

  public void setPalette(int[] palette, ImageInfo info)
  {
    this.palette = palette;
  }

  public void setAlphaEnabled(boolean alphaEnabled)
  {
    this.alphaEnabled = alphaEnabled;
  }

  /** Rows firstRow to lastRow, width palette indices each; the pixels are always copied. */
  public void setBytePixels(byte[] pixels, int width, int firstRow, int lastRow, boolean copy)
  {
    for (int y = firstRow, i = 0; y <= lastRow; y++)
      for (int x = 0; x < width; x++)
        image.setRGB(x, y, palette[pixels[i++] & 0xFF]);
  }

  /** Rows firstRow to lastRow of ARGB ints, made opaque unless alpha is enabled. */
  public void setIntPixels(int[] pixels, int width, int firstRow, int lastRow, boolean copy)
  {
    for (int y = firstRow, i = 0; y <= lastRow; y++)
      for (int x = 0; x < width; x++)
        image.setRGB(x, y, alphaEnabled ? pixels[i++] : pixels[i++] | 0xFF000000);
  }

  /** The next 1-bit row as alternating run lengths, black (0) first, as RunLengthEncoder makes them. */
  public void addRuns(short[] runs, int count)
  {
    final int y = nextRunRow++;
    for (int i = 0, x = 0; i < count; i++)
      for (int end = x + runs[i]; x < end; x++)
        image.setRGB(x, y, (i & 1) == 0 ? 0xFF000000 : 0xFFFFFFFF);
  }
}
