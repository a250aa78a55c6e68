/*
 * Static argument checks for ID generation: validate normalizes organization, prefix and suffix,
 * while notNull rejects null arguments with an IllegalArgumentException that names them.
 */
package com.lanritec.belvarex.data.internal.access.idgenerator;

import com.lanritec.belvarex.priv.ModuleVersion;

public class IDGeneratorArgumentCheck
{
  private static final String VERSION = ModuleVersion.register("$Id$");
  public static final String NULL_MSG_PREFIX = "Argument cannot be null: ";
  private static final String INVALID_ARG_MSG_PREFIX = "Ouch! Argument is invalid: ";
  private static final String NOT_NULL_OR_EMPTY_SUFFIX = " must not be null or empty.";

  /**
   * Returns organization, prefix and suffix in that order, trimmed, with a null organization or
   * suffix turned into ""; (null, " INV ", null) gives {"", "INV", ""}, and a null or empty prefix
   * throws.
   */
  public static String[] validate(String pyOrganization, String prefix, String suffix)
  {
    if (pyOrganization == null) {
      pyOrganization = "";
    }
    if (suffix == null) {
      suffix = "";
    }

    if (isEmpty(prefix)) {
      throw new IllegalArgumentException("Ouch! Argument is invalid: " + "prefix" + " must not be null or empty.");
    }

    String[] validArgs = new String[3];
    validArgs[0] = pyOrganization.trim();
    validArgs[1] = prefix.trim();
    validArgs[2] = suffix.trim();
    return validArgs;
  }

  private static boolean isEmpty(String s) {
    return (s == null) || (s.isEmpty());
  }

  public static void notNull(Object val, String name) {
    if (val == null)
      throw new IllegalArgumentException("Argument cannot be null: " + name);
  }

  /**
   * Checks in order, so when both values are null the message names name1.
   */
  public static void notNull(Object val1, String name1, Object val2, String name2)
  {
    notNull(val1, name1);
    notNull(val2, name2);
  }
}
