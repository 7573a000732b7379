/*
 * Holds the image width and height for the typed paged caches, and a supported flag that they pass
 * to their stores to allow file backing.
 */
package mimetra.cache;

import ji.document.ab;
import ji.util.al;

public abstract class PagedCache
{

  protected int width, height;

  protected boolean supported;

  public PagedCache()
  {
  }

  public PagedCache(final int w, final int h, final String compression)
  {
    width = w;
    height = h;
    // This is true only when both al.b7 checks pass on the compression string.
    supported = al.b7(ab.gk, compression) && al.b7(ab.hj, compression);
  }

  public final int getHeight()
  {
    return height;
  }

  public final int getWidth()
  {
    return width;
  }

  protected void releaseResources()
  {
  }

}
