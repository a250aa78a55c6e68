package com.lanritec.belvarex.priv.document.workbook;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.apache.poi.ss.usermodel.CellType;

/**
 * This class is an interface for all sorts of Cells
 */
public interface PRCell {
  /**
   * The copyright to express for this class.
   */
  public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Inc.";

  /**
   * Registers this file's version string with ModuleVersion when the interface is first loaded.
   */
  public static final String VERSION = ModuleVersion.register("$Id: PRCell.java 0 2019-10-10 14:59:45Z - $");

  /**
   * Set a string value for the cell.
   *
   * @param val
   *            the value to set the cell to. For a plain number just pass in a string of the
   *            numeric representation of that number.
   */
  public void setValue(String val);

  /**
   * Get the value of the cell as a string
   */
  public String getValue();

  /**
   * Set the style for the cell. The style should be an CellStyle you created and set up.
   *
   * @param style
   *            the style to set the cell to
   */
  public void setCellStyle(PRCellStyle style);

  /**
   * Returns the style of the cell.
   *
   * @return cell style
   */
  public PRCellStyle getCellStyle();

  /**
   * Set the type of cell
   * <p>
   * You can use {@link #setValue(String)}, {@link #setValue(double)}, etc. to set the value
   * of the cell later.
   * </p>
   *
   * @param celltype
   *            CellType
   */
  public void setCellType(CellType celltype);

  /**
   * Set a numeric value for the cell.
   *
   * @param val
   *            the numberic value to set this cell to.
   */
  public void setValue(double val);

  /**
   * Returns the cell's type (numeric, formula, string, ...)
   *
   * @return cell type
   */
  public CellType getCellType();

  /**
   * Add a comment to this cell
   *
   * @param comment
   *            The comment to add
   */
  public void addComment(String comment);

}
