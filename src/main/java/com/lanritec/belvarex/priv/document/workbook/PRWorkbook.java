/*
 * Spreadsheet form of PRDocument: a workbook is written and closed through that interface, while
 * sheets, cell styles, data formats and document properties come from the methods here, using
 * Apache POI types for formats and metadata.
 */
package com.lanritec.belvarex.priv.document.workbook;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.document.PRDocument;

import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.ss.usermodel.DataFormat;

/**
 * Workbook
 * 
 * The Interface for the main document representation
 */
public interface PRWorkbook extends PRDocument {
  /**
   * The copyright to express for this class.
   */
  public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Inc.";

  public static final String VERSION = ModuleVersion.register("$Id: PRWorkbook.java 0 2019-10-10 14:59:45Z - $");

  public PRSheet createSheet(String num);

  public PRCellStyle createCellStyle();

  /**
   * String-keyed sheet lookup; the int overload below selects a sheet by number instead.
   */
  public PRSheet getSheet(String num);

  public PRSheet getSheet(int sheetnumber);

  public DataFormat createDataFormat();

  /**
   * Both this and getMetaProperty return Apache POI's POIXMLProperties, the document property set.
   */
  public POIXMLProperties createMetaProperty();

  public POIXMLProperties getMetaProperty();

}
