// Stand-in for the viewer host: the kinds of pixels a RasterImage is fed with.
package ji.image;

public enum ImageType
{
  ONE_BIT, BYTE, INT_RGB
}
