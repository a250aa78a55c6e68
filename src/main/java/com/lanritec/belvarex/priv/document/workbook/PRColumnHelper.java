package com.lanritec.belvarex.priv.document.workbook;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Column-level operations for a sheet, obtained from PRSheet.getColumnHelper().
 */
public interface PRColumnHelper {
  /**
   * The copyright to express for this class.
   */
  public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Inc.";

  /**
   * The VERSION of this class expressed as a String.
   */
  public static final String VERSION = ModuleVersion.register("$Id: PRColumnHelper.java 0 2019-10-10 14:59:45Z - $");

  /**
   * Sets the default column style for a given column.
   *
   * @param column
   *            the column index
   * @param style
   *            the style to set
   */
  void setColDefaultStyle(final long column, final PRCellStyle style);
}
