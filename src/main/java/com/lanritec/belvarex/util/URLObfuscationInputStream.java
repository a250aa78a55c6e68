/*
 * Decodes a Base64-style character stream into bytes, serving each decoded group of up to three
 * bytes one at a time. read returns the bytes held in b0..b2 from position outNext and calls fill
 * to decode the next four alphabet symbols once they run out. atEOF stops further reads after a
 * padded group or at the end of input.
 */
package com.lanritec.belvarex.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Converts the URL-safe Base64 variant used by URLObfuscation back to
 * binary.
 *
 */
class URLObfuscationInputStream extends InputStream
{

  InputStream in = null;  // input stream
  byte b0=0,b1=0,b2=0;  // decoded output bytes
  byte c0=0,c1=0,c2=0, c3=0;  // Base64 values
  /**
   * 3 means no decoded bytes are waiting; 0, 1 or 2 is the next of b0..b2 to return.
   */
  int outNext = 3;  // read index
  boolean atEOF = false; // is EOF soon

  /**
   * Constructor.
   * @param aIn Source stream.
   */
  public URLObfuscationInputStream(InputStream aIn)
  {
     in = aIn;
     outNext = 3;
     atEOF = false;
  }

  /**
   * Read a byte of data.
   * @return next byte
   * @exception IOException on I/O error.
   **/
  public int read() throws IOException
  {
     int retval = 0;

     if (outNext < 3)
        switch (outNext++)
        {
        case 0:  retval = b0;  break;
        case 1:  retval = b1;  break;
        case 2:  retval = b2;  break;
        }
     else if (atEOF)
        return -1;
     else
     {
        fill();
        // After fill, either bytes are ready or atEOF is set, so this second call returns a byte
        // or -1.
        return read();
     }

     /* Convert signed byte to unsigned int. */
     return retval & 0xff;
  }

  private final int get1()
  {
     // Example: symbols T, W, F, u (19, 22, 5, 46) give get1 77, get2 97 and get3 110, each output
     // byte taking 8 of the 24 bits.
     return ((c0 & 0x3f) << 2) | ((c1 & 0x30) >>> 4);
  }

  private final int get2()
  {
     return ((c1 & 0x0f) << 4) | ((c2 & 0x3c) >>> 2);
  }

  private final int get3()
  {
     return ((c2 & 0x03) << 6) | (c3 & 0x3f);
  }

  /**
   * Maps the URL-safe alphabet to 0..63, with '[' as the pad marker 65 and -1 for anything else,
   * such as '*' or line breaks, which fill skips.
   */
  private final int check(int ch)
  {
     if (ch >= 'A' && ch <= 'Z')
        return ch - 'A';
     else if (ch >= 'a' && ch <= 'z')
        return ch - 'a' + 26;
     else if (ch >= '0' && ch <= '9')
        return ch - '0' + 52;
     else if (ch == '-')
        return 62;
     else if (ch == '[')
        return 65;
     else if (ch == '_')
        return 63;
     else
        return -1;
  }

  private void fill() throws IOException, EOFException
  {
     int ready = 0;

     /* Read and decode exactly four significant characters, skipping
        characters outside the alphabet, or stop at EOF. */
     outloop:
     while (ready < 4)
     {
        int ch = in.read();
        if (ch == -1)
          { atEOF = true; break outloop; }
        ch = check(ch);
        if (ch < 0) continue;
        switch (ready++)
        {
        case 0:  c0 = (byte) ch;  break;
        case 1:  c1 = (byte) ch;  break;
        case 2:  c2 = (byte) ch;  break;
        case 3:  c3 = (byte) ch;  break;
        }
     }

     /* If no characters were read, return.  If not on a four-byte
        boundary, we have a problem, because we can't determine how
        many significant data bytes were really present in our input
        stream. */
     if (ready == 0) return;
     if (ready != 4) throw new EOFException("Invalid Base64Stream length");

     /* Handle the padding. */
     if (c2 == 65)  // pad
     {
        // A pad in the third place leaves one byte, stored in b2 so that outNext 2 serves only it;
        // a pad in the fourth place leaves two bytes, in b1 and b2.
        b2 = (byte) get1();
        outNext = 2;
        atEOF = true;
     }
     else if (c3 == 65)  // pad
     {
        b1 = (byte) get1();
        b2 = (byte) get2();
        outNext = 1;
        atEOF = true;
     }
     else
     {
        b0 = (byte) get1();
        b1 = (byte) get2();
        b2 = (byte) get3();
        outNext = 0;
     }
  }
}
