/*
 * Builds test PNGs by drawing noisy gradients into Java2D rasters and writing them with the
 * javax.imageio PNG writer. It then splits the bytes into chunks that a case can insert, drop,
 * reorder or rewrite, and joins them again with fresh CRCs. Each decode follows the host's path:
 * the bytes go to a temporary file, a SeekableInput is moved past the signature, readImageInfo
 * reads the header, and decode fills a Target. Target overrides the three delivery methods to
 * record each row and the method that carried it. Options are set through OptionUtil under the
 * same id that decode then passes to the decoder.
 */
package codec.png;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import ji.document.DocumentOptions;
import ji.document.ab;
import ji.filter.DecodeRequest;
import ji.filter.png.PngChunkDecoder;
import ji.image.ColorConverter;
import ji.image.ImageInfo;
import ji.image.RasterImage;
import ji.io.SeekableInput;
import ji.io.SourceInputStream;
import ji.util.OptionUtil;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener;

import org.junit.Test;

/**
 * Decodes PNGs that javax.imageio writes from images made here, reshaped chunk by chunk where a
 * case needs it, and compares every row with what javax.imageio reads from the same file.
 */
public class PngDecoderTest
{
    /**
     * Colour-space constants that the tests hand to components().
     */
    private static final int GRAY = ColorSpace.CS_GRAY, RGB = ColorSpace.CS_sRGB;

    /** A target that records which rows arrive, and how, and can cancel the decode after one. */
    static class Target extends RasterImage
    {
        /**
         * Row numbers in arrival order; check expects exactly 0 to height - 1, in that order and
         * once each.
         */
        final List<Integer> rows = new ArrayList<>();
        /**
         * The delivery method of the most recent call; check compares it with the kind that the
         * case expects.
         */
        String kind;
        /**
         * When set, arrived calls cancel on this decoder after every delivery, so the decoder is
         * cancelled while it is still inside its first row.
         */
        PngChunkDecoder cancelAfterFirstRow;

        Target(int width, int height)
        {
            super(width, height);
        }

        private void arrived(int row, String how)
        {
            rows.add(row);
            kind = how;
            // Any exception from cancel is rethrown unchecked, because the overriding delivery
            // methods declare no checked exceptions.
            try
            {
                if (cancelAfterFirstRow != null) cancelAfterFirstRow.cancel();
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        public void setBytePixels(byte[] pixels, int width, int firstRow, int lastRow, boolean copy)
        {
            super.setBytePixels(pixels, width, firstRow, lastRow, copy);
            arrived(firstRow, "bytes");
        }

        public void setIntPixels(int[] pixels, int width, int firstRow, int lastRow, boolean copy)
        {
            super.setIntPixels(pixels, width, firstRow, lastRow, copy);
            arrived(firstRow, "ints");
        }

        public void addRuns(short[] runs, int count)
        {
            super.addRuns(runs, count);
            // addRuns carries no row number, so the row is taken as the count recorded so far: the
            // first call records 0, the next 1, and so on.
            arrived(rows.size(), "runs");
        }
    }

    /**
     * One PNG chunk: a four-character type and the data, without the length and CRC fields, which
     * png() writes again.
     */
    static class Chunk
    {
        final String type;
        final byte[] data;

        Chunk(String type, byte[] data)
        {
            this.type = type;
            this.data = data;
        }
    }

    // ---- making the files

    private static ColorModel components(int space, boolean alpha, int transfer)
    {
        // Non-premultiplied samples; the transfer type decides between 8-bit and 16-bit samples.
        return new ComponentColorModel(ColorSpace.getInstance(space), alpha, false,
            alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, transfer);
    }

    private static IndexColorModel palette(int bits, boolean alpha, boolean gray, Random random)
    {
        // The palette has a full 2^bits entries. The alpha values are drawn from random even when
        // alpha is unused, so later draws come out the same either way.
        final int n = 1 << bits;
        final byte[] r = new byte[n], g = new byte[n], b = new byte[n], a = new byte[n];
        for (int i = 0; i < n; i++)
        {
            // Gray palettes spread evenly from 0 to 255; for bits 2, n is 4 and the levels are 0,
            // 85, 170 and 255.
            r[i] = (byte) (gray ? i * 255 / (n - 1) : random.nextInt(256));
            g[i] = gray ? r[i] : (byte) random.nextInt(256);
            b[i] = gray ? r[i] : (byte) random.nextInt(256);
            a[i] = (byte) random.nextInt(256);
        }
        // The alpha table makes the writer add the tRNS chunk that brokenFilesStopTheDecode moves
        // and removes.
        return alpha ? new IndexColorModel(bits, n, r, g, b, a) : new IndexColorModel(bits, n, r, g, b);
    }

    /** Gradients with some noise, so that the writer picks every filter type. */
    private static BufferedImage picture(ColorModel model, int width, int height, Random random)
    {
        final WritableRaster raster = model.createCompatibleWritableRaster(width, height);
        for (int band = 0; band < raster.getNumBands(); band++)
        {
            // The largest value that the band's bit size allows: 255 for 8 bits, 1 for 1 bit.
            final int max = (1 << raster.getSampleModel().getSampleSize(band)) - 1;
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    raster.setSample(x, y, band, (x * (band + 3) * max / width + y * max / height + random.nextInt(max / 8 + 2)) & max);
        }
        return new BufferedImage(model, raster, false, null);
    }

    private static byte[] write(BufferedImage image, boolean interlaced) throws IOException
    {
        final ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        final ImageWriteParam param = writer.getDefaultWriteParam();
        // In progressive mode the javax.imageio PNG writer interlaces with Adam7; when it is
        // disabled, rows are written in order.
        param.setProgressiveMode(interlaced ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes))
        {
            writer.setOutput(out);
            // With no metadata, the writer picks the colour type and bit depth from the image's
            // colour model; check asserts which ones it chose.
            writer.write(null, new IIOImage(image, null, null), param);
        }
        return bytes.toByteArray();
    }

