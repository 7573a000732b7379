/*
 * Keeps a window of elements in memory, backed either by a file or by one in-memory array that
 * holds every element. Subclasses set the size fields in their constructors, write the window out
 * in flushWindow and load it in setWindowStart. Callers set dirty after writing into the window.
 * For a memory store, moveWindow does nothing.
 */
package mimetra.cache;

import ji.io.w;
import ji.io.y;

import startji.logging.jiLogManager;

/**
 * The backed store provides the basic interaction with the file allowing it to be used in a sliding window fashion
 */
public abstract class BackedStore
{

  /**
   * This is static, so every store shares it and each store constructor overwrites it. The shown
   * stores read it only in their own constructors, right after setting it.
   */
  protected static int fileThreshold = 3000000;
  protected int windowStart, memoryMode, windowSize, totalSize, elementSize;
  /**
   * dirty is cleared only by setWindowStart, and moveWindow flushes only while it is set.
   */
  protected boolean fileBacked, dirty;
  protected w stream;
  protected String fileName;

  protected void setFileThreshold(int thresh)
  {
    fileThreshold = thresh;
  }

  public final int getTotalSize()
  {
    return totalSize;
  }

  protected void setWindowStart(int start)
  {
    windowStart = start;
    dirty = false;
  }

  protected abstract void flushWindow();

  /**
   * The order is: flush if dirty, reopen the stream, load the new window, then reopen again. If
   * flushWindow throws, the call stops before the window changes.
   */
  public final void moveWindow(int start)
  {
    if (fileBacked)
    {
      if (dirty)
        flushWindow();
      // Reopen the file read-only while the new window is loaded
      try
      {
        String path = stream.ai();
        stream.close();
        stream = y.a().b(path, false, false, 0, fileName);
      } catch (Exception e)
      {
        e.printStackTrace();
      }
      setWindowStart(start);
      // Reopen the file for writing
      try
      {
        String path = stream.ai();
        stream.close();
        stream = y.a().b(path, true, false, 0, fileName);
      } catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * The range is half-open: with windowStart 1000 and windowSize 500, 1000 to 1499 are inside and
   * 1500 is not.
   */
  public final boolean inWindow(int where)
  {
    return where >= windowStart && where < windowStart + windowSize;
  }

  public void close()
  {
    try
    {
      closeStream();
    } catch (Exception e)
    {
      jiLogManager.logTraceStackTrace(fileName, e);
    }
    // Clearing the stream makes a later closeStream do nothing.
    stream = null;
  }

  protected void closeStream() throws Exception
  {
    if (stream != null)
      stream.close();
  }

  /**
   * Returns false after logging instead of throwing; the store constructors turn that into an
   * exception.
   */
  protected boolean openFile(String localFileName)
  {
    try
    {
      fileName = localFileName;
      stream = y.a().b(startji.io.i.aa(localFileName).f(), true, false, 0, localFileName);
      return true;
    } catch (Exception e)
    {
      jiLogManager.logTraceStackTrace(localFileName, e);
    }
    return false;
  }

  public String getFileName()
  {
    return fileName;
  }

}
