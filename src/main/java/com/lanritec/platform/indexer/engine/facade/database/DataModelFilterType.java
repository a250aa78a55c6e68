/*
 * Filter kinds, each mapped to the name of the property it filters by, which getFilterProperty
 * returns.
 */
package com.lanritec.platform.indexer.engine.facade.database;

public enum DataModelFilterType {
  ALL(""),
  KEYS("pzInsKey"),
  GROUPS("pyAppName"),
  STORAGES("pyModelType"),
  METADATA("pyMetadataType");

  private final String filterProperty;

  DataModelFilterType(final String filterProperty) {
    this.filterProperty = filterProperty;
  }

  public String getFilterProperty() {
    return filterProperty;
  }
}
