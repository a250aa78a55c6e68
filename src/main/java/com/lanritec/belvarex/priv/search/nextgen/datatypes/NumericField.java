/*
 * A mapping field of type DOUBLE with fluent setters for storing and indexing. Each setter returns
 * this, so calls can be chained.
 */
package com.lanritec.belvarex.priv.search.nextgen.datatypes;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A numeric field of an index mapping, held as a double.
 */
public class NumericField extends Field {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Defaults to false, so the value is not stored unless storeField(true) is called.
   */
  private boolean stored;

  /**
   * Defaults to true, so the field is searchable unless indexField(false) is called.
   */
  private boolean searchable = true;

  public NumericField(String aFieldName) {
    super(aFieldName, Type.DOUBLE);
  }

  /**
   * Whether the value is stored apart from the source, so that a search can return it.
   */
  public NumericField storeField(boolean aStored) {
    stored = aStored;
    return this;
  }

  public boolean isRetrievable() {
    return stored;
  }

  /**
   * Whether the field is indexed; a field not indexed can be returned but not searched.
   */
  public NumericField indexField(boolean aSearchable) {
    searchable = aSearchable;
    return this;
  }

  public boolean isSearchable() {
    return searchable;
  }
}
