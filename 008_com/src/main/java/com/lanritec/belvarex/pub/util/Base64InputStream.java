/*
 * Decodes Base64 text read from a wrapped stream. fill gathers four alphabet symbols, skipping any
 * other characters, and unpacks them into up to three bytes in b0–b2. read returns those bytes
 * through the outNext cursor and calls fill again once the cursor reaches 3. A '=' symbol ends the
 * group early and sets atEOF.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

class Base64InputStream extends InputStream
{
  private static final String VERSION = ModuleVersion.register("$Id: Base64Util.java 203397 2016-07-13 21:24:15Z RileyStone $");
  InputStream in = null;
  byte b0 = 0;
  byte b1 = 0;
  byte b2 = 0;
  byte c0 = 0;
  byte c1 = 0;
  byte c2 = 0;
  byte c3 = 0;
  /**
   * Next byte of b0–b2 to return. 3 means the group is spent; fill sets it to 0, 1 or 2 so that
   * only the valid tail of b0–b2 is returned.
   */
  int outNext = 3;

  boolean atEOF = false;

  public Base64InputStream(InputStream aIn)
  {
    this.in = aIn;
    this.outNext = 3;
    this.atEOF = false;
  }

  public int available()
    throws IOException
  {
    // Estimate only: four symbols make three bytes, so 8 waiting characters report 6.
    return 3 * this.in.available() / 4;
  }

  public int read()
    throws IOException
  {
    int retval = 0;
    if (this.outNext < 3)
    {
      switch ((this.outNext++))
      {
      case 0:
        retval = this.b0;
        break;
      case 1:
        retval = this.b1;
        break;
      case 2:
        retval = this.b2;
      }
      // Masks the sign so that bytes above 127 come back as 128–255 and never as -1.
      return retval & 0xFF;
    }if (this.atEOF)
    {
      return -1;
    }

    fill();
    // Returns -1 if fill found no symbols, because outNext then stays 3 and atEOF is set.
    int ch = read();
    // Clears the end flag set by padding while the wrapped stream still has data, so that a
    // following group can still be read.
    if ((this.atEOF) && (available() > 0))
    {
      this.atEOF = false;
    }
    return ch;
  }

  private final int get1()
  {
    return ((this.c0 & 0x3F) << 2 | (this.c1 & 0x30) >>> 4);
  }

  private final int get2()
  {
    return ((this.c1 & 0xF) << 4 | (this.c2 & 0x3C) >>> 2);
  }

  private final int get3()
  {
    return ((this.c2 & 0x3) << 6 | this.c3 & 0x3F);
  }

  // Maps a Base64 character to its 6-bit value; '=' padding yields the marker 65, other characters -1.
  private final int check(int ch)
  {
    if ((ch >= 65) && (ch <= 90))
      return ch - 65;
    if ((ch >= 97) && (ch <= 122))
      return ch - 97 + 26;
    if ((ch >= 48) && (ch <= 57))
      return ch - 48 + 52;
    switch (ch)
    {
    case 43:
      return 62;
    case 47:
      return 63;
    case 61:
      return 65;
    }
    return -1;
  }

  private void fill()
    throws IOException, EOFException
  {
    int ready = 0;
    while (ready < 4)
    {
      int ch = this.in.read();
      if (ch == -1)
      {
        this.atEOF = true;
        break;
      }
      ch = check(ch);
      if (ch < 0)
      {
        continue;
      }
      switch ((ready++))
      {
      case 0:
        this.c0 = (byte)ch;
        break;
      case 1:
        this.c1 = (byte)ch;
        break;
      case 2:
        this.c2 = (byte)ch;
        break;
      case 3:
        this.c3 = (byte)ch;
      }
    }

    if (ready == 0)
      return;
    if (ready != 4)
    {
      // One to three leftover symbols form an incomplete group.
      throw new EOFException("Invalid Base64Stream length");
    }
    // Example "TWE=": the symbols are 19, 22, 4 and a pad. get1 = 19<<2 | 1 = 77 and get2 = 6<<4 |
    // 1 = 97, so b1 and b2 hold 'M' and 'a'.
    if (this.c2 == 65)
    {
      this.b2 = (byte)get1();
      this.outNext = 2;
      this.atEOF = true;
    }
    else if (this.c3 == 65)
    {
      this.b1 = (byte)get1();
      this.b2 = (byte)get2();
      this.outNext = 1;
      this.atEOF = true;
    }
    else
    {
      this.b0 = (byte)get1();
      this.b1 = (byte)get2();
      this.b2 = (byte)get3();
      this.outNext = 0;
    }
  }
}
