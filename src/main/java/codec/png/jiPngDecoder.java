/*
 * Decodes a PNG stream into a RasterImage in two stages on one decoder instance. readImageInfo
 * reads the first chunk, which it expects to be the header, records the geometry and color type,
 * and remembers where that chunk ends. decode then seeks to that position and handles chunk after
 * chunk until the end chunk. The first data chunk builds a color model, unfilters each scanline
 * (per Adam7 pass when interlaced) and writes the samples into a paged byte or int cache. decode
 * finally copies the cache row by row into the target, as run-length runs for one-bit images.
 * Chunk state and pass state live in fields shared by all these steps, so readImageInfo must run
 * before decode.
 */
package codec.png;

import mimetra.cache.BytePagedCache;
import mimetra.cache.IntPagedCache;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import ji.document.DocumentOptions;
import ji.filter.DecodeRequest;
import ji.filter.png.PngChunkDecoder;
import ji.image.ColorConverter;
import ji.image.ImageInfo;
import ji.image.ImageType;
import ji.image.RasterImage;
import ji.io.SeekableInput;
import ji.io.SourceInputStream;
import ji.util.OptionUtil;
import ji.util.RunLengthEncoder;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener;

/**
 * Works as a state machine fed one chunk per processChunk call; instances are not reset between
 * images except for the color model, so a fresh instance is needed per image.
 */
public class jiPngDecoder implements PngChunkDecoder
{    
    /**
     * Set once the first data chunk has copied the size and built the color model, so later data
     * chunks skip that setup.
     */
    private boolean headerRead = false;
    private boolean chunkSeen = false;    
    /**
     * True when the header's interlace method is nonzero; selects seven Adam7 passes instead of
     * one pass over the whole image.
     */
    private boolean interlaced;

    /**
     * Index 0 describes a non-interlaced image (every row and column); indices 1 to 7 are the
     * Adam7 passes. Each pass starts at ROW_START/COL_START and advances by ROW_STEP/COL_STEP.
     */
    private static final int[] ROW_START  = {0, 0, 0, 4, 0, 2, 0, 1};
    private static final int[] COL_START  = {0, 0, 4, 0, 2, 0, 1, 0};
    private static final int[] ROW_STEP   = {1, 8, 8, 8, 4, 4, 2, 2};
    private static final int[] COL_STEP   = {1, 8, 8, 4, 4, 2, 2, 1};

    /**
     * Set by readIend; decode keeps calling processChunk until this becomes true.
     */
    private boolean done;

    /** The length of the current chunk. */
    private int chunkLength;

    /** The type of the current chunk. */
    private int chunkType;

    /**
     * When true, processChunk reads a fresh length and type before dispatching; it is set back to
     * true after each chunk's CRC is consumed.
     */
    private boolean atChunkStart = true;

    /**
     * Remains -1 until the header is read; then holds the header's bits per sample (1, 2, 4, 8 or
     * 16 for standard images).
     */
    private int bitDepth = -1;

    /**
     * Stream position just past the header chunk and its CRC; decode seeks here, and a nonzero
     * value makes a second header chunk an error.
     */
    private long ihdrEnd = 0;

    private int colorType = -1;

    private int interlaceMethod = -1;

    /**
     * Index into the pass tables, shared with storeRow and the sample writers, which read the
     * column step of the pass being decoded.
     */
    private int currentPass;

    /**
     * Holds RGB triples from the palette chunk; after a transparency chunk it holds RGBA
     * quadruples instead.
     */
    private byte[] palette;

    /**
     * Tells buildColorModel whether the palette is laid out as 4 bytes per entry with alpha or 3
     * without.
     */
    private boolean hasTrns;

    /**
     * Copied from the ImageInfo on the first data chunk; used as the row stride when computing
     * cache indices.
     */
    private int width = -1;

    private int height = -1;
    
    /**
     * Only one of these is created per decode: the byte cache for pixel sizes up to 16 bits, the
     * int cache for 24 and 32 bits.
     */
    private BytePagedCache byteCache;
    private IntPagedCache intCache;

    private ColorModel colorModel;
    
    /**
     * Checked by the copy loops in decode, so a cancel stops copying rows into the target at the
     * next row.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    public jiPngDecoder()
    {
    }

    /**
     * Reads only the first chunk at the current position, so the stream must be positioned at the
     * header chunk; the header handler fills width, height, bit depth and color type.
     */
    public ImageInfo readImageInfo(final Object source, final StatusListener listener, final SeekableInput in, final long start, final String id) throws Exception
    {
      ImageInfo image = new ImageInfo();

      processChunk(in, image, source, null, listener, id);
      
      // The image starts at the caller's offset, and a PNG always yields exactly one page.
      image.startOffset = start;
      image.setPageCount(1);
      
      // Describes the pixels as the cache will hold them rather than as stored in the file: 16-bit
      // grey keeps only 8 bits, and grey+alpha keeps only the 8-bit grey value.
      switch (colorType) 
      {
      case 0:
        if (bitDepth == 16)
        {
          image.bitsPerPixel = 8;
        } else
        {
          image.bitsPerPixel = bitDepth;
        }
        image.bitsPerSample = 1;
        image.samplesPerPixel = 1;        
        image.description = "PNG (grayscale)";
        break;

      case 3:
        image.bitsPerPixel = 8;
        image.bitsPerSample = 8;
        image.samplesPerPixel = 1;
        image.description = "PNG (color palette)";
        break;

      case 4:
        image.bitsPerPixel = 8;
        image.bitsPerSample = 8;
        image.samplesPerPixel = 1;
        image.description = "PNG (gray-alpha)";        
        break;

      case 2:
      case 8:
        image.bitsPerPixel = 24;
        image.bitsPerSample = 8;        
        image.samplesPerPixel = 3;
        image.description = "PNG (rgb)";
        break;

      case 6:
        image.bitsPerPixel = 32;
        image.bitsPerSample = 8;
        image.samplesPerPixel = 4;
        image.hasAlpha = true;
        image.description = "PNG (rgba)";
        break;

      default:
        break;
      }      

      if (image != null)
      {
        image.mimeType = "image/png";
        image.setFormat(11);
      }

      return image;
    }
    
