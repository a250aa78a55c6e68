package com.lanritec.belvarex.data.internal.dictionary.propertyvalidators;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Represents result of property definition validation 
 */
interface PropertyTypeChangeValidationResult
{
  /**
   * A result is a failure exactly when it carries an error message key.
   */
  String VERSION = ModuleVersion
    .register("$Id: PropertyTypeChangeValidationResult.java 178382 2016-02-25 16:31:54Z DevUserA $");
  
  /**
   * 
   * @return Error message to be displayed if the validation is not successful
   */
  String getErrorMessageKeyIfFailure();
  
  /**
   * 
   * @return true if validation is successful
   */
  boolean isSuccess();

}
