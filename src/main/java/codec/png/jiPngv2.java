/*
 * Defines fixed state codes, plus a signature value and a marker string, as shared public
 * constants.
 */
package codec.png;

public class jiPngv2 {
  public static final int  stateStart = 4;
  public static final int  stateChunk = 1;
  public static final int  stateEnd   = 5;
  public static final int  stateNone  = 0;
  public static final int  stateData  = 2;
  
  public static final int    signature = 0x0DFD;
  public static final String marker    = "iFix";
}