    /**
     * Builds one opaque ARGB entry for every possible pixel value of the color model; for a 4-bit
     * grey model that is 2^4 = 16 entries. Returns null when no color model has been built.
     */
    public int[] getPalette(final SeekableInput in, final ImageInfo image, final String id)
    {
      if (colorModel != null)
      {
        final int[] colors = new int[(int)Math.pow(2, colorModel.getPixelSize())];    
        for (int p = 0; p < colors.length; p++)
        {
          // Forcing the top byte to 255 makes every returned entry opaque, even when the palette
          // carried transparency.
          colors[p] = 255 << 24 | colorModel.getRGB(p);
        }
        
        return colors;
      }
      else
      {
        return null;
      }
    }

    /**
     * Requires a prior readImageInfo on this instance, since it resumes right after the header
     * chunk and relies on the fields that call set.
     */
    public RasterImage decode(final RasterImage target, final DecodeRequest request, final SourceInputStream stream) throws Exception
    {        
      try
      {
        // ihdrEnd already includes the 4 CRC bytes, so the next read is the length of the chunk
        // that follows the header.
        request.input.seek(ihdrEnd);
      
        done = false;
        
        // Each call handles one chunk; the data chunk does the whole pixel decode, and the end
        // chunk stops the loop.
        while (!done)
        {
            processChunk(request.input, request.image, request.source, stream, request.listener, request.id);            
        }
        
        // The color model's pixel size, not the PNG color type, picks the target representation: 1
        // bit maps to one-bit, 2 to 16 bits to bytes, 24 and 32 bits to packed RGB ints.
        switch (colorModel.getPixelSize())
        {
          case (1):            
            target.setImageType(ImageType.ONE_BIT, false);                                
          break;
                        
          case (2):
          case (4):
          case (8):
          case (16):
            target.setImageType(ImageType.BYTE, false);                
          break;
          
          case (24):
          case (32):          
            target.setImageType(ImageType.INT_RGB, false);            
          break;

          default:
          break;
        }                                
        
        // A palette is attached for every byte-per-pixel image wider than one bit (grey levels,
        // indexed and grey+alpha); one-bit images are sent as runs instead.
        if ((request.image.bitsPerPixel < 24) && (request.image.bitsPerPixel > 1))
        {
          target.setPalette(getPalette(request.input, request.image, request.id), request.image);                    
        }
        
        // Running index into the cache; it advances by the cache width per row, so rows are read
        // back in the order storeRow wrote them.
        int offset = 0;
        
        if (byteCache != null)
        {
          if (request.image.bitsPerPixel == 1)
          {
            // The runs buffer gets two extra slots beyond the row width for the run-length
            // encoder's output.
            final int w = byteCache.getWidth();
            final byte[] packed = new byte[w];
            final short[] runs = new short[w+2];
            
            // Either setting of MONO_OPTION sends each row through RunLengthEncoder.encode and
            // hands the resulting runs to the target.
            if (OptionUtil.isSet(DocumentOptions.MONO_OPTION, request.id))
            {
              for (int h = 0; h < request.image.getHeight() && !cancelled.get(); h++)
              {
                byteCache.readBytes(offset, w, packed);                    
              
                target.addRuns(runs, RunLengthEncoder.encode(w, packed, runs));

                offset += w;
              }
            }                
            else
            {
              for (int h = 0; h < request.image.getHeight() && !cancelled.get(); h++)
              {
                byteCache.readBytes(offset, w, packed);
                
                target.addRuns(runs, RunLengthEncoder.encode(w, packed, runs));

                offset += w;            
              }                    
            }
          }          
          else
          {
            // Each cache byte is one pixel value (grey level or palette index), copied into target
            // row h.
            final int w = byteCache.getWidth();
            final byte[] row = new byte[w];
            
            for (int h = 0; h < request.image.getHeight() && !cancelled.get(); h++)
            {
              byteCache.readBytes(offset, w, row);
              target.setBytePixels(row, w, h, h, true);
              offset += w;
            }
          }
          
          // The store is closed and released once the copy finishes or stops early on cancel, and
          // the field is cleared so a later call cannot reuse it.
          byteCache.closeStore();
          byteCache.releaseResources();
          byteCache = null;
        }
        else if (intCache != null)
        {
          // ALPHA_OPTION only switches on alpha in the target; the cached ints already carry an
          // alpha byte.
          if (OptionUtil.isSet(DocumentOptions.ALPHA_OPTION, request.id))
          {
            target.setAlphaEnabled(true);
          }
          
          // Each int is one ARGB pixel, copied into target row r.
          final int w = intCache.getWidth();
          final int[] row = new int[w];

          for (int r = 0; r < request.image.getHeight() && !cancelled.get(); r++)
          {
            intCache.readIntsInto(offset, w, row);
            target.setIntPixels(row, w, r, r, true);        
            offset += w;
          }

          intCache.closeStore();
          intCache.releaseResources();
          intCache = null;
        }
      }
      catch (Exception e)
      {
        // On any failure the decoding flag is cleared and the caches are released before the
        // exception is rethrown to the caller.
        OptionUtil.set(DocumentOptions.DECODING_OPTION, false, request.id);
        if (byteCache != null)
        {
          byteCache.releaseResources();
          byteCache = null;
        }
        if (intCache != null)
        {
          intCache.releaseResources();
          intCache = null;
        }
        throw e;
      }
        
      return target;
    }    

    /**
     * Only drops the color model; chunk state, the caches and the header fields keep their values.
     */
    public void reset()
    {
      colorModel = null;    
    }
    
    /**
     * Only sets the flag; decode's row-copy loops poll it, and resume clears it.
     */
    public final void cancel() throws Exception
    {
      cancelled.set(true);    
    }
    
    public final void resume() throws Exception
    {
      cancelled.set(false);
    }    

