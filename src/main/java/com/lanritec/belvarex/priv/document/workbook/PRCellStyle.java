package com.lanritec.belvarex.priv.document.workbook;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;

/**
 * This class is an interface for all sorts of CellStyles
 */
public interface PRCellStyle {
  /**
   * The copyright to express for this class.
   */
  public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Inc.";

  /**
   * Registers this file's version string with ModuleVersion when the interface is first loaded.
   */
  public static final String VERSION = ModuleVersion.register("$Id: PRCellStyle.java 0 2019-10-10 14:59:45Z - $");

  /**
   * get the cell's locked status
   *
   * @return the cell's locked status
   */
  public boolean getLocked();

  /**
   * set the cell's locked status
   *
   * @param locked
   *            locked status of cell
   */
  public void setLocked(boolean locked);

  /**
   * get whether this cell is hidden
   *
   * @return this cell's hidden status
   */
  public boolean isHidden();

  /**
   * Set whether the cell is being hiddent in the file
   *
   * @param hidden
   *            Set whether the cell will be hidden
   */
  public void setHidden(boolean hidden);

  /**
   * Returns the horizontal alignment currently set on this style.
   */
  public HorizontalAlignment getAlignment();

  /**
   * Set the type of horizontal alignment for the cell
   *
   * @param align
   *            horizontal alignment for the cell
   */
  public void setAlignment(HorizontalAlignment align);

  /**
   * Returns the data-format index; set it only to a valid format, such as one obtained from the
   * workbook's createDataFormat().
   */
  public short getDataFormat();

  /**
   * Set the data format (must be a valid format).
   *
   * @param fmt
   *            a data format
   */
  public void setDataFormat(short fmt);

  /**
   * set the foreground fill color
   *
   * @param fg
   *            the color for foreground color.
   */
  public void setFillForegroundColor(PRColor fg);

  /**
   * set the fill pattern for the cell
   *
   *
   */
  public void setFillPattern();

  /**
   *
   * Get whether or not wrap text option is enabled.
   */
  public boolean isWrapText();

  /**
   * Turn on or off the wrap text option for the cell style. If this value is on, then the cell text
   * is wrapped to display a cell's full content.
   *
   * @param wrapped
   *            for wrapped data
   */
  public void setWrapText(boolean wrapped);

  /**
   * Copies every attribute from the given style onto this one, overwriting any settings made
   * before.
   */
  public void cloneStyleFrom(PRCellStyle style);

  /**
   * Returns the border style used on the bottom edge of the cell.
   */
  public BorderStyle getBorderBottom();

  /**
   * Set the type of border to use for the bottom border of the cell
   *
   * @param border
   *            BorderBottom
   */
  public void setBorderBottom(BorderStyle border);

  /**
   * Returns the border style used on the right edge of the cell.
   */
  public BorderStyle getBorderRight();

  /**
   * Set the type of border to use for the right border of the cell
   *
   * @param border
   *            BorderRight
   */
  public void setBorderRight(BorderStyle border);

}
