package com.lanritec.belvarex.priv.document.workbook;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class is an interface to a sheets data validation constraint
 *
 */
public interface PRDataValidationConstraint {
  /**
   * The copyright to express for this class.
   */
  public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Inc.";

  /**
   * The VERSION of this class expressed as a String.
   */
  public static final String VERSION = ModuleVersion.register("$Id: PRDataValidationConstraint.java 0 2019-10-10 14:59:45Z - $");
}