    /**
     * Reads the 8-byte length and type only at a chunk boundary, dispatches on the type, then
     * always consumes the 4-byte CRC that follows the chunk data. Every handler must leave the
     * stream at the end of its chunk's data, otherwise the CRC read lands on the wrong bytes.
     */
    private void processChunk(final SeekableInput in,
      final ImageInfo image, final Object source, final InputStream stream, final StatusListener listener, final String id) throws Exception
    {                
      if (atChunkStart)
      {        
        chunkLength = in.readInt();
        chunkType = in.readInt();
        atChunkStart = false;
      }                

        // The constants are chunk type codes matched against each handler; any other type is
        // skipped by its length.
        switch (chunkType) 
        {
        case 0x49484452:
            readIhdr(in, image);
            break;

        case 0x49444154:
            handleIdat(in, image, source, stream, listener, id);
            break;

        case 0x49454e44:
            readIend();
            break;

        case 0x504c5445:
            readPlte(in);
            break;

        case 0x74524e53:
            readTrns(in);
            break;

        case 0x67414d41:
            readGamma(in, image);
            break;

        default:
            in.skipBytes(chunkLength);
            break;
        }      
      
        // skip the crc checksum, it is not verified
      in.readInt();

        // Marks the boundary so the next call reads a new chunk header.
        atChunkStart = true;
    }

    /**
     * Only records that a gamma chunk was present; its value is skipped, not applied.
     */
    private void readGamma(final SeekableInput in, final ImageInfo image) throws Exception
    {        
      image.gammaPresent = 1;
      in.skipBytes(chunkLength);
    }
    
    /**
     * Reads the fixed 13-byte header: width and height as ints, then bit depth, color type,
     * compression, filter and interlace as single bytes. Compression and filter are read only to
     * advance the stream.
     */
    private void readIhdr(final SeekableInput in, final ImageInfo image) throws Exception
    {       
      if (ihdrEnd > 0)        
          throw new Exception("Extraneous IHDR chunk encountered.");       
      
        if (chunkLength != 13) 
        {
            throw new Exception("IHDR chunk length wrong: " + chunkLength);
        }

        image.setWidth(in.readInt());
        
        image.setHeight(in.readInt());        
        
        bitDepth = in.read();

        colorType = in.read();
        
        in.read(); // compression method

        in.read(); // filter method
        
        interlaceMethod = in.read(); // interlace method
        
        // The +4 covers the CRC that processChunk reads next, so ihdrEnd points at the following
        // chunk's length.
        ihdrEnd = in.getPosition() + 4; // don't forget crc
    }
    
    private void readIend() throws Exception
    {
      done = true;
    }
    
    /**
     * Only indexed images keep the palette; for other color types the chunk is skipped so the
     * stream stays in step.
     */
    private void readPlte(final SeekableInput in)
        throws Exception 
    {
        if (colorType == 3) // indexed
        { 
            // 768 bytes is 256 entries of 3 bytes each.
            if (chunkLength < 0 || chunkLength > 768) // at most 256 entries
            {
                throw new Exception("PLTE chunk length wrong: " + chunkLength);
            }
            palette = new byte[chunkLength];             
            in.read(palette);
        } else 
        {
          in.skipBytes(chunkLength);
        }
    }
    
    /**
     * For indexed images, combines the palette's RGB triples with per-entry alpha into RGBA
     * quadruples. Transparency chunks for other color types are skipped.
     */
    private void readTrns(final SeekableInput in)
        throws Exception 
    {
        switch (colorType)
        {
        case 3:
            if (palette == null) 
            {
                throw new Exception("tRNS chunk encountered before pLTE");
            }

            // Entry count is palette.length/3; with a 6-byte palette there are 2 entries.
            int paletteEntries = palette.length;
            hasTrns = true;
            byte[] oldPalette = palette;
            byte[] alphas = new byte[paletteEntries/3];
            // Reads at most one alpha per entry; with 2 entries and a 1-byte chunk, alphaCount is
            // 1, and any bytes beyond the entry count are skipped.
            final int alphaCount = Math.max(0, Math.min(chunkLength, alphas.length));
            in.read(alphas, 0, alphaCount);
            if (chunkLength > alphaCount)
            {
              in.skipBytes(chunkLength - alphaCount);
            }
            // Entries with no alpha byte in the chunk become fully opaque; in the example,
            // alphas[1] becomes 0xFF.
            for (int i = alphaCount; i < alphas.length; i++)
            {
              alphas[i] = (byte) 0xFF;
            }

            // now merge the alpha into the existing palette
            palette = new byte[paletteEntries+alphas.length];
            // Fills from the end, writing each entry's alpha and then its blue, green and red, so
            // every entry ends up as R,G,B,A. With 2 entries the new array is 8 bytes and the old
            // bytes 3..5 land at 4..6.
            for (int i = palette.length, j = alphas.length; j > 0; ) 
            {
                palette[--i] = alphas[--j];
                palette[--i] = oldPalette[--paletteEntries];
                palette[--i] = oldPalette[--paletteEntries];
                palette[--i] = oldPalette[--paletteEntries];
            }
            break;

        default:
          in.skipBytes(chunkLength);
        }
    }
    
