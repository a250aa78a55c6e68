/*
 * Wraps one report column for spreadsheet export, holding its localized header, sort order, data
 * type and cell style. The constructor reads these from the column's page, and DataType maps the
 * column type to the Apache POI cell type. Values are read from each result page by property
 * reference. When a security policy engine marks the property as encrypted, its display value
 * replaces the raw one. getReturnObject trims the value and, for numeric fields, turns it into a
 * Double. compareTo orders fields by sort order so that callers can sort columns.
 */
package com.lanritec.belvarex.priv.desktop.reporting.export.excel;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.export.ReportUIUtils;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.security.PropertySecurityInfo;
import com.lanritec.belvarex.pub.util.StringUtils;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;

/**
 * A simple wrapper class containing the necessary components of a run-time field object
 */
public class ReportUIField implements Comparable<ReportUIField> {

  private PegaStreamAPI pega;
  public static final String VERSION = ModuleVersion.register("$Id: ReportUIField.java 0 2019-10-10 14:59:45Z - $");  //$NON-NLS-1$
  private final String columnHeader;
  private final int sortOrder;
  final protected String propertyReference;
  final protected CellStyle cellStyle;
  /**
   * Set in the constructor; its cellType is what getCellType reports, so changing it changes how
   * cells are typed.
   */
  protected DataType dataType;

  /**
   * Date, time and datetime all map to a numeric cell type because spreadsheet dates are stored as
   * numbers; only STRING yields a text cell.
   */
  public enum DataType {
  	NUMERIC(CellType.NUMERIC),
  	DATE(CellType.NUMERIC),
  	TIME(CellType.NUMERIC),
  	DATETIME(CellType.NUMERIC),
  	STRING(CellType.STRING);
  	
    public final CellType cellType;
    
    private DataType(CellType cellType) {
      this.cellType = cellType;
    }
  }

  /**
   * The header is the localized caption for the column's field label. A column summarized by count
   * is always NUMERIC whatever its declared type, so a text column counted per group still exports
   * numbers.
   */
  public ReportUIField(PegaStreamAPI pega, ClipboardPage column, CellStyle cellStyle, String propertyReference) {
    this.pega = pega;
  	this.cellStyle = cellStyle;
    columnHeader = pega.getLocalizedTextForString(".pyCaption", column.getString(".pyFieldLabel"));
    this.propertyReference = propertyReference;
    this.sortOrder = column.getInteger(".pySortOrder");
    
    if (ReportUIUtils.isColumnSummarizedByCount(column)) {
      this.dataType = DataType.NUMERIC;
    } else {
      this.dataType = getDataTypeFromString(column.getString(".pyDataType"));
    }
  }

  private DataType getDataTypeFromString(String dataType) {
    // Matching is case-insensitive, so "Decimal" and "decimal" both give NUMERIC; any unlisted
    // type, such as "text", falls back to STRING.
    switch (dataType.toLowerCase()) {
    case "integer": //$NON-NLS-1$
    case "decimal": //$NON-NLS-1$
    case "double": //$NON-NLS-1$
      return DataType.NUMERIC;
    case "date": //$NON-NLS-1$
      return DataType.DATE;
    case "timeofday": //$NON-NLS-1$
      return DataType.TIME;
    case "datetime": //$NON-NLS-1$
      return DataType.DATETIME;
    default:
      return DataType.STRING;
    }
  }
  
  protected PegaStreamAPI getPega(){
  	return pega;
  }

  public String getColumnHeader() {
    return columnHeader;
  }
  
  public CellType getCellType() {
    return dataType.cellType;
  }

  public DataType getDataType() {
    return dataType;
  }
  
  public int getSortOrder() {
  	return sortOrder;
  }
  
  public int compareTo(ReportUIField that) {
  	// Ascending by sort order: a field with order 1 against one with order 3 gives -2, so the
  	// first sorts ahead.
  	return this.getSortOrder() - that.getSortOrder();
  }
  
  /**
   * Same lookup as getUnformattedValue, but the result passes through getReturnObject, so numeric
   * fields come back as Double.
   */
  public Object getFormattedValue(ClipboardPage resultPage) {
  	String value = resultPage.getString(propertyReference);
    if(pega.getAuthorizationHandle().getABACSecurityPolicyEngine() != null) {
      PropertySecurityInfo propertySecurityInfo = pega.getAuthorizationHandle().getABACSecurityPolicyEngine()
          .getPropertyInfoForDisplay(null, resultPage.getProperty(propertyReference), pega);
      if(propertySecurityInfo.getPropType().equals(PropertySecurityInfo.PropertyType.ENCRYPTED)) {
        value = propertySecurityInfo.getPropValue();
      }
    }
    return getReturnObject(value);
  }

  public String getUnformattedValue(ClipboardPage resultPage) {
  	String value = resultPage.getString(propertyReference);
    if(pega.getAuthorizationHandle().getABACSecurityPolicyEngine() != null) {
      PropertySecurityInfo propertySecurityInfo = pega.getAuthorizationHandle().getABACSecurityPolicyEngine()
          .getPropertyInfoForDisplay(null, resultPage.getProperty(propertyReference), pega);
      if(propertySecurityInfo.getPropType().equals(PropertySecurityInfo.PropertyType.ENCRYPTED)) {
        value = propertySecurityInfo.getPropValue();
      }
    }
    return value;
  }

  /**
   * Encoded values have HTML stripped and are then restored by restoreFilteredString with the
   * "{rcsf}" prefix; after that they convert like any plain value.
   */
  protected Object getReturnObject(String value, boolean isValueEncoded) {
  	if (isValueEncoded) {
      value = ReportUIUtils.stripHtmlFromValue(value);
      value = StringUtils.restoreFilteredString("{rcsf}" + value);
  	}
    return getReturnObject(value);
  }

  /**
   * A null value becomes "", and blank or whitespace-only input comes back as "". For NUMERIC
   * fields " 12.5 " becomes Double 12.5, while "n/a" fails to parse and stays the trimmed string.
   */
  protected Object getReturnObject(String value) {
    if (value == null) {
      return "";
    }
    value = value.trim();
    if (value.isEmpty()) {
      return value;
    }
    Object returnObj = value;
    if (dataType == DataType.NUMERIC) {
      try {
        returnObj = Double.valueOf(value);
      }
      catch (NumberFormatException e) {
      }
    }
    return returnObj;
  }

  /**
   * @return propertyReference
   */
  public String getPropertyReference() {
    return propertyReference;
  }

  /**
   * @return cellStyle
   */
  public CellStyle getCellStyle() {
    return cellStyle;
  }

}
