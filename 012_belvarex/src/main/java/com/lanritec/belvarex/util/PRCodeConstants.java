/*
 * Supplies fixed text that is placed into generated Java source: a license header written as a
 * complete block comment, and an import block that lets generated code use the engine's public and
 * private packages by simple name. Both are built once, when the class is initialized, by chaining
 * appends onto new StringBuffers. The version string is also registered with ModuleVersion at that
 * point.
 */
package com.lanritec.belvarex.util;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Has only static fields and no methods, so callers read the shared buffers directly.
 */
public class PRCodeConstants
{
  // Copyright information.  Insert this where needed.
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  //
  // Version information.  Insert this where needed.
  public static final String VERSION = ModuleVersion.register( "$Id: PRCodeConstants.java,v 1.7 2006/04/26 21:10:16 devuser Exp $");

  public static final StringBuffer sCopyright =
    new StringBuffer().append("/*\n")
    .append(" * Copyright (c) 2005 Pegasystems Inc.\n")
    .append(" * All rights reserved.\n")
    .append(" *\n")
    .append(" * This software is governed by a License Agreement that restricts its\n")
    .append(" * use.  The software contains valuable trade secrets and proprietary\n")
    .append(" * information of Pegasystems Inc and is protected by federal copyright\n")
    .append(" * law.  It may not be copied, modified, translated or distributed in any\n")
    .append(" * form or medium, disclosed to third parties or used in any manner not\n")
    .append(" * expressly provided for in said License Agreement except with written\n")
    .append(" * authorization from Pegasystems Inc.\n")
    .append("*/\n");
  /**
   * Import block placed in generated sources; the explicit Dictionary import comes before the
   * wildcards so the name refers to the belvarex type rather than java.util.Dictionary.
   */
  public static final StringBuffer sPRImports = 
    new StringBuffer()
    .append("import com.lanritec.belvarex.pub.*;\n")
    .append("import com.lanritec.belvarex.pub.clipboard.*;\n")
    .append("import com.lanritec.belvarex.pub.context.*;\n")
    .append("import com.lanritec.belvarex.pub.database.*;\n")
    .append("import com.lanritec.belvarex.pub.dictionary.Dictionary; // Explicitly distinguish from java.util.Dictionary\n")
    .append("import com.lanritec.belvarex.pub.dictionary.*;\n")
    .append("import com.lanritec.belvarex.pub.infengine.*;\n")
    .append("import com.lanritec.belvarex.pub.pal.*;\n")
    .append("import com.lanritec.belvarex.pub.runtime.*;\n")
    .append("import com.lanritec.belvarex.pub.util.*;\n")
    .append("import com.lanritec.belvarex.priv.*;\n")
    .append("import Pega.*;\n")
    .append("\n")
  ;
  
}