    /**
     * Chooses a color model that matches how storeRow and the sample writers lay out pixels in the
     * cache; its pixel size later decides the cache type and the target image type.
     */
    private void buildColorModel()
        throws IOException,
               Exception 
    {        
      // Holds a per-sample mask rather than an alpha value: a 4-bit depth gives 0xF, and 16-bit
      // depth is narrowed to 0xFF because only the high byte of each sample is kept.
      final int alpha = (bitDepth == 16) ? 0x000000FF : ((1 << bitDepth) - 1);        
      
        switch (colorType) 
        {
        case 0:
            // greyscale
            if (bitDepth == 16) 
            {
                // Pixel size 8 here means 16-bit grey goes to the byte cache as one byte per
                // pixel.
                colorModel = new DirectColorModel(8, alpha, alpha, alpha);
            } 
            else
            {
                colorModel = new DirectColorModel(bitDepth, alpha, alpha, alpha);
            }
            break;

        case 2:
            // RGB
            colorModel = new DirectColorModel(24, 0x00FF0000, 0x0000FF00, 0x000000FF);
            break;
        case 3:
            // indexed
            if (palette == null)
            {
                throw new Exception("No palette located");
            }

            // With transparency each entry is 4 bytes, so the entry count is length/4 and the
            // model reads alpha from the array.
            if (hasTrns) 
            {
              colorModel = new IndexColorModel(
                8,
                palette.length/4,
                palette,
                0,
                true);
            } 
            else 
            {              
              colorModel = new IndexColorModel(
                8,
                palette.length/3,
                palette,
                0,
                false);
            }
            break;

        // Grey+alpha is modelled as 8-bit grey, since the writers store only the grey sample.
        case 4:
            // grey+alpha
            colorModel = new DirectColorModel(8, alpha, alpha, alpha);
            break;

        case 6:
          // RGBA
        case 8:
            // Packed ARGB with alpha in the top byte, which matches how the row writers assemble
            // these pixels.
            colorModel = new DirectColorModel(32, 
              0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000);
            break;

        default:
            throw new Exception("Image has unknown color type " + colorType);
        }
    }
    
    private void handleIdat(final SeekableInput in, final ImageInfo image, final Object source, final InputStream stream, 
      final StatusListener listener, final String id) throws Exception
    {
      // Setup runs only on the first data chunk: it copies the size, builds the color model and
      // notes interlacing.
      if (!headerRead) 
      {
        if ((height != -1) && (width != -1))
        {
          throw new Exception("IDAT before IHDR");         
        }
        
        width = image.getWidth();
        height = image.getHeight();
        
        // Must come before decodeImage, which reads the color model's pixel size to choose a
        // cache.
        buildColorModel();
        
        if (interlaceMethod != 0)
        {
          interlaced = true;
        }

        headerRead = true;
      }
      
      decodeImage(in, image, source, stream, listener, id);      
    }
    
    /**
     * Inflates the compressed data from the chunk stream, unfilters each scanline pass by pass and
     * writes the pixels into a new cache, reporting progress to the listener.
     */
    private void decodeImage(final SeekableInput in, final ImageInfo image, final Object source,
        final InputStream stream, final StatusListener listener, final String id) throws Exception
    {
        // The SequenceInputStream reads from a ChunkEnumerator built from this decoder and the
        // stream, which the InflaterInputStream then decompresses.
        SequenceInputStream sis = new SequenceInputStream(new ChunkEnumerator(this, stream));
        
        final Inflater inflater = new Inflater();
        final DataInputStream dis = new DataInputStream(
            new InflaterInputStream(sis, inflater));
        
        final StatusEvent event = new StatusEvent(this, 4, "0");

        double totalRowsToHandle = 0;
        double totalRowsHandled = 0;        

        byte[] curr = null;                                        
        
        int bitsPerPixel = 0;        
        
        // Raises the decoding flag for this id; the normal path and decode's error handler both
        // clear it.
        OptionUtil.set(DocumentOptions.DECODING_OPTION, true, id);
        
        // The 24- and 32-bit models get an int cache of packed pixels; every other size, including
        // unknown ones, gets a byte cache of one byte per pixel.
        switch (colorModel.getPixelSize())
        {
          case (1):
          case (2):
          case (4):
            byteCache = new BytePagedCache(width, height, id);
            break;

          case (8):
          case (16):
            byteCache = new BytePagedCache(width, height, id);
            break;
          
          case (24):
          case (32):          
            intCache = new IntPagedCache(width, height, id);
            break;
          
          default:
            byteCache = new BytePagedCache(width, height, id);
        }

        // Bits per pixel in the compressed stream: 8-bit RGB gives 24, 16-bit RGBA gives 64, 4-bit
        // indexed gives 4.
        switch (colorType) 
        {
            case 0: // greyscale
            case 3: // indexed
              bitsPerPixel = bitDepth;
            break;
            
            case 2:
              bitsPerPixel = bitDepth*3;            
            break;
            
            case 4:
              bitsPerPixel = bitDepth<<1;
            break;
            
            case 6:
            case 8:              
              bitsPerPixel = bitDepth<<2;
            break;
        }
        
        // Bytes per complete pixel, rounded up and at least 1: 24 bits gives 3, 4 bits gives 1.
        // The unfilter step uses it as the distance to the left neighbour.
        int bpp = (bitsPerPixel+7)>>3;
        
        // Sums rows over the passes actually used (pass 0 alone, or passes 1 to 7) so progress can
        // be expressed as a percentage.
        int passCount = interlaced ? 8 : 1;        
        currentPass = interlaced ? 1 : 0;
        
        while (currentPass < passCount)
        {
          totalRowsToHandle +=
            (height-ROW_START[currentPass])/ROW_STEP[currentPass];
            
          currentPass++;
        }
        
        // Restarts from the first pass used, since the counting loop above moved currentPass on.
        currentPass = interlaced ? 1 : 0;
    
        while (currentPass < 8)
        {
            int rowStep = ROW_STEP[currentPass];          
            int colStep = COL_STEP[currentPass];
            int colStart = COL_START[currentPass];
            // Pixels in this pass's row, rounded up: for width 10 the first Adam7 pass has columns
            // 0 and 8, giving (10 - 0 + 7) / 8 = 2, and the next pass starts at 4, giving (10 - 4
            // + 7) / 8 = 1.
            int w = (image.getWidth() - colStart + colStep-1)/colStep; 
            int len = w*bpp;                                    
            // Packed byte length of one row: 10 one-bit pixels need (10 + 7) >> 3 = 2 bytes. len
            // instead counts w*bpp, so for sub-byte depths it equals the pixel count.
            int pixelStreamLen = (w*bitsPerPixel+7)>>3;
            int off = ROW_START[currentPass];
        
            // Some passes have no pixels in small images
            if (image.getHeight() > off && pixelStreamLen != 0)
            {
                // Buffers are sized per pass because pass widths differ.
                curr = new byte[pixelStreamLen];

                int[] curRow = new int[pixelStreamLen];
                // Starts null so each pass's first row unfilters without a row above it, since
                // every pass is filtered as a separate image.
                int[] prevRow = null;
                int[] spareRow = new int[pixelStreamLen];
                
                long currentTime = System.currentTimeMillis();
                
                for (int r0 = off; r0 < image.getHeight(); r0 += rowStep)
                {
                    // Each row starts with its filter-type byte; a read of -1 at end of data
                    // reaches unfilterRow as an unknown filter and raises an exception.
                    int filter = dis.read();                                                            
            
                    dis.readFully(curr);
                                        
                    // curRow receives unfiltered byte values 0 to 255, which storeRow then splits
                    // into samples.
                    if (!unfilterRow(curr, curRow, prevRow, filter, bpp))
                    {
                        throw new Exception("Unknown filter type: " + filter);
                    }

                    // colStart and r0 place the row in the full image; storeRow chooses a layout
                    // from currentPass and colorType.
                    storeRow(curRow, len, colStart, r0, bitDepth);
                    
                    totalRowsHandled++;
                                  
                    // Progress is reported at most about once a second to limit listener calls.
                    if (listener != null)
                    {        
                      if (System.currentTimeMillis() - currentTime > 1000)
                      {
                           currentTime = System.currentTimeMillis();
                           event.setText(String.valueOf((int)((totalRowsHandled/totalRowsToHandle)*100)));
                           listener.statusChanged(event);
                      }
                    }

                    // the previous row buffer is reused for the next row
                    prevRow = curRow;
                    // After the first row, two arrays alternate between current and previous, so
                    // no new array is allocated per row.
                    curRow = spareRow;
                    spareRow = prevRow;
                }

                // A non-interlaced image is complete after pass 0.
                if (!interlaced)
                {
                  break;
                }
            }
            
            currentPass++;
        }
        
        // drain the rest of the inflated data
        if ((curr != null) && (curr.length > 3))
        {
          // Reads the rest of the inflated data so the rest of the compressed stream is consumed
          // before the inflater is ended; the row buffer is used when it is larger than 3 bytes,
          // otherwise one byte at a time.
          while (dis.read(curr) != -1)
          {
          }
        }
        else
        {
          while (dis.read() != -1)
          {
          }
        }
        
        // Frees the inflater's native memory, then clears the decoding flag.
        inflater.end();
        OptionUtil.set(DocumentOptions.DECODING_OPTION, false, id);
    }
    
