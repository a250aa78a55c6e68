package com.lanritec.belvarex.priv.document.workbook;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class is an interface for all sorts of Sheets
 */
public interface PRSheet {
  /**
   * The copyright to express for this class.
   */
  public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Inc.";

  /**
   * Registers this file's version string with ModuleVersion when the interface is first loaded.
   */
  public static final String VERSION = ModuleVersion.register("$Id: PRSheet.java 0 2019-10-10 14:59:45Z - $");

  /**
   * Create a new row within the sheet and return the high level representation
   *
   * @param rowNum
   *            row number
   *
   * @return representation of the row
   */
  public PRRow createRow(int rowNum);

  /**
   * get the PRRow class
   *
   * @param rowNum
   *            row index
   *
   * @return {@link PRRow}
   */
  public PRRow getRow(int rowNum);

  /**
   * returns the logical row ( 0-based ) of the last row in the sheet.
   */
  public int getLastRowNum(String label);

  /**
   * Protect a sheet with a password (not encrypted, just sets the password flag to true) Hash of
   * the password will be generated automatically. Passing in null will remove password protection.
   * You still need to <code>lockXYZXYZ()</code> (the ones that will affect the sheet) to actually
   * enforce protection. By default, all lock options have a value of false. To enforce protection.
   *
   * @param password
   *            to set for protection. Pass <code>null</code> to remove protection
   *
   * @see #lockDeleteColumns(boolean)
   * @see #lockDeleteRows(boolean)
   * @see #lockFormatCells(boolean)
   * @see #lockFormatColumns(boolean)
   * @see #lockFormatRows(boolean)
   * @see #lockInsertColumns(boolean)
   * @see #lockInsertRows(boolean)
   * @see #lockSelectLockedCells(boolean)
   */
  public void protectSheet(String password);

  /**
   * delete columns.
   *
   * @param enabled
   *            flag
   */
  public void lockDeleteColumns(boolean enabled);

  /**
   * delete rows
   *
   * @param enabled
   *            flag
   */
  public void lockDeleteRows(boolean enabled);

  /**
   * format cells.
   *
   * @param enabled
   *            set to false to turn locking off
   */
  public void lockFormatCells(boolean enabled);

  /**
   * format columns
   *
   * @param enabled
   *            set to false to turn locking off
   */
  public void lockFormatColumns(boolean enabled);

  /**
   * Set lock format rows
   *
   * @param enabled
   *            set to false to turn locking off
   */
  public void lockFormatRows(boolean enabled);

  /**
   * Set lock insert columns
   *
   * @param enabled
   *            set to false to turn locking off
   */
  public void lockInsertColumns(boolean enabled);

  /**
   * Set lock rows
   *
   * @param enabled
   *            set to false to turn locking off
   */
  public void lockInsertRows(boolean enabled);

  /**
   * Prevent selection of cells that are locked
   *
   * @param enabled
   *            set to false to turn locking off
   */
  public void lockSelectLockedCells(boolean enabled);

  /**
   * Adds a merged region of cells (hence those cells form one). Skips validation. It is possible to
   * create overlapping merged regions or create merged regions that contradict existing merged
   * regions in the sheet. It is up to the caller to detect and avoid these
   *
   * @exception IllegalArgumentException
   *            if region contains fewer than 2 cells
   *
   * @param region
   *            (rowfrom/colfrom-rowto/colto) to merge
   */
  public int addMergedRegion(PRCellRangeAddress region);

  /**
   * Creates a DataValidation object for defining rules for data entry.
   *
   * @param dataValidation
   *            The data validation object containing validation data
   */
  public void addValidationData(PRDataValidation dataValidation);

  /**
   * Index runs from 0 to getNumMergedRegions() minus 1.
   */
  public PRCellRangeAddress getMergedRegion(int index);

  /**
   * Upper bound for indexes passed to getMergedRegion.
   */
  public int getNumMergedRegions();

  /**
   * Row height in points that rows use unless set through setHeightInPoints.
   */
  float getDefaultRowHeightInPoints();

  /**
   * Set the width (in units of 1/256th of a character width)
   * <p>
   * The maximum column width for an individual cell is 255 characters. This value represents the
   * number of characters that can be displayed in a cell that is formatted with the standard font
   * (first font in the workbook).
   * </p>
   * <p>
   * It specifies the column width that would render the same number of characters as a
   * "common width". The common width is calculated by using a different font from the standard font .
   * Unless you are using a very special font, the default will be close enough.
   * </p>
   *
   * @param columnIndex
   *            - the column to set (0-based)
   * @param width
   *            - the width in units of 1/256th of a character width
   * @throws IllegalStateException
   *             - if the column is a part of a group.
   */
  public void setColumnWidth(int columnIndex, int width);

  /**
   * Get a helper class for provide useful functions when interacting with columns.
   *
   * @return PRColumnHelper for this sheet
   */
  PRColumnHelper getColumnHelper();

  /**
   * Hides or shows a column by its zero-based index without removing its data.
   */
  void setColumnHidden(final int column, final boolean hidden);

}
