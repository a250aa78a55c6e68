package com.lanritec.belvarex.exec.external.util;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * StringMemoryWriter fixed to a StringBuilder target; it declares no methods of its own.
 */
public abstract interface StringBuilderWriter
  extends StringMemoryWriter<StringBuilder>
{
  static final String VERSION = ModuleVersion.register("$Id: StringBuilderWriter.java 39186 2012-11-12 22:29:46Z DevUserSeven $");
}
