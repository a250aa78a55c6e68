package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This interface defines operations for getting information related to the
 * operator validation during re-authentication using basic authentication.
 *
 */
public interface IBasicAuthOperatorForReAuthValidationInfo {
  /**
   * Carries the outcome of checking an operator during re-authentication with basic credentials.
   * All three values are strings.
   */
  public static final String COPYRIGHT = "Copyright (c) 2018  Example Vendor Co.";
  /**
   * Module version identifier.
   */
  public static final String VERSION = ModuleVersion.register(
      "$Id: IBasicAuthOperatorForReAuthValidationInfo.java 0 2019-10-10 14:59:53Z - $");
  
  // Returns the operator  validation status
  abstract public String getStatus();

  // Returns the operator validation message 
  abstract public String getMessage();
  
  // Returns the operator validation status code
  abstract public String getStatusCode();
}
