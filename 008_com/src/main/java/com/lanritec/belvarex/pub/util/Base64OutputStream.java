/*
 * Base64 encoding stream for callers that keep ownership of the target stream: both flush and
 * close only call the inherited writeEncodingTerminator.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.OutputStream;

class Base64OutputStream extends Base64EncodingOutputStream
{
  private static final String VERSION = ModuleVersion.register("$Id: Base64Util.java 203397 2016-07-13 21:24:15Z RileyStone $");

  /**
   * Without the flag, the line-break choice is left to the superclass default.
   */
  public Base64OutputStream(OutputStream aOut)
  {
    super(aOut);
  }

  public Base64OutputStream(OutputStream aOut, boolean aIncludeLineBreaks)
  {
    super(aOut, aIncludeLineBreaks);
  }

  public void flush()
    throws IOException
  {
    writeEncodingTerminator();
  }

  public void close() throws IOException
  {
    // Writes the final group but leaves the underlying stream open for its owner.
    flush();
  }
}