    /**
     * Undoes filtering of the given row, as done by filter 0, 1, 2, 3 or 4.
     * @param curr The bytes of the current (filtered) row.
     * @param out Receives the unfiltered samples of the row.
     * @param prev The unfiltered samples of the previous row, or null.
     * @param filter The filter type, as a value between 0 and 4.
     * @param bpp The byte-per-pixel value for the image.
     * @return true if all okay, false if <code>filter</code> is not a value 
     * between 0 and 4.
     */
    private boolean unfilterRow(byte[] curr,
                                int[] out,
                                int[] prev,
                                int filter,
                                int bpp) 
    {
      // Each output value is a byte 0..255; arithmetic on the signed curr bytes is masked back to
      // 8 bits, so the sums wrap modulo 256.
      int i;
        switch (filter) 
        {
        
        case 0:
            for (i = 0; i < out.length; i++) 
            {
                out[i] = 0xFF & curr[i];
            }
            break;    

        case 1:
            // The first bpp bytes have no left neighbour, so they are copied unchanged.
            for (i = 0; i < bpp; i++) 
            {
                out[i] = 0xFF & curr[i];
            }
            for (; i < out.length; i++) 
            {
                out[i] = 0xFF & (curr[i] + out[i-bpp]);
            }            
            break;

        case 2:
            // Without a previous row, adding the byte above reduces to copying.
            if (prev != null) 
            {
              for (i = 0; i < out.length; i++) 
              {
                  out[i] = 0xFF & (prev[i] + curr[i]);
              }
            } 
            else 
            {
                for (i = 0; i < out.length; i++) 
                {
                   out[i] = 0xFF & curr[i];
                }
            }
            break;

        // Average filter: adds the floor of (left + up) / 2, for example left 10 and up 21 add 15.
        // On the first row of a pass, up counts as 0, so only left / 2 is added.
        case 3:
            if (prev != null) 
            {
              for (i = 0; i < bpp; i++) 
              {
                  out[i] = 0xFF & (curr[i] + (0xFF & prev[i])/2);
              }
              
              for (; i < out.length; i++) 
              {
                  out[i] = 0xFF & (curr[i] + (0xFF & 
                      (out[i-bpp] + prev[i])/2));
              }
            } 
            else 
            {
              for (i = 0; i < bpp; i++) 
              {
                  out[i] = 0xFF & curr[i];
              }
              
              for (; i < out.length; i++) 
              {
                  out[i] = 0xFF & (curr[i] + (0xFF & out[i-bpp])/2);
              }
            }
            break;

        case 4:
          // Paeth filter: chooses left, up or upper-left, whichever is closest to left + up -
          // upperLeft, with ties broken in that order.
          if (prev != null) 
          {
            for (i=0; i < bpp; i++) 
            {
                out[i] = 0xFF & (prev[i] + curr[i]);
            }
            for (i=bpp; i < out.length; i++) 
            {
                // Paeth predictor
                int left = out[i - bpp];
                int up = prev[i];
                int upLeft = prev[i - bpp];

                // Example: left 10, up 20, upper-left 15 give base 15, distances 5, 5 and 0, so
                // upper-left is chosen.
                int base = left + up - upLeft;
                int pa = base > left ? base - left : left - base;
                int pb = base > up ? base - up : up - base;
                int pc = base > upLeft ? base - upLeft : upLeft - base;

                int predictor;
                if (pa <= pb && pa <= pc)
                {
                  predictor = left;
                }
                else if (pb <= pc)
                {
                  predictor = up;
                }
                else 
                {
                  predictor = upLeft;
                }

                out[i] = 0xFF & (predictor + curr[i]);
            }
          } 
          else 
          {
            // With no previous row, up and upper-left count as 0, the predictor always picks left,
            // and the result matches the Sub filter.
            for (i=0; i < bpp; i++)
            {
              out[i] = 0xFF & curr[i];
            }
            
            for (i=bpp; i < out.length; i++)
            {
                out[i] = 0xFF & ((0xFF & out[i-bpp]) + (0xFF & curr[i]));
            }
          }
          break;

        default:
            return false;
        }
        
        return true;
    }    
    
