/*
 * Writer-like contract over an in-memory target of type E. Chars go in through write with an
 * offset and length, length reports the current size, and getTarget exposes the target itself.
 */
package com.lanritec.belvarex.exec.external.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;

public abstract interface StringMemoryWriter<E>
{
  static final String VERSION = ModuleVersion.register("$Id: StringMemoryWriter.java 39186 2012-11-12 22:29:46Z DevUserSeven $");
  
  public abstract void write(char[] aBuffer, int aOffset, int aLength)
    throws IOException;
  
  public abstract void flush()
    throws IOException;
  
  public abstract void close()
    throws IOException;
  
  public abstract int length();
  
  public abstract E getTarget();
}
