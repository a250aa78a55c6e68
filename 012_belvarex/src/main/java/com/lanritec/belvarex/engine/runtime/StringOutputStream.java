/*
 * Adapts a StreamBuilderTools to the servlet output stream API. Each single byte goes to the tools
 * object's write. The bulk writes inherited from OutputStream reach that object one byte at a time
 * through this same method.
 */
package com.lanritec.belvarex.engine.runtime;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class StringOutputStream extends ServletOutputStream {
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: StringOutputStream.java,v 1.2 2006/04/26 21:10:41 userB Exp $");

  private static final LogHelper oLog = new LogHelper(StringOutputStream.stringOutputStreamClass == null ?
      (StringOutputStream.stringOutputStreamClass = loadClass("com.lanritec.belvarex.engine.runtime.StringOutputStream")) : StringOutputStream.stringOutputStreamClass);

  private StreamBuilderTools mTools;

  public StringOutputStream(StreamBuilderTools aTools) {
    mTools = aTools;
  }

  /**
   * The int is passed on unchanged, and any IOException from the tools object reaches the caller.
   */
  public void write(int b) throws IOException {
    mTools.write(b);
  }

  static Class stringOutputStreamClass;

  static Class loadClass(String className)
  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
