/*
 * Lists the kinds of mapping action; each constant carries a display label string that the
 * constructor stores in a final field.
 */
package com.lanritec.belvarex.data.internal.clipboard.mapping;

/**
 * Enumeration describing a mapping type  
 *
 */
public enum MappingActionType {

  SET("Set"),
  
  AUTO_MAP("Auto-map"),
  
  UPDATE_PAGE("Update Page"),
  
  APPEND_AND_MAP_TO("Append and Map to"),
  
  APPLY_DATA_TRANSFORM("Apply Data Transform"),
  
  /**
   * Descriptive comment
   */
  COMMENT("Comment");
  
  private final String action;
  
  private MappingActionType(String action) {
    this.action = action;
  }
}
