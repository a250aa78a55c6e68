/*
 * Decodes characters in a Base64 variant whose two extra symbols are '-' and '_' and whose padding
 * mark is '(' (also '[' when legacy padding is on). Each read hands out one byte from a three-byte
 * decoded buffer. When that buffer is empty, fill pulls characters from the wrapped stream,
 * skipping any it does not recognise, until it has four symbols, then decodes them. A padded group
 * sets atEOF, so nothing after it is ever read.
 */
package com.lanritec.belvarex.exec.internal.util.authorization;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.EOFException;
import java.io.InputStream;

class Base64AltInputStream
  extends InputStream
{
  private static final String VERSION = ModuleVersion.register("$Id: Base64AltUtilImpl.java 0 2019-10-10 14:59:03Z - $");

  InputStream in = null;

  byte aDecoded0 = 0;

  byte aDecoded1 = 0;

  byte aDecoded2 = 0;

  byte aEncoded0 = 0;

  byte aEncoded1 = 0;

  byte aEncoded2 = 0;

  byte aEncoded3 = 0;

  /**
   * Index of the next byte to return from aDecoded0..2: 3 means the buffer is empty, and a short
   * final group starts it at 1 or 2 so that only the tail slots are returned.
   */
  int outNext = 3;

  boolean atEOF = false;


  boolean supportLegacyPaddingChar;


  public
    Base64AltInputStream(InputStream aIn, boolean supportLegacyPaddingChar)
  {
    in = aIn;
    outNext = 3;
    atEOF = false;
    this.supportLegacyPaddingChar = supportLegacyPaddingChar;
  }


  @Override
  public
    int read()
    throws java.io.IOException
  {
    int retval = 0;
    if (outNext < 3)
    {
        switch (outNext++)
        {
          case 0: retval = aDecoded0; break;
          case 1: retval = aDecoded1; break;
          case 2: retval = aDecoded2; break;
          default: break;
        }
        // Masking gives 0..255, so a decoded byte whose signed value is -1 is never taken for end
        // of stream.
        return retval&0xff;
    }
    else if (atEOF)
    {
        return -1;
    }
    else
    {
        fill();
        // The recursion goes at most one level deep, because fill either loads a group, sets atEOF
        // after finding no further symbols, or throws.
        return read();
    }
  }

  private final
    int get1()
  {
    // Example: symbols T, W, F, u have values 19, 22, 5, 46; get1 gives 19<<2 | 1 = 77, get2 gives
    // 6<<4 | 1 = 97, and get3 gives 1<<6 | 46 = 110.
    return ((this.aEncoded0&0x3F)<<2) | ((this.aEncoded1&0x30)>>>4);
  }

  private final
    int get2()
  {
    return ((this.aEncoded1&0xF)<<4) | ((this.aEncoded2&0x3C)>>>2);
  }

  private final
    int get3()
  {
    return ((this.aEncoded2&0x3)<<6) | (this.aEncoded3&0x3F);
  }

  private final
    int check(int ch)
  {
    if ((ch>='A')&&(ch<='Z'))
    {
        return ch-'A';
    }
    else if ((ch>='a')&&(ch<='z'))
    {
        return 26+ch-'a';
    }
    else if ((ch>='0')&&(ch<='9'))
    {
        return 52+ch-'0';
    }
    else if (ch == '(' || (supportLegacyPaddingChar && ch == '['))
    {
        // padding marker, outside the 0..63 range of decoded values
        return 'A';
    }
    else
    {
        switch (ch)
        {
          case '-': return 62;
          case '_': return 63;
          default:
            // this will ignore whitespace and any other unknown characters
            return -1;
        }
    }
  }

  private void
    fill()
    throws java.io.IOException,
           java.io.EOFException
  {
    int ready = 0;
    int ch;
    while (ready<4)
    {
        ch = in.read();
        if (ch == -1)
        {
            atEOF = true;
            break;
        }
        else if ((ch=check(ch))>=0)
        {
            switch (ready++)
            {
              case 0: aEncoded0 = (byte) ch; break;
              case 1: aEncoded1 = (byte) ch; break;
              case 2: aEncoded2 = (byte) ch; break;
              case 3: aEncoded3 = (byte) ch; break;
              default: break;
            }
        }
    }

    switch (ready)
    {
      case 0:

        break;
      case 4:
        // Padding in the third slot means only one byte is encoded; it goes into aDecoded2 so that
        // outNext 2 returns just that byte. For example, T, Q, (, ( decodes to 77.
        if (aEncoded2 == 'A')
        {
            aDecoded2 = (byte) this.get1();
            outNext = 2;
            atEOF = true;
        }
        else if (aEncoded3 == 'A')
        {
            aDecoded1 = (byte) this.get1();
            aDecoded2 = (byte) this.get2();
            outNext = 1;
            atEOF = true;
        }
        else
        {
            aDecoded0 = (byte) this.get1();
            aDecoded1 = (byte) this.get2();
            aDecoded2 = (byte) this.get3();
            outNext = 0;
        }
        break;
      default:
        // One to three symbols before end of input cannot form a group; decode(byte[]) turns this
        // exception into a null result.
        throw new EOFException("Invalid Base64Stream length");
    }
  }

}
