/*
 * Reference kinds as plain constants with no attached text, so resolving a name relies on the
 * built-in valueOf, which needs the exact constant name.
 */
package com.lanritec.belvarex.priv.database.sqlgen.constants;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum ReferenceType
{
  STANDARD,
  KLASS,
  ASSOCIATION,
  INDEX,
  LINK,
  PROPERTY,
  STREAM,
  FUNCTION,
  PARAMETER,
  LITERAL,
  SUBREPORT,
  SUBREPORT_DIRECT,
  NONE;

  /** The copyright. */
  public static final String COPYRIGHT = "Copyright (c) 2013 Example Corp.";

  /** The version */
  public static final String VERSION = ModuleVersion.register("$Id: ReferenceType.java 0 2019-10-10 14:59:42Z - $");

}
