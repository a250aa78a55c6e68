/*
 * Character writer contract for UTF-8 output: single chars passed as ints, whole or partial char
 * arrays and strings, plus flush and close, each of which can throw IOException. The offset and
 * length overloads write only that slice of the argument.
 */
package com.lanritec.belvarex.exec.external.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;

public abstract interface UTF8OutputStreamWriter
{
  static final String VERSION = ModuleVersion.register("$Id: UTF8OutputStreamWriter.java 28680 2012-06-04 11:39:03Z DevUserTwo $");
  
  public abstract void write(int aChar)
    throws IOException;
  
  public abstract void write(char[] aBuffer)
    throws IOException;
  
  public abstract void write(String aString)
    throws IOException;
  
  public abstract void write(String aString, int aOffset, int aLength)
    throws IOException;
  
  public abstract void write(char[] aBuffer, int aOffset, int aLength)
    throws IOException;
  
  public abstract void flush()
    throws IOException;
  
  public abstract void close()
    throws IOException;
}
