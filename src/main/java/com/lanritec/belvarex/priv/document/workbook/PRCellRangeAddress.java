package com.lanritec.belvarex.priv.document.workbook;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class is an interface for all sorts of cell range addresses
 */
public interface PRCellRangeAddress {
  /**
   * The copyright to express for this class.
   */
  public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Inc.";

  /**
   * All four indices are zero-based and inclusive, so first row 0 and last row 2 covers three
   * rows.
   */
  public static final String VERSION = ModuleVersion.register("$Id: PRCellRangeAddress.java 0 2019-10-10 14:59:45Z - $");

  /**
   * The index of the first zero-based column
   */
  int getFirstColumn();

  /**
   * The index of the last zero-based column
   */
  int getLastColumn();

  /**
   * The index of the first zero-based row
   */
  int getFirstRow();

  /**
   * The index of the last zero-based row
   */
  int getLastRow();
}