    /**
     * Full rows, from pass 0 or pass 7 which both start at column 0 with step 1, are built into a
     * whole-width buffer and written in one call. Other passes go through storeSamples pixel by
     * pixel. The cache index is rowNo times the cache width.
     */
    private void storeRow(int[] row, int len, int col, int rowNo, int bd) throws Exception
    {
        if(COL_START[currentPass] == 0 && 1 == COL_STEP[currentPass])
        {
            switch(colorType)
            {
               // Copy values
               case 0:
               {
                   byte[] buf;

                   switch (bd)
                   {                       
                      case 16:
                      {
                          buf = new byte[this.width];

                          // Walks backwards two bytes per pixel so each destination pixel takes
                          // the high byte of its 16-bit sample.
                          for(int i = row.length, w = buf.length; --w >= 0;)
                          {
                              i -= 2; // high byte of each 16 bit sample
                              buf[w] = (byte)row[i];
                          }
                          writeRowBytes(buf, rowNo*byteCache.getWidth());
                      }
                      break;                              
                      
                      default:
                        buf = new byte[row.length];

                        for(int i = row.length; --i >= 0;)
                        {
                            buf[i] = (byte)row[i];
                        }

                        if (bd == 8)
                        {
                          writeRowBytes(buf, rowNo*byteCache.getWidth());
                        }
                        else
                        {
                          // Sub-byte depths are passed in packed form to BitUnpacker with a
                          // destination sized to the image width.
                          byte[] buf2 = new byte[this.width];
                          
                          BitUnpacker.unpackSamples(
                            bd, buf, buf2, buf2.length);
                          writeRowBytes (buf2, rowNo*byteCache.getWidth());
                        }
                    }
                }
                break;

               case 2:                  
               {
                   switch (bd)
                   {
                      case 8:
                      {
                          int[] buf = new int[this.width];  
                                                
                          // 24bits RGB @ 8bits (in)
                          for(int i = row.length, w = buf.length; --w >= 0;)
                          {
                              // Reading backwards fetches blue, green, then red for each pixel,
                              // packing 0x00RRGGBB; writeOpaqueRow then adds full alpha.
                              buf[w] = ((row[--i])<<0)|
                                     ((row[--i])<<8)|
                                     ((row[--i])<<16);
                          }
                          writeOpaqueRow(buf, rowNo*intCache.getWidth());
                        }                        
                        break;

                    default:                                              
                    {
                        int[] buf = new int[this.width];
                        
                        // 48bits RGB @ 16bits (in)
                        for(int i = row.length, w = buf.length; --w >= 0;)
                        {
                            // For 16-bit RGB the indices land on the high bytes: from the end of a
                            // 6-byte pixel, offsets -2, -4 and -6 are blue, green and red.
                            buf[w] = ((row[i-=2])<<0)|
                                    ((row[i-=2])<<8)|
                                    ((row[i-=2])<<16);
                        }
                        writeOpaqueRow(buf, rowNo*intCache.getWidth());
                    }
                    break;
                  }
              }
              break;                  

               case 3:
               {
                   // Palette indices are copied as bytes; 8-bit indices are written directly and
                   // smaller depths are unpacked to one byte per pixel.
                   final byte[] buf = new byte[row.length];  
                   int i = row.length;
                   while (--i >= 0)
                   {
                       buf[i] = (byte)row[i];
                   }

                   switch (bd)
                   {
                      case 8:
                      {
                        writeRowBytes(buf, rowNo*byteCache.getWidth());
                      }
                      break;
                                              

                      default:
                      {
                        byte[] buf2 = new byte[this.width];
                        BitUnpacker.unpackSamples(bd, buf, buf2, buf2.length);
                        writeRowBytes(buf2, rowNo*byteCache.getWidth());                        
                      }
                  }
              }
              break;

               case 4:
               {
                   // Only the grey sample is kept; the alpha sample is dropped.
                   byte[] buf = new byte[this.width];
                    
                   switch (bd)
                   {

                      case 16:
                      {
                          // Steps 4 bytes per pixel so each pixel takes the high byte of its
                          // 16-bit grey sample.
                          for(int i = row.length, w = buf.length; --w >= 0;)
                          {
                              i -= 4; // grey+alpha @ 16bits (in)
                              buf[w] = (byte)row[i];
                          }
                          writeRowBytes(buf, rowNo*byteCache.getWidth());                          
                      }
                      break;
                      
                      default:
                      {
                         // Steps 2 bytes per pixel so each pixel takes the grey byte and skips its
                         // alpha.
                         for(int i = row.length, w = buf.length; --w >= 0;)
                         {
                             i -= 2; // grey+alpha @ 8bits (in)
                             buf[w] = (byte)row[i];
                         }
                         writeRowBytes(buf, rowNo*byteCache.getWidth());
                      }
                  }
              }
              break;

               case 6:                  
               {                   
                   switch (bd)
                   {
                      case 8:
                      {
                          int[] buf = new int[this.width];  
                                                
                          // 32bits RGBA @ 8bits (in)
                          for(int i = row.length, w = buf.length; --w >= 0;)
                          {
                              // Reading backwards fetches A, B, G, R, packed as ARGB with the
                              // file's alpha in the top byte.
                              buf[w] = ((row[--i])<<24)|
                                     ((row[--i])<<0) |
                                     ((row[--i])<<8) |
                                     ((row[--i])<<16);
                          }
                          // ORs into the existing cache ints rather than overwriting, and the
                          // alpha byte stays as decoded.
                          orRowInts(buf, rowNo*intCache.getWidth());                          
                        }
                        break;
                                                

                    default:
                    {
                      int[] buf = new int[this.width];
                      // 64bits RGBA @ 16bits (in)
                        for(int i = row.length, w = buf.length; --w >= 0;)
                        {
                            // From the end of each 8-byte pixel, offsets -2, -4, -6 and -8 are the
                            // high bytes of alpha, blue, green and red.
                            buf[w] = ((row[i-=2])<<24)|
                                    ((row[i-=2])<<0)|
                                    ((row[i-=2])<<8)|
                                    ((row[i-=2])<<16);
                        }
                        orRowInts(buf, rowNo*intCache.getWidth());                        
                      }
                      break;
                    }
                }
              break;

               case 8:
               {
                    int bps = 0;

                    switch (bd)
                    {
                      case 8:
                        bps=1;
                      break;
                      
                      default:
                        bps=2;
                    }

                    // x0 is the offset of the first of the width*4*bps bytes read; for a row of
                    // exactly that size it is 0.
                    int x0 = row.length - this.width * 4 * bps;  
                    
                    final int[] buf = new int[this.width];  

                    for(int px = 0; px < this.width; px++)
                    {
                        // Four samples per pixel, bps bytes apart, are converted to one RGB int by
                        // ColorConverter.toRgb.
                        buf[px] = ColorConverter.toRgb(row[x0], row[x0 + bps], row[x0 + 2 * bps], row[x0 + 3 * bps]);
                        x0 += 4 * bps;
                    }

                  writeOpaqueRow(buf, rowNo*intCache.getWidth());                  
              }
              break;

              default:
              break;
           }
        }
        else
        {
           // Interlaced passes that skip columns place each pixel at its own column.
           storeSamples(row, len, col, rowNo, bd);
        }
    }
    
