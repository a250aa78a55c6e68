package com.lanritec.belvarex.priv.document.workbook;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class is an interface for all sorts of Rows
 */
public interface PRRow {
  /**
   * The copyright to express for this class.
   */
  public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Inc.";

  /**
   * Registers this file's version string with ModuleVersion when the interface is first loaded.
   */
  public static final String VERSION = ModuleVersion.register("$Id: PRRow.java 0 2019-10-10 14:59:45Z - $");

  /**
   *
   * @param index
   *            index
   *
   * @return create cell
   */
  public PRCell createCell(int index);

  /**
   * Returns the cell at the given (0 based) index.
   *
   * @param val
   *            the zero based column index
   *
   * @return the cell or null if undefined
   */
  public PRCell getCell(int val);

  /**
   * Used to set row height
   *
   * @param height
   *            rowheight
   */
  public void setHeightInPoints(float height);

  /**
   * Returns how many cells do we have in this row?
   *
   * @return short representation of the last cell plus one (in other words, 1 based)
   */
  public short getLastCellNum(String label);

  /**
   * Sets the row style for the row.
   *
   * @param rowStyle
   *            the {@link PRCellStyle} for the row.
   */

  public void setRowStyle(PRCellStyle rowStyle);

  /**
   * Sets whether the row has zero height.
   */
  void setZeroHeight(boolean zHeight);

}
