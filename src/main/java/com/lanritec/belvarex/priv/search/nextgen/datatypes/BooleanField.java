/*
 * A mapping field of type BOOLEAN with fluent setters. Each setter returns this, so calls can be
 * chained, for example new BooleanField("pyActive").storeField(true).indexField(false).
 */
package com.lanritec.belvarex.priv.search.nextgen.datatypes;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A true/false field of an index mapping.
 */
public class BooleanField extends Field {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Defaults to false, so the value is not stored unless storeField(true) is called.
   */
  private boolean stored;

  /**
   * Defaults to true, so the field is searchable unless indexField(false) is called.
   */
  private boolean searchable = true;

  public BooleanField(String aFieldName) {
    super(aFieldName, Type.BOOLEAN);
  }

  /**
   * Whether the value is stored apart from the source, so that a search can return it.
   */
  public BooleanField storeField(boolean aStored) {
    stored = aStored;
    return this;
  }

  public boolean isRetrievable() {
    return stored;
  }

  /**
   * Whether the field is indexed; a field not indexed can be returned but not searched.
   */
  public BooleanField indexField(boolean aSearchable) {
    searchable = aSearchable;
    return this;
  }

  public boolean isSearchable() {
    return searchable;
  }
}