    private void writeRowBytes(final byte[] buf, final int index)
    {
      byteCache.writeBytes(buf, index);        
    }    
    
    private void writeByte(final byte value, final int index)
    {
      byteCache.setByte(value, index);
    }
        
    /**
     * With no int cache the low byte goes to the byte cache; otherwise the value is ORed into the
     * existing int.
     */
    private void writeOrPixel(final int value, final int index)
    {
      if (intCache == null)
      {
        writeByte((byte)value, index);
      }
      else
      {
        intCache.setInt(intCache.getInt(index) | value, index);                    
      }
    }
    
    /**
     * Reads a whole span, ORs in the new pixels and writes it back, so bits already in the cache
     * are kept.
     */
    private void orRowInts(final int[] buf, final int index)
    {
       final int[] ints = intCache.readInts(index, buf.length);

       int i = 0;
       for (; i < buf.length; i++)
       {
         ints[i] |= buf[i];
       }
       
       intCache.writeInts(ints, index);         
    }
    
    /**
     * Like writeOrPixel, but forces the alpha byte to 255 in the int cache.
     */
    private void writeOpaquePixel(final int value, final int index)
    {
      if (intCache == null)
      {
        writeByte((byte)value, index);
      }
      else
      {
        intCache.setInt(255<<24 | intCache.getInt(index) | value, index);                                
      }
    }    
    
    /**
     * ORs each pixel in and sets alpha to 255, keeping any bits already in the span.
     */
    private void writeOpaqueRow(final int[] buf, final int index)
    {
       final int[] ints = intCache.readInts(index, buf.length);

       int i = 0;
       for (; i < buf.length; i++)
       {
         ints[i] = (ints[i] | buf[i]) | 255<<24;
       }
       
       intCache.writeInts(ints, index);         
    }
    
    /**
     * Stores the samples of a row whose pixels are spread over the image
     * with the column start and step of the current pass.
     */
    private void storeSamples(int[] from, int len, int dstX, int dstY, final int bd)
        throws Exception 
    {        
        // Handles one row of a pass that skips columns: every pixel advances dstX by the pass's
        // column step, and the cache index is dstX + dstY*width.
        int c0, c1, c2, c3;
        
        int p = 0;
        // Byte distance between samples of one pixel: 1 for 8-bit, 2 for 16-bit, where only the
        // high byte is used.
        int bps = bd == 8 ? 1 : 2;
        final int dp = COL_STEP[currentPass];
        
        switch (colorType)
        {
         case 0:
         case 4:
           storeGraySamples(from, len, dstX, dstY, bd);
           break;
            
         case 2:
           // len counts bytes here (w*bpp), so p advances by a whole pixel: 3 bytes at 8-bit, 6 at
           // 16-bit.
           while (p < len)
           {
               c0 = from[p];
               c1 = from[p + bps];
               c2 = from[p + 2 * bps];
               writeOpaquePixel(c0 << 16 | c1 << 8 | c2, dstX + dstY * width);
               p += 3 * bps;
               dstX += dp;            
           }
           break;

         case 3:
           storePalettedBits(from, len, dstX, dstY);
           break;

         // Builds ARGB with the file's alpha on top and ORs it into the int cache.
         case 6:
           while (p < len)
           {
               c0 = from[p];
               c1 = from[p + bps];
               c2 = from[p + 2 * bps];
               c3 = from[p + 3 * bps];
               writeOrPixel(c0 << 16 | c1 << 8 | c2 | c3 << 24, dstX + dstY * width);
               p += 4 * bps;
               dstX += dp;                
           }    
           break;

         case 8:
           while (p < len)
           {
               c0 = from[p];
               c1 = from[p + bps];
               c2 = from[p + 2 * bps];
               c3 = from[p + 3 * bps];
               writeOpaquePixel(ColorConverter.toRgb(c0, c1, c2, c3), dstX + dstY * width);
               p += 4 * bps;
               dstX += dp;
           }
           break;

         default:
           break;
      }       
    }

