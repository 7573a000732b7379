// Stand-in for the viewer host: the header of an image as a decoder reports it.
package ji.image;

public class ImageInfo
{
  public long startOffset;
  public int bitsPerPixel, bitsPerSample, samplesPerPixel, gammaPresent;
  public boolean hasAlpha;
  public String description, mimeType;
  private int width, height, pageCount, format;

  public int getWidth() { return width; }
  public void setWidth(int width) { this.width = width; }
  public int getHeight() { return height; }
  public void setHeight(int height) { this.height = height; }
  public int getPageCount() { return pageCount; }
  public void setPageCount(int pageCount) { this.pageCount = pageCount; }
  public int getFormat() { return format; }
  public void setFormat(int format) { this.format = format; }
}
