/*
 * A mapping field of type DATETIME with fluent setters for storing, indexing and the accepted date
 * formats. Each setter returns this, so calls can be chained.
 */
package com.lanritec.belvarex.priv.search.nextgen.datatypes;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A date or date-time field of an index mapping, read in its date format.
 */
public class DateField extends Field {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Defaults to false, so the value is not stored unless storeField(true) is called.
   */
  private boolean stored;

  /**
   * Defaults to true, so the field is searchable unless indexField(false) is called.
   */
  private boolean searchable = true;

  public DateField(String aFieldName) {
    super(aFieldName, Type.DATETIME);
  }

  /**
   * Whether the value is stored apart from the source, so that a search can return it.
   */
  public DateField storeField(boolean aStored) {
    stored = aStored;
    return this;
  }

  public boolean isRetrievable() {
    return stored;
  }

  /**
   * Whether the field is indexed; a field not indexed can be returned but not searched.
   */
  public DateField indexField(boolean aSearchable) {
    searchable = aSearchable;
    return this;
  }

  public boolean isSearchable() {
    return searchable;
  }

  /**
   * Null until setDateFormat is called; getDateFormat then returns null.
   */
  private String dateFormat;

  /**
   * The formats a value may come in, as the index mapping writes them (e.g.
   * "yyyyMMddHHmmssSSS||yyyyMMdd||epoch_millis").
   */
  public DateField setDateFormat(String aDateFormat) {
    dateFormat = aDateFormat;
    return this;
  }

  public String getDateFormat() {
    return dateFormat;
  }
}
