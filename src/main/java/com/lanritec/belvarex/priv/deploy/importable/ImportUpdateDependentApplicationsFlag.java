/*
 * Maps the three choices for updating dependent applications to their text values and parses a
 * text value back into a constant.
 */
package com.lanritec.belvarex.priv.deploy.importable;

public enum ImportUpdateDependentApplicationsFlag {
  ALL("all"), NONE("none") , SELECTED("selected");
  private final String value;

  private ImportUpdateDependentApplicationsFlag(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
  
  /**
   * Checks every constant's text value ignoring case, so "Selected" returns SELECTED. Null input
   * or text that matches no constant throws IllegalStateException, and the message names the -uda
   * option.
   */
  public static ImportUpdateDependentApplicationsFlag getMethod(String _FlagString) {

    if (_FlagString==null) {
      throw new IllegalStateException("-uda parameter must be a valid method for the UpdateDependentApplicationFlag");
    }
    
    for (ImportUpdateDependentApplicationsFlag val : values()) {
      if (val.getValue().equalsIgnoreCase(_FlagString)) {
        return val;
      }
    }
    throw new IllegalStateException("-uda option '" + _FlagString + "' is not a valid option for this flag.");
  }

}
