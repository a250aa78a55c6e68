package com.lanritec.belvarex.data.internal.dictionary.propertyvalidators;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Represents result of property definition validation  
 * Implementation
 * 
 */
class PropertyTypeChangeValidationResultImpl implements PropertyTypeChangeValidationResult 
{
  private static final String VERSION = ModuleVersion
    .register("$Id: PropertyTypeChangeValidationResultImpl.java 178666 2016-02-26 15:07:30Z DevUserB $");
  /**
   * Null means success; setting any value, including an empty string, marks the result as failed.
   */
  private String mError;

  /**
   * 
   * @return Error message to be displayed if the validation is not successful
   */
  ///CLOVER:OFF
  @Override
  public String getErrorMessageKeyIfFailure()
  {
    return mError;
  }
  ///CLOVER:ON

  /**
   * 
   * Sets error message key
   */
  void setErrorMessageKey(String aError)
  {
    mError = aError;
  }

  /**
   * 
   * @return true if validation is successful
   */
  ///CLOVER:OFF
  @Override
  public boolean isSuccess()
  {
    // The result succeeds until setErrorMessageKey is given a value other than null.
    return mError == null;
  }
  ///CLOVER:ON

}