    /**
     * Stores the samples of a greyscale or grey+alpha row whose pixels are
     * spread over the image with the column start and step of the current pass.
     */
    private void storeGraySamples(int[] from, int len, int dstX, int dstY, final int bd)
        throws Exception
    {
        // The srcBit = 0 start forces the first sub-byte pixel to load from[0] before any shift.
        int val = from[0];
        int dp = COL_STEP[currentPass];
        int srcBit = 0;
        // Base index of the destination row in the byte cache.
        int rowOffset = dstY * width;

        switch (colorType)
        {
         case 0:
           switch (bd)
           {
             case 1:
             {
                 // Reads bits from most significant to least significant; pixel p sits in byte p
                 // >> 3, so pixel 9 uses from[1] with srcBit 6.
                 int p = 0;
                 while (p < len)
                 {
                     if (srcBit != 0)
                     {
                       srcBit--;
                     }
                     else
                     {
                       srcBit = 7;
                       val = from[p >> 3];
                     }
                     writeByte((byte) ((val >> srcBit) & 0x1), dstX + rowOffset);
                     p++;
                     dstX += dp;
                 }
             }
             break;

             case 2:
             {
                 // Example: pixels 0 to 3 use from[0] with shifts 6, 4, 2, 0, and pixel 5 uses
                 // from[1] with shift 4, giving (val >> 4) & 3.
                 int p = 0;
                 while (p < len)
                 {
                     if (srcBit != 0)
                     {
                       srcBit -= 2;
                     }
                     else
                     {
                       srcBit = 6;
                       val = from[p >> 2];
                     }
                     writeByte((byte) ((val >> srcBit) & 0x3), dstX + rowOffset);
                     p++;
                     dstX += dp;
                 }
             }
             break;

             case 4:
             {
                 // The high nibble comes first, then the low nibble; pixel p uses from[p >> 1].
                 int p = 0;
                 while (p < len)
                 {
                     if (srcBit != 0)
                     {
                       srcBit = 0;
                     }
                     else
                     {
                       srcBit = 4;
                       val = from[p >> 1];
                     }
                     writeByte((byte) ((val >> srcBit) & 0xF), dstX + rowOffset);
                     p++;
                     dstX += dp;
                 }
             }
             break;

             case 8:
             {
                 int p = 0;
                 while (p < len)
                 {
                     writeByte((byte) from[p], dstX + rowOffset);
                     p++;
                     dstX += dp;
                 }
             }
             break;

             // len is 2w bytes here, so p steps two bytes per pixel and each step lands on a high
             // byte.
             case 16:
             {
                 int p = 0;
                 while (p < len)
                 {
                     // Just copy the high byte
                     writeByte((byte) from[p], rowOffset + dstX);
                     p += 2;
                     dstX += dp;
                 }
             }
             break;

             default:
             break;
           }
           break;

         case 4:
         {
           // For 8-bit grey+alpha, p steps past the grey byte and then past the alpha byte, so
           // only grey is written.
           if (bd == 8)
           {
               int p = 0;
               while (p < len)
               {
                   writeByte((byte) from[p++], dstX + rowOffset);
                   p++;
                   dstX += dp;
               }
               break;
           }

           // For 16-bit grey+alpha, p steps 4 bytes per pixel and writes the high byte of grey.
           int p = 0;
           while (p < len)
           {
               writeByte((byte) from[p], dstX + rowOffset);
               p += 4;
               dstX += dp;
           }
         }
         break;

         default:
         break;
        }
    }

    /**
     * Stores the palette indices of a row whose pixels are spread over the
     * image with the column start and step of the current pass.
     *
     * @param  from  the unfiltered samples of the row.
     * @param  len   the number of pixels in the row.
     * @param  dstX  the first destination column.
     * @param  dstY  the destination row.
     */
    private void storePalettedBits(
        int[] from, 
        int len,
        int dstX,
        int dstY) throws Exception 
    {        
        // len is the pixel count here, because bpp is 1 for indexed images, and bitDepth rather
        // than a parameter chooses the unpacking.
        int p = 0;
        int val = from[0];
        
        int srcBit = 0;
        
        int dp = COL_STEP[currentPass];
        
        // dstY becomes the row's base index, so each write goes to dstX + dstY.
        dstY *= width;
        
        switch (bitDepth)
        {
         case 1:                
               while (p < len)
               {                
                   // Same bit order as for grey: the first pixel of each byte is in its top bit,
                   // and pixel p reads from[p >> 3].
                   if (srcBit != 0)
                   {
                     srcBit--;
                   }                   
                   else
                   {
                     srcBit = 7;                     
                     val = from[p >> 3];
                   }                                   
                   writeByte((byte) ((val >> srcBit) & 0x1), dstX + dstY);               
                   p++;
                   dstX += dp;
                }
           break;
     
         case 2:
     
               while (p < len)
               {
                   if (srcBit != 0)
                   {
                      srcBit -= 2;
                   }
                   else
                   {
                     srcBit = 6;
                     val = from[p >> 2];
                   }                
                   writeByte((byte) ((val >> srcBit) & 0x3), dstX + dstY);               
                   p++;
                   dstX += dp;            
                }
     
           break;

         case 4:        
            
               while (p < len)
               {                
                   if (srcBit != 0)
                   {
                     srcBit = 0;
                   }                  
                   else
                   {
                     srcBit = 4;
                     val = from[p >> 1];
                   }               
                   writeByte((byte) ((val >> srcBit) & 0xF), dstX + dstY);               
                   p++;
                   dstX += dp;
               }
     
           break;

         case 8:
     
               while (p < len)
               {
                     writeByte((byte)from[p], dstX + dstY);
                     p++;
                     dstX += dp;
               }
           break;

         default:
           break;
        }        
    }
    
    /**
     * These accessors expose the current chunk length, type and boundary flag, which processChunk
     * reads before dispatching and before the CRC read.
     */
    public final void setAtChunkStart(final boolean x)
    {
      atChunkStart = x;
    }
    
    public final int getChunkLength()
    {
      return chunkLength;
    }
    
    public final void setChunkLength(final int x)
    {
      chunkLength = x;
    }
    
    public final void setChunkType(final int x)
    {
      chunkType = x;
    }
    
    public final int getChunkType()
    {
      return chunkType;
    }    
}