    private static List<Chunk> chunks(byte[] png) throws IOException
    {
        // Skips the eight-byte signature, then reads the length, type, data and CRC of each chunk
        // until no bytes remain.
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(png, 8, png.length - 8));
        final List<Chunk> chunks = new ArrayList<>();
        while (in.available() > 0)
        {
            final byte[] data = new byte[in.readInt()];
            final byte[] type = new byte[4];
            in.readFully(type);
            in.readFully(data);
            // The stored CRC is dropped; png() computes a new one, so edited chunks stay well
            // formed.
            in.readInt();
            // ISO-8859-1 maps each byte to exactly one char, so the type survives the round trip
            // through String.
            chunks.add(new Chunk(new String(type, "ISO-8859-1"), data));
        }
        return chunks;
    }

    private static byte[] png(List<Chunk> chunks) throws IOException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
        for (Chunk chunk : chunks)
        {
            final byte[] typeAndData = new byte[4 + chunk.data.length];
            System.arraycopy(chunk.type.getBytes("ISO-8859-1"), 0, typeAndData, 0, 4);
            System.arraycopy(chunk.data, 0, typeAndData, 4, chunk.data.length);
            // The CRC covers the type and the data but not the length, as the PNG format
            // specifies.
            final CRC32 crc = new CRC32();
            crc.update(typeAndData);
            out.writeInt(chunk.data.length);
            out.write(typeAndData);
            // The cast keeps the low 32 bits of the CRC, and writeInt writes them big-endian, as
            // PNG requires.
            out.writeInt((int) crc.getValue());
        }
        return bytes.toByteArray();
    }

    private static int indexOf(List<Chunk> chunks, String type)
    {
        for (int i = 0; i < chunks.size(); i++)
            if (chunks.get(i).type.equals(type)) return i;
        // Returns -1 when the type is absent; the callers here use it only on types that the
        // written file contains.
        return -1;
    }

    /** The image data of all IDAT chunks, joined. */
    private static byte[] imageData(List<Chunk> chunks)
    {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (Chunk chunk : chunks)
            if (chunk.type.equals("IDAT")) data.write(chunk.data, 0, chunk.data.length);
        return data.toByteArray();
    }

    /** Replaces the IDAT chunks with the given data split into the given number of chunks. */
    private static void setImageData(List<Chunk> chunks, byte[] data, int parts)
    {
        chunks.removeIf(chunk -> chunk.type.equals("IDAT"));
        // IEND is looked up after the IDATs are gone, so its index matches the shortened list.
        final int at = indexOf(chunks, "IEND");
        for (int i = parts; i > 0; i--)
            chunks.add(at, new Chunk("IDAT", Arrays.copyOfRange(data, data.length * (i - 1) / parts, data.length * i / parts)));
    }

    /** Adds a gAMA and a chunk the decoder does not know after IHDR, and splits the image data in three. */
    private static byte[] withGammaAndThreeIdats(List<Chunk> chunks) throws IOException
    {
        // IHDR is at index 0, so the two new chunks go straight after it; the tEXt data is a
        // keyword, a NUL and the text.
        chunks.add(1, new Chunk("gAMA", new byte[] { 0, 0, (byte) 0xB1, (byte) 0x8F }));
        chunks.add(2, new Chunk("tEXt", "Comment\0made for a test".getBytes("ISO-8859-1")));
        // The joined data is taken before setImageData removes the IDAT chunks it was read from.
        setImageData(chunks, imageData(chunks), 3);
        return png(chunks);
    }

    // ---- decoding as the host does

    private static File file(byte[] png) throws IOException
    {
        final File file = File.createTempFile("decoder-test", ".png");
        // Each temporary file is removed when the JVM exits.
        file.deleteOnExit();
        Files.write(file.toPath(), png);
        return file;
    }

    private static Target decode(PngChunkDecoder decoder, SeekableInput in, ImageInfo info, String id, StatusListener listener, Target target) throws Exception
    {
        // The id in DecodeRequest ties the decode to the options set for that id; the stream reads
        // from the same input.
        decoder.decode(target, new DecodeRequest(in, info, "test", listener, id), new SourceInputStream(in));
        return target;
    }

    /** The message that the decode of png stops with. */
    private static String failure(byte[] png, String id)
    {
        try
        {
            decode(png, id);
            return "no failure";
        }
        catch (Exception e)
        {
            // Cases compare this exact message text, and a decode that completes returns "no
            // failure" so that the mismatch shows in the assertion.
            return e.getMessage();
        }
    }

    private static Target decode(byte[] png, String id) throws Exception
    {
        try (SeekableInput in = new SeekableInput(file(png).getPath()))
        {
            // Moves past the signature, as the host does before it calls readImageInfo.
            in.seek(8);
            final PngChunkDecoder decoder = new jiPngDecoder();
            final ImageInfo info = decoder.readImageInfo("test", null, in, 0, id);
            return decode(decoder, in, info, id, null, new Target(info.getWidth(), info.getHeight()));
        }
    }

    /** The pixel the decoder hands over for (x, y) of what javax.imageio reads. */
    private static int expected(BufferedImage read, int x, int y, int colorType, int depth, boolean alpha)
    {
        final Raster raster = read.getRaster();
        final int[] s = new int[4];
        for (int band = 0; band < raster.getNumBands(); band++)
            s[band] = raster.getSample(x, y, band) >> (depth == 16 ? 8 : 0);
        // 16-bit samples keep their high byte, and gray is scaled to 0–255. A 2-bit sample of 2
        // gives 2 * 255 / 3 = 170; for depths 8 and 16 the divisor is 255, so the value is
        // unchanged.
        final int gray = s[0] * 255 / ((1 << Math.min(depth, 8)) - 1);
        // Colour types 0 and 4 come out as opaque gray, 3 as the palette colour made opaque, and 6
        // keeps alpha only when the alpha option is on. Type 8, made by rewriting the header, goes
        // through ColorConverter.toRgb, and the rest are read as RGB.
        switch (colorType)
        {
            case 0:
            case 4:
                return 0xFF000000 | gray << 16 | gray << 8 | gray;
            case 3:
                return 0xFF000000 | read.getColorModel().getRGB(s[0]);
            case 6:
                return (alpha ? s[3] << 24 : 0xFF000000) | s[0] << 16 | s[1] << 8 | s[2];
            case 8:
                return 0xFF000000 | ColorConverter.toRgb(s[0], s[1], s[2], s[3]);
            default:
                return 0xFF000000 | s[0] << 16 | s[1] << 8 | s[2];
        }
    }

    /**
     * Writes the image plain and interlaced, with colour type 6 turned into 8 where asked, decodes
     * it and checks the kind of delivery, every row number and every pixel.
     */
    private static void check(String name, BufferedImage image, int colorType, int depth, String kind, boolean alpha, int parts) throws Exception
    {
        // Each pass has its own id, so options set for one pass do not reach the other;
        // decodeThroughFileBackedCaches relies on these exact ids.
        for (boolean interlaced : new boolean[] { false, true })
        {
            final String id = name + (interlaced ? " interlaced" : " plain");
            final byte[] written = write(image, interlaced);
            final BufferedImage read = ImageIO.read(new ByteArrayInputStream(written));
            final List<Chunk> chunks = chunks(written);
            // In the IHDR data, byte 8 is the bit depth and byte 9 the colour type, per the PNG
            // layout; these assertions check what the writer chose.
            assertEquals(id, depth, chunks.get(0).data[8]);
            if (colorType == 8)
                chunks.get(0).data[9] = 8;
            assertEquals(id, colorType, chunks.get(0).data[9]);
            byte[] png = png(chunks);
            // withGammaAndThreeIdats works on the chunk list that the header edit above has
            // already changed, so both changes reach the file.
            if (parts > 1)
                png = withGammaAndThreeIdats(chunks);
            // The alpha option is set to true or false for every id, so a stale value cannot carry
            // over.
            OptionUtil.set(DocumentOptions.ALPHA_OPTION, alpha, id);

            final Target target = decode(png, id);

            assertEquals(id, kind, target.kind);
            // Exactly one delivery per row, even for interlaced files.
            assertEquals(id, read.getHeight(), target.rows.size());
            for (int y = 0; y < read.getHeight(); y++)
            {
                assertEquals(id, y, (int) target.rows.get(y));
                for (int x = 0; x < read.getWidth(); x++)
                    assertEquals(id + " at " + x + "," + y, Integer.toHexString(expected(read, x, y, colorType, depth, alpha)),
                        Integer.toHexString(target.getImage().getRGB(x, y)));
            }
        }
    }

    // ---- the tests

    @Test
    public void readImageInfoGivesTheHeaderAndDecodeNotesGamma() throws Exception
    {
        final BufferedImage image = picture(components(RGB, true, DataBuffer.TYPE_BYTE), 21, 13, new Random(1));
        try (SeekableInput in = new SeekableInput(file(withGammaAndThreeIdats(chunks(write(image, false)))).getPath()))
        {
            in.seek(8);
            final PngChunkDecoder decoder = new jiPngDecoder();
            final ImageInfo info = decoder.readImageInfo("test", null, in, 0, "header");

            assertEquals(21, info.getWidth());
            assertEquals(13, info.getHeight());
            // 32 is the four samples of 8 bits each that an RGBA header gives.
            assertEquals(32, info.bitsPerPixel);
            assertEquals(8, info.bitsPerSample);
            assertEquals(4, info.samplesPerPixel);
            assertTrue(info.hasAlpha);
            assertEquals("PNG (rgba)", info.description);
            assertEquals("image/png", info.mimeType);
            assertEquals(11, info.getFormat());
            assertEquals(1, info.getPageCount());

            decode(decoder, in, info, "header", null, new Target(21, 13));
            // Checked after decode, because the decode reads on past the header to the gAMA chunk
            // that withGammaAndThreeIdats placed after IHDR.
            assertEquals(1, info.gammaPresent);
        }
    }

    @Test
    public void decodeHandsOverEveryKindOfImageRowByRow() throws Exception
    {
        final Random random = new Random(7);
        final int w = 23, h = 19;
        for (int bits : new int[] { 1, 2, 4 })
            check("gray " + bits, picture(palette(bits, false, true, random), w, h, random), 0, bits, bits == 1 ? "runs" : "bytes", false, 3);
        check("gray 8", picture(components(GRAY, false, DataBuffer.TYPE_BYTE), w, h, random), 0, 8, "bytes", false, 3);
        check("gray 16", picture(components(GRAY, false, DataBuffer.TYPE_USHORT), w, h, random), 0, 16, "bytes", false, 1);
        for (int bits : new int[] { 1, 2, 4, 8 })
            for (boolean trns : new boolean[] { false, true })
                check("palette " + bits + " " + trns, picture(palette(bits, trns, false, random), w, h, random), 3, bits, "bytes", false, 3);
        for (int transfer : new int[] { DataBuffer.TYPE_BYTE, DataBuffer.TYPE_USHORT })
        {
            // 8 for TYPE_BYTE and 16 for TYPE_USHORT.
            final int depth = DataBuffer.getDataTypeSize(transfer);
            check("gray-alpha " + depth, picture(components(GRAY, true, transfer), w, h, random), 4, depth, "bytes", false, 3);
            check("rgb " + depth, picture(components(RGB, false, transfer), w, h, random), 2, depth, "ints", false, 3);
            final BufferedImage rgba = picture(components(RGB, true, transfer), w, h, random);
            // One RGBA image is decoded three ways: with alpha kept, with the alpha option off so
            // that it comes out opaque, and with the header rewritten to colour type 8.
            check("rgba " + depth, rgba, 6, depth, "ints", true, 3);
            check("rgba opaque " + depth, rgba, 6, depth, "ints", false, 1);
            check("type 8 " + depth, rgba, 8, depth, "ints", false, 3);
        }
    }

    @Test
    public void decodeThroughFileBackedCaches() throws Exception
    {
        final Random random = new Random(3);
        final BufferedImage rgb = picture(components(RGB, false, DataBuffer.TYPE_BYTE), 400, 330, random);
        final BufferedImage gray = picture(components(GRAY, false, DataBuffer.TYPE_BYTE), 800, 650, random);
        // The ids match what check builds from "big rgb" and "big gray" plus " plain" or "
        // interlaced", so both options reach every decode.
        for (String id : new String[] { "big rgb plain", "big rgb interlaced", "big gray plain", "big gray interlaced" })
        {
            OptionUtil.set(ab.gk, true, id);
            OptionUtil.set(ab.hj, true, id);
        }
        check("big rgb", rgb, 2, 8, "ints", false, 1);
        check("big gray", gray, 0, 8, "bytes", false, 1);
    }

    @Test
    public void progressReachesTheListenerDuringALongDecode() throws Exception
    {
        final byte[] png = write(picture(components(RGB, false, DataBuffer.TYPE_BYTE), 120, 40, new Random(5)), false);
        final List<String> percentages = new ArrayList<>();
        // Image data arrives slowly, so that the decode runs for about two seconds.
        try (SeekableInput in = new SeekableInput(file(png).getPath())
        {
            // Every read waits 80 ms before it delegates, which stretches the decode long enough
            // for progress events.
            public int read(byte[] buffer, int offset, int length) throws IOException
            {
                try
                {
                    Thread.sleep(80);
                }
                catch (InterruptedException e)
                {
                    throw new IOException(e);
                }
                return super.read(buffer, offset, length);
            }
        })
        {
            in.seek(8);
            final StatusListener listener = (StatusEvent event) -> percentages.add(event.getText());
            final PngChunkDecoder decoder = new jiPngDecoder();
            final ImageInfo info = decoder.readImageInfo("test", listener, in, 0, "slow");
            final Target target = decode(decoder, in, info, "slow", listener, new Target(120, 40));

            // Every row still arrives despite the slow reads.
            assertEquals(40, target.rows.size());
        }
        assertTrue(percentages.toString(), !percentages.isEmpty());
        for (String percentage : percentages)
            assertTrue(percentage, Integer.parseInt(percentage) > 0 && Integer.parseInt(percentage) <= 100);
    }

    @Test
    public void cancelStopsTheRowsAndResumeBringsThemBack() throws Exception
    {
        final byte[] png = write(picture(palette(4, false, false, new Random(2)), 17, 11, new Random(2)), true);
        try (SeekableInput in = new SeekableInput(file(png).getPath()))
        {
            in.seek(8);
            final PngChunkDecoder decoder = new jiPngDecoder();
            final ImageInfo info = decoder.readImageInfo("test", null, in, 0, "cancel");
            final Target cancelled = new Target(17, 11);
            // The first delivery cancels the decoder, and decode then returns normally after that
            // one row.
            cancelled.cancelAfterFirstRow = decoder;
            decode(decoder, in, info, "cancel", null, cancelled);
            assertEquals(1, cancelled.rows.size());

            // After resume, the same decoder, input and info yield all 11 rows.
            decoder.resume();
            assertEquals(11, decode(decoder, in, info, "cancel", null, new Target(17, 11)).rows.size());
        }
    }

    @Test
    public void brokenFilesStopTheDecode() throws Exception
    {
        final Random random = new Random(4);
        final List<Chunk> gray = chunks(write(picture(components(GRAY, false, DataBuffer.TYPE_BYTE), 9, 7, random), false));
        final List<Chunk> indexed = chunks(write(picture(palette(8, true, false, random), 9, 7, random), false));

        final List<Chunk> shortHeader = new ArrayList<>(gray);
        // The copy shares Chunk objects with gray, so set replaces the header only in the copy;
        // the header is cut from 13 bytes to 12.
        shortHeader.set(0, new Chunk("IHDR", Arrays.copyOf(gray.get(0).data, 12)));
        assertEquals("IHDR chunk length wrong: 12", failure(png(shortHeader), "short header"));

        final List<Chunk> twoHeaders = new ArrayList<>(gray);
        // The same IHDR chunk is written again straight after the first.
        twoHeaders.add(1, gray.get(0));
        assertEquals("Extraneous IHDR chunk encountered.", failure(png(twoHeaders), "two headers"));

        final List<Chunk> trnsFirst = new ArrayList<>(indexed);
        // The indexes come from the unchanged list; tRNS follows PLTE there, so removing it leaves
        // PLTE's index valid, and tRNS lands just before PLTE.
        trnsFirst.add(indexOf(indexed, "PLTE"), trnsFirst.remove(indexOf(indexed, "tRNS")));
        assertEquals("tRNS chunk encountered before pLTE", failure(png(trnsFirst), "tRNS first"));

        final List<Chunk> noPalette = new ArrayList<>(indexed);
        noPalette.remove(indexOf(indexed, "tRNS"));
        // tRNS is removed first because it follows PLTE, so PLTE's index from the unchanged list
        // still holds.
        noPalette.remove(indexOf(indexed, "PLTE"));
        assertEquals("No palette located", failure(png(noPalette), "no palette"));

        final byte[] paletteLength = png(indexed);
        // The length field takes the four bytes before the chunk type, and filling them with 0xFF
        // reads back as -1.
        final int at = new String(paletteLength, "ISO-8859-1").indexOf("PLTE") - 4;
        Arrays.fill(paletteLength, at, at + 4, (byte) -1);
        assertEquals("PLTE chunk length wrong: -1", failure(paletteLength, "palette length"));

        final ByteArrayOutputStream rows = new ByteArrayOutputStream();
        new InflaterInputStream(new ByteArrayInputStream(imageData(gray))).transferTo(rows);
        final byte[] raw = rows.toByteArray();
        // Each row of the 9-pixel 8-bit gray image is one filter byte plus 9 sample bytes, so
        // index 30 is the filter byte of row 3; PNG defines only filter types 0 to 4.
        raw[3 * (1 + 9)] = 5;
        final ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        // DeflaterOutputStream writes zlib data, the form that IDAT holds; closing it finishes the
        // stream before the bytes are used.
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated))
        {
            out.write(raw);
        }
        final List<Chunk> badFilter = new ArrayList<>(gray);
        setImageData(badFilter, deflated.toByteArray(), 1);
        assertEquals("Unknown filter type: 5", failure(png(badFilter), "bad filter"));
        // The unedited file decodes all 7 rows.
        assertEquals(7, decode(png(gray), "good filter").rows.size());
    }
}
