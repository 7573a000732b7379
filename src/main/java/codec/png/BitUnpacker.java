/*
 * Expands rows whose samples are packed 1, 2 or 4 to a byte into one byte per sample, most
 * significant bits first. One-bit rows are copied out of a lookup table built once at class load.
 * Two- and four-bit rows are pulled apart with a mask and shift that slide down each source byte.
 */
package codec.png;

/**
 * Methods that expand packed 1, 2 or 4 bit samples into one byte
 * per sample.
 */
public class BitUnpacker {
  /**
   * Holds eight entries for each byte value, giving its bits from high to low as 0 or 1; e.g. byte
   * 0xA0 fills entries 1280 to 1287 with 1,0,1,0,0,0,0,0.
   */
  static byte[] bitValues = new byte[256*8];
  /**
   * Uses the same layout as bitValues, but each bit becomes opaque black (0) or opaque white (1)
   * as an ARGB int.
   */
  static int[] argbTable = new int[256*8];
  static {
    int k = 0;
    for (int i=0; i<256; i++) {
      bitValues[k++] = (i&0x80) == 0 ? (byte)0 : (byte)1;
      bitValues[k++] = (i&0x40) == 0 ? (byte)0 : (byte)1;
      bitValues[k++] = (i&0x20) == 0 ? (byte)0 : (byte)1;
      bitValues[k++] = (i&0x10) == 0 ? (byte)0 : (byte)1;
      bitValues[k++] = (i&0x08) == 0 ? (byte)0 : (byte)1;
      bitValues[k++] = (i&0x04) == 0 ? (byte)0 : (byte)1;
      bitValues[k++] = (i&0x02) == 0 ? (byte)0 : (byte)1;
      bitValues[k++] = (i&0x01) == 0 ? (byte)0 : (byte)1;
    }
    k=0;
    for (int i=0; i<256; i++) {
      argbTable[k++] = (i&0x80) == 0 ? 0xff000000 : 0xffffffff;
      argbTable[k++] = (i&0x40) == 0 ? 0xff000000 : 0xffffffff;
      argbTable[k++] = (i&0x20) == 0 ? 0xff000000 : 0xffffffff;
      argbTable[k++] = (i&0x10) == 0 ? 0xff000000 : 0xffffffff;
      argbTable[k++] = (i&0x08) == 0 ? 0xff000000 : 0xffffffff;
      argbTable[k++] = (i&0x04) == 0 ? 0xff000000 : 0xffffffff;
      argbTable[k++] = (i&0x02) == 0 ? 0xff000000 : 0xffffffff;
      argbTable[k++] = (i&0x01) == 0 ? 0xff000000 : 0xffffffff;
    }
  }

  /**
   * Output stops when dstBytes is full, so srcBytes needs
   * ceil(dstBytes.length*bitsPerSample/8) bytes.
   */
  public static void unpackSamples(int bitsPerSample, byte[] srcBytes, byte[] dstBytes, int width) {
     int mask0=0, shift0=0, samplesPerByte;
     
     if( bitsPerSample == 1 ) {
       unpackBits(srcBytes, dstBytes, width);
       return;
     }

     // The sample width sets the mask and shift for the first, highest sample in a byte; any other
     // width throws.
     switch( bitsPerSample ) {
       case 1: mask0=128; shift0=7; samplesPerByte=8; break;
       case 2: mask0=192; shift0=6; samplesPerByte=4; break;
       case 4: mask0=240; shift0=4; samplesPerByte=2; break;
       default:
          throw new RuntimeException("support only expand for 1, 2, 4");
     }
      
     for(int index=0, pos=0; index<dstBytes.length; pos++) {
       // packed may be negative as a signed byte, but masking with a value of at most 255 keeps
       // only this sample's bits.
       for(int mask=mask0, shift=shift0, packed=srcBytes[pos], j=0; j<samplesPerByte; j++, index++) {
         // Stops partway through a byte when the row ends before its low padding bits.
         if(index >= dstBytes.length) return;
         dstBytes[index] = (byte)( ((packed&mask) >>> shift)&0xFF );
         // Moves the mask to the next lower sample, e.g. for bitsPerSample=2: 192, 48, 12, 3;
         // byte 0xB4 gives 2, 3, 1, 0.
         mask = (byte)((mask&0xFF) >>> bitsPerSample);
         shift -= bitsPerSample;
       }
     }
  }
   
  /**
   * The count here is in samples, not bytes: each whole source byte copies eight table entries,
   * then the leftover bits of the next byte are copied; e.g. 10 copies 8 values from byte 0 and 2
   * from byte 1.
   */
  static public void unpackBits(byte[] srcBytes, byte[] dstBytes, int allRowBits) {
    int rest = allRowBits % 8;
    allRowBits /= 8;
    for( int index = 0; index < allRowBits; index++ ) 
      System.arraycopy(bitValues, (srcBytes[index]&0xFF)*8, dstBytes, index*8, 8);
    if(rest != 0) {
      System.arraycopy(bitValues, (srcBytes[allRowBits]&0xFF)*8, dstBytes, allRowBits*8, rest);
    }
  }
  
   
}
