/*
 * Holds one shared reader that reports end of input on every read call and ignores close. Any
 * number of requests can use it with no state carried between them.
 */
package com.lanritec.belvarex.generation.internal.stream.runtime.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.BufferedReader;
import java.io.StringReader;

/**
 * The request body reader of a non-interactive stream request, which has no request body: the
 * reader is at its end from the start, and as one reader serves every request, closing it
 * leaves it open.
 */
final class StreamInputReader
{
  static final String VERSION = ModuleVersion.register("$Id: StreamInputReader.java $");

  /**
   * Every read returns -1 and readLine returns null without touching the wrapped empty
   * StringReader. Because close does nothing, the instance stays usable after any caller closes
   * it.
   */
  static final BufferedReader NULL_READER = new BufferedReader(new StringReader(""))
  {
    @Override
    public int read(char[] aBuf, int aOff, int aLen)
    {
      return -1;
    }

    @Override
    public int read()
    {
      return -1;
    }

    @Override
    public String readLine()
    {
      return null;
    }

    @Override
    public void close()
    {
    }
  };

  private StreamInputReader()
  {
  }
}
