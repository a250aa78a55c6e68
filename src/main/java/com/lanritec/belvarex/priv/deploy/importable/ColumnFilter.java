/*
 * Pairs a property name with a set of selected values; the constructor is protected, so instances
 * come only from subclasses or this package.
 */
package com.lanritec.belvarex.priv.deploy.importable;

import java.util.Set;

public class ColumnFilter {
  
  protected Set<String> selections;
  
  protected String  filterProperty;
  
  protected ColumnFilter(String filterProperty, Set<String> selections) {
    this.filterProperty = filterProperty;
    this.selections = selections;
  }
  
  public String getProperty() { return filterProperty; }
  /**
   * Returns the set given to the constructor, not a copy.
   */
  public Set<String> getSelections() { return selections; }

}
