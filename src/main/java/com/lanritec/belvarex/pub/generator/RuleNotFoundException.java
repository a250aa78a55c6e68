package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;

/**
 * RuleNotFoundException exception is thrown if the rule specified by a reference cannot be found.
 * 
 *  
 */

public class RuleNotFoundException extends PRRuntimeError
{

  /**
   * Registers this file's revision string with ModuleVersion when the class is loaded.
   */
  private static final String VERSION = ModuleVersion.register(
          "$Id: RuleNotFoundException.java 31 2009-06-24 13:38:04Z usrab $");

  /**
   * To support Serializable
   **/
  static final long serialVersionUID = 1605070119251920000L;

  /**
   * Construct a RuleNotFoundException exception with no message.
   */
  public RuleNotFoundException()
  {
  }

  /**
   * Construct a RuleNotFoundException exception using a pre-formatted
   * message that includes the details of the failure:
   * 
   * @param aMessage error message
   */
  public RuleNotFoundException( String aMessage )
  {
    // The message is expected to be already formatted with the failure details; it is passed
    // through unchanged.
    super( aMessage );
  }
}
