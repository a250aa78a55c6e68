package com.lanritec.belvarex.exec.external.util;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * StringMemoryWriter fixed to a StringBuffer target; it declares no methods of its own.
 */
public abstract interface StringBufferWriter
  extends StringMemoryWriter<StringBuffer>
{
  static final String VERSION = ModuleVersion.register("$Id: StringBufferWriter.java 39190 2012-11-12 23:05:12Z DevUserSeven $");
}
