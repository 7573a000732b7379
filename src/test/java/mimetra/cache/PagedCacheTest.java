/*
 * Tests the byte, int and float paged caches by writing known patterns with each write method and
 * reading them back with the matching read methods. Each pattern runs twice, once with ab.gk and
 * ab.hj both off for the cache's id and once with both on. Offsets are row * 100 + column
 * throughout. The last tests build the stores directly, to check that a window move that cannot
 * save leaves the window and its data in place, and check ArrayFiller on several lengths.
 */
package mimetra.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;

import ji.document.ab;
import ji.util.OptionUtil;

import org.junit.Test;

/**
 * Each cache is 100 x 50 with a threshold that makes it file-backed, with windows of 10 rows, when
 * both file-cache options are set for its id, and keeps it in memory otherwise.
 */
public class PagedCacheTest
{

  private static String id(final String name, final boolean file)
  {
    // The suffix keeps the memory and file runs under separate ids, and both options must be set
    // before the cache is built.
    final String id = name + (file ? "-file" : "-memory");
    OptionUtil.set(ab.gk, file, id);
    OptionUtil.set(ab.hj, file, id);
    return id;
  }

  @Test
  public void byteCacheReadsBackRowsValuesAndRanges()
  {
    for (final boolean file : new boolean[] { false, true })
    {
      final BytePagedCache cache = new BytePagedCache(100, 50, 1000, id("bytes", file));
      for (int y = 0; y < 50; y++)
      {
        final byte[] row = new byte[100];
        for (int x = 0; x < 100; x++)
          row[x] = (byte) (y * 7 + x);
        cache.writeBytes(row, y * 100);
      }
      cache.setByte((byte) -1, 4321);
      // These single-value writes come after the rows, so they override them: 4321 is row 43 and 5
      // is row 0.
      cache.setByte((byte) -2, 5);
      final byte[] range = new byte[250];
      for (int i = 0; i < range.length; i++)
        range[i] = (byte) (3 * i);
      // 250 values from offset 2000 span rows 20 to 22.
      cache.writeBytes(range, 2000);

      final byte[] row = new byte[100];
      for (int y = 0; y < 50; y++)
      {
        cache.readBytes(y * 100, 100, row);
        for (int x = 0; x < 100; x++)
        {
          final int i = y * 100 + x;
          final int expected = i == 4321 ? -1 : i == 5 ? -2
              : i >= 2000 && i < 2250 ? (byte) (3 * (i - 2000)) : (byte) (y * 7 + x);
          assertEquals(file + " at " + i, expected, row[x]);
        }
      }
      final byte[] back = new byte[250];
      cache.readBytes(2000, 250, back);
      assertArrayEquals(range, back);
      cache.closeStore();
      cache.releaseResources();
    }
  }

  @Test
  public void intCacheReadsBackValuesRangesStridesAndMatrices()
  {
    for (final boolean file : new boolean[] { false, true })
    {
      final IntPagedCache cache = new IntPagedCache(100, 50, 4000, id("ints", file));
      if (file)
        assertNotNull(cache.getFileName());
      else
        assertNull(cache.getFileName());
      final int[] all = new int[5000];
      for (int i = 0; i < all.length; i++)
        all[i] = i * 31;
      // One call writes all 100 * 50 values.
      cache.writeInts(all, 0);
      cache.setInt(-7, 4999);
      all[4999] = -7;
      cache.setInt(-8, 12);
      all[12] = -8;
      assertEquals(-7, cache.getInt(4999));
      assertArrayEquals(all, cache.readInts(0, 5000));
      final int[] across = new int[2500];
      Arrays.fill(across, 77);
      cache.writeInts(across, 150);
      Arrays.fill(all, 150, 2650, 77);
      // The write covers 150 to 2649; reading 2570 values from 130 reaches 2699, so both unwritten
      // edges are checked.
      assertArrayEquals(Arrays.copyOfRange(all, 130, 2700), cache.readInts(130, 2570));
      final int[] row = new int[100];
      cache.readIntsInto(3000, 100, row);
      assertArrayEquals(Arrays.copyOfRange(all, 3000, 3100), row);

      final int[] strided = { 1, 2, 3, 4, 5 };
      // With stride 100 the five values go down column 7 from row 21, at 2107, 2207 and so on; the
      // next assertions check that column 6 kept its old value.
      cache.writeStridedInts(21, 7, strided, 100);
      assertArrayEquals(strided, cache.readStridedInts(21, 7, 5, 100));
      assertEquals(all[2106], cache.getInt(2106));
      assertEquals(1, cache.getInt(2107));

      final int[][] matrix = { { 1, 2, 3 }, { 4, 5, 6 }, { 7, 8, 9 }, { 10, 11, 12 } };
      cache.writeIntMatrix(38, 5, matrix, 100);
      // Each inner array fills a column downward from row 38 at column 5, so row 40 holds
      // matrix[0][2], which is 3; the read asks for 3 rows and 4 columns.
      assertEquals(3, cache.getInt(40 * 100 + 5));
      assertArrayEquals(matrix, cache.readIntMatrix(38, 5, 3, 100, 4));

      cache.flush();
      // After flush, every value reads back as 0.
      assertArrayEquals(new int[5000], cache.readInts(0, 5000));
      cache.closeStore();
      cache.releaseResources();
    }
  }

