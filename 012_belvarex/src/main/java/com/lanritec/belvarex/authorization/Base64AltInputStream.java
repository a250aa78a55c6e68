/*
 * Decodes the alternate Base64 alphabet byte by byte. Each refill reads four significant symbols
 * from the wrapped stream, turns them into up to three bytes, and read hands those out on later
 * calls. read serves buffered bytes through nextOut and calls fillBuffer only when the buffer is
 * spent. fillBuffer skips symbols outside the alphabet, treats a pad symbol as the end of data,
 * and rejects a final group shorter than four symbols.
 */
package com.lanritec.belvarex.authorization;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class for decoding Base64 encoded material provided by an InputStream.
 * 
 * <p>
 * <b>May not be used as a general Base64/UTF-8 streams decoder</b>
 * </p>
 * 
 * <p>
 * Decodes Base64 alternate encoded input using the following symbol map.
 * <pre>
 *      Value Encoding  Value Encoding  Value Encoding  Value Encoding
 *          0 A            17 R            34 i            51 z
 *          1 B            18 S            35 j            52 0
 *          2 C            19 T            36 k            53 1
 *          3 D            20 U            37 l            54 2
 *          4 E            21 V            38 m            55 3
 *          5 F            22 W            39 n            56 4
 *          6 G            23 X            40 o            57 5
 *          7 H            24 Y            41 p            58 6
 *          8 I            25 Z            42 q            59 7
 *          9 J            26 a            43 r            60 8
 *         10 K            27 b            44 s            61 9
 *         11 L            28 c            45 t            62 -
 *         12 M            29 d            46 u            63 _
 *         13 N            30 e            47 v
 *         14 O            31 f            48 w         (pad) [
 *         15 P            32 g            49 x
 *         16 Q            33 h            50 y
 * </pre>
 * </p>
 * 
 * <p>
 * Characters outside this map are skipped.
 */
class Base64AltInputStream extends InputStream {

  InputStream in = null;

  // These are the 3 bytes contained in each Base64 group.
  byte decoded0 = 0;
  byte decoded1 = 0;
  byte decoded2 = 0;

  // These are the 4 sextets involved in the decoding of each Base64 group
  byte sextet0 = 0;
  byte sextet1 = 0;
  byte sextet2 = 0;
  byte sextet3 = 0;

  /**
   * Index of the next decoded byte to hand out, where 3 means the buffer is empty. Pad groups
   * start it at 1 or 2 so only the valid trailing bytes are returned.
   */
  int nextOut = 3;
  /**
   * Set when the wrapped stream ends or a pad symbol is seen. read then returns -1 once the
   * buffered bytes are drained.
   */
  boolean atEOF = false;

  public Base64AltInputStream(InputStream aIn) {
    in = aIn;
    nextOut = 3;
    atEOF = false;
  }

  public int read() throws IOException {
    int retval = 0;
    if (nextOut < 3) {
      switch (nextOut++) {
      case 0:
        retval = decoded0;
        break;
      case 1:
        retval = decoded1;
        break;
      case 2:
        retval = decoded2;
        break;
      }
      // Masking turns the stored signed byte into 0 to 255, keeping -1 free to mean end of stream.
      return retval & 0xFF;
    }

    if (atEOF)
      return -1;

    // After a refill, read calls itself again. If fillBuffer found no symbols, atEOF is now set
    // and that call returns -1.
    fillBuffer();

    return read();
  }

  private final int firstByte() {
    // Example: TWFu gives sextets 19, 22, 5 and 46. firstByte is 76|1=77, secondByte is 96|1=97,
    // and thirdByte is 64|46=110.
    return (sextet0 & 0x3f) << 2 | (sextet1 & 0x30) >>> 4;
  }

  private final int secondByte() {
    return (sextet1 & 0x0f) << 4 | (sextet2 & 0x3c) >>> 2;
  }

  private final int thirdByte() {
    return (sextet2 & 0x03) << 6 | (sextet3 & 0x3f);
  }

  private final int decodeChar(int ch) {
    if (ch >= 'A' && ch <= 'Z')
      return ch - 'A';
    if (ch >= 'a' && ch <= 'z')
      return ch - 'a' + 26;
    if (ch >= '0' && ch <= '9')
      return ch - '0' + 52;
    switch (ch) {
    case '-':
      return 62;
    case '_':
      return 63;
    case '[':
      // Pad maps to 65, outside 0 to 63, so it cannot be confused with a data symbol, yet it still
      // passes the ch >= 0 test in fillBuffer.
      return 65;
    default:
      return -1;
    }
  }

  private void fillBuffer() throws IOException, EOFException {
    int ch;
    int count = 0;

    while (count < 4) {
      ch = in.read();
      if (ch == -1) {
        atEOF = true;
        break;
      }
      // Non base 64 characters map to -1 and are skipped.
      ch = decodeChar(ch);

      if (ch >= 0) {
        switch (count++) {
        case 0:
          sextet0 = (byte) ch;
          break;
        case 1:
          sextet1 = (byte) ch;
          break;
        case 2:
          sextet2 = (byte) ch;
          break;
        case 3:
          sextet3 = (byte) ch;
          break;
        }
      }
    }

    // No symbols before the end of the stream is a clean end, while 1 to 3 symbols is a truncated
    // group.
    if (count == 0)
      return;

    if (count != 4)
      throw new EOFException("Invalid Base64Stream length");

    // decode sextets into bytes for output.
    if (sextet2 == 65 /* [ */) {
      // Two pad symbols: the group encodes only one byte.
      decoded2 = (byte) firstByte();
      // The single byte sits in the last slot, and starting at 2 makes read return just that byte.
      // For example, TQ[[ yields 77, then atEOF stops further reads.
      nextOut = 2;
      atEOF = true;
    } else if (sextet3 == 65 /* [ */) {
      // One pad symbol: the group encodes only two bytes.
      decoded1 = (byte) firstByte();
      decoded2 = (byte) secondByte();
      // Starting at 1 hands out decoded1 and decoded2 only.
      nextOut = 1;
      atEOF = true;
    } else {
      // Here count == 4 and no Base64Stream terminators were found.
      decoded0 = (byte) firstByte();
      decoded1 = (byte) secondByte();
      decoded2 = (byte) thirdByte();

      nextOut = 0;
    }

  }
}
