package com.lanritec.belvarex.priv.sysmgmt;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Keeps the data being sent into DDL for changed columns, tying each value directly to its
 * column name rather than passing in a separate list of values.
 */
public class ColumnChange {

  public static final String COPYRIGHT = "Copyright (c) 2016  Northwind Software";
  public static final String VERSION =
      ModuleVersion.register("$Id: ColumnChange.java 0 2019-10-10 14:59:51Z - $");

  private final static LogHelper oLog = new LogHelper(ColumnChange.class);

  private final String propertyName;
  private final Integer columnSizeOverride;

  /**
   * Both values are stored as given with no checks, so a null property name or a null override
   * reaches the DDL generator unchanged.
   */
  public ColumnChange(String propertyName, Integer columnSizeOverride) {
    this.propertyName = propertyName;
    this.columnSizeOverride = columnSizeOverride;
  }

  /**
   * For getting the property name
   * @return propertyName
   */
  public String getPropertyName() {  return propertyName; }

  /**
   * For getting the column size override
   * @return columnSizeOverride
   */
  public Integer getColumnSizeOverride() { return columnSizeOverride; }
}