  @Test
  public void floatCacheReadsBackValuesRangesStridesAndMatrices()
  {
    for (final boolean file : new boolean[] { false, true })
    {
      final FloatPagedCache cache = new FloatPagedCache(100, 50, 4000, id("floats", file));
      for (int y = 0; y < 50; y++)
      {
        final float[] row = new float[100];
        for (int x = 0; x < 100; x++)
          row[x] = y + x / 100f;
        cache.writeFloats(row, y * 100);
      }
      cache.setFloat(-1.5f, 4200);
      cache.setFloat(-2.5f, 99);
      assertEquals(-1.5f, cache.getFloat(4200), 0f);
      assertEquals(-2.5f, cache.getFloat(99), 0f);
      for (int y = 0; y < 50; y++)
      {
        final float[] row = cache.readFloats(y * 100, 100);
        for (int x = 0; x < 100; x++)
        {
          final int i = y * 100 + x;
          assertEquals(file + " at " + i, i == 4200 ? -1.5f : i == 99 ? -2.5f : y + x / 100f, row[x], 0f);
        }
      }

      final float[] strided = { 0.5f, 1.5f, 2.5f };
      cache.writeStridedFloats(33, 40, strided, 100);
      assertArrayEquals(strided, cache.readStridedFloats(33, 40, 3, 100), 0f);
      // 3339 is row 33, column 39, just left of the strided column 40, so it keeps its row value.
      assertEquals(33.39f, cache.getFloat(3339), 0f);

      final float[][] matrix = { { 1f, 2f }, { 3f, 4f }, { 5f, 6f } };
      cache.writeFloatMatrix(9, 60, matrix, 100);
      // Row 10, column 60 holds matrix[0][1], the second value down the first column.
      assertEquals(2f, cache.getFloat(10 * 100 + 60), 0f);
      final float[][] back = cache.readFloatMatrix(9, 60, 2, 100, 3);
      for (int x = 0; x < 3; x++)
        assertArrayEquals(matrix[x], back[x], 0f);
      cache.releaseResources();
    }
  }

  @Test
  public void rowsWiderThanTheWindowMoveItToTheValue()
  {
    // 3000 x 10, with windows of 1000 values: 2500 is a window away from its row start 0.
    final BytePagedCache bytes = new BytePagedCache(3000, 10, 1000, id("wide bytes", true));
    bytes.setByte((byte) 5, 2500);
    bytes.releaseResources();
    final IntPagedCache ints = new IntPagedCache(3000, 10, 4000, id("wide ints", true));
    ints.setInt(9, 2500);
    // Reading 0 and then 2500 makes the window move away and come back.
    assertEquals(0, ints.getInt(0));
    assertEquals(9, ints.getInt(2500));
    ints.releaseResources();
    final FloatPagedCache floats = new FloatPagedCache(3000, 10, 4000, id("wide floats", true));
    floats.setFloat(1.5f, 2500);
    assertEquals(0f, floats.getFloat(0), 0f);
    assertEquals(1.5f, floats.getFloat(2500), 0f);
    floats.releaseResources();
  }

  @Test
  public void aWindowThatCannotBeSavedStaysInPlace() throws Exception
  {
    final ByteStore bytes = new ByteStore(100, 50, true, 1000, "unsaved bytes");
    bytes.data[5] = 7;
    final IntStore ints = new IntStore(100, 50, true, 4000, "unsaved ints");
    ints.values[5] = 7;
    final FloatStore floats = new FloatStore(100, 50, true, 4000, "unsaved floats");
    floats.values[5] = 7f;
    for (final BackedStore store : new BackedStore[] { bytes, ints, floats })
    {
      // Marking the window dirty makes moveWindow save before it moves, and the closed stream
      // makes that save fail.
      store.dirty = true;
      // The file takes no more writes, as on a full disk.
      store.stream.close();
      try
      {
        store.moveWindow(1000);
        // A move that returns fails the test with the store's file name.
        fail(store.getFileName());
      } catch (IllegalStateException e)
      {
        // The window start stays at 0 after the failed move.
        assertEquals(0, store.windowStart);
      }
    }
    assertEquals(7, bytes.data[5]);
    assertEquals(7, ints.values[5]);
    assertEquals(7f, floats.values[5], 0f);
    bytes.close();
    ints.close();
    floats.close();
  }

  @Test
  public void arrayFillerFillsShortAndLongArrays()
  {
    // Lengths from empty through short to long.
    for (final int len : new int[] { 0, 5, 8, 9, 100 })
    {
      final int[] ints = new int[len];
      ArrayFiller.fillInts(ints, 42);
      final byte[] bytes = new byte[len];
      ArrayFiller.fillBytes(bytes, (byte) 9);
      for (int i = 0; i < len; i++)
      {
        assertEquals(42, ints[i]);
        assertEquals(9, bytes[i]);
      }
    }
  }

}
