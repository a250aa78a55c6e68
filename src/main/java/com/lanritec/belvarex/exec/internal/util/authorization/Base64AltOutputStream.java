/*
 * Encodes bytes written to it into the Base64 variant that Base64AltInputStream reads, emitting
 * four symbols from Base64AltUtil.encodingChars for every three input bytes. Leftover bytes wait
 * in aPending0..2 until flush writes them as a padded group. flush does not flush the wrapped
 * stream, so callers must flush it themselves afterwards.
 */
package com.lanritec.belvarex.exec.internal.util.authorization;

import com.lanritec.belvarex.exec.external.util.Base64AltUtil;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.OutputStream;

class Base64AltOutputStream
  extends OutputStream
{
  private static final String VERSION = ModuleVersion.register("$Id: Base64AltUtilImpl.java 0 2019-10-10 14:59:03Z - $");

  OutputStream out = null;

  byte   aPending0 = 0;

  byte   aPending1 = 0;

  byte   aPending2 = 0;

  /**
   * Number of bytes waiting in the pending slots, from 0 to 2 between calls.
   */
  int aInCount = 0;

  public
    Base64AltOutputStream(OutputStream aOut)
  {
    out = aOut;
    aInCount = 0;
  }


  @Override
  public
    void write(int b)
    throws java.io.IOException
  {
    switch (aInCount++)
    {
      case 0: aPending0 = (byte) b; break;
      case 1: aPending1 = (byte) b; break;
      case 2: aPending2 = (byte) b;
              this.process();
              aInCount = 0;
              // Zeroing the slots matters because get2 and get3 also read the following slot when
              // flush has only one or two real bytes.
              aPending0 = 0;
              aPending1 = 0;
              aPending2 = 0;
              break;
    }
  }


  @Override
  public
    void flush()
    throws java.io.IOException
  {
      switch (aInCount)
      {
        case 0:

          break;

        case 1:
          out.write(Base64AltUtil.encodingChars[get1()]);
          out.write(Base64AltUtil.encodingChars[get2()]);
          // A single leftover byte yields two symbols plus two padding marks; for example, byte 77
          // gives indices 19 and 16, then '(('.
          out.write('(');
          out.write('(');
          break;

        case 2:
          out.write(Base64AltUtil.encodingChars[get1()]);
          out.write(Base64AltUtil.encodingChars[get2()]);
          out.write(Base64AltUtil.encodingChars[get3()]);
          out.write('(');
      }
  }

  private final
    int get1()
  {
    // Example: bytes 77, 97, 110 split into indices 19, 22, 5 and 46 across get1 to get4.
    return (this.aPending0&0xFC)>>2;
  }

  private final
    int get2()
  {
    return ((this.aPending0&0x3)<<4) | ((this.aPending1&0xF0)>>>4);
  }

  private final
    int get3()
  {
    return ((this.aPending1&0xF)<<2) | ((this.aPending2&0xC0)>>>6);
  }

  private final
    int get4()
  {
    return (this.aPending2&0x3F);
  }

  private void
    process()
    throws java.io.IOException
  {
    int i1 = get1();
    int i2 = get2();
    int i3 = get3();
    int i4 = get4();
    out.write(Base64AltUtil.encodingChars[i1]);
    out.write(Base64AltUtil.encodingChars[i2]);
    out.write(Base64AltUtil.encodingChars[i3]);
    out.write(Base64AltUtil.encodingChars[i4]);
  }

}
