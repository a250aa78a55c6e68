package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Thrown on an invalid access to a declare page.
 */
@SuppressWarnings({ "StaticVariableName" })
public class PRDeclarePageInvalidAccessException extends PRDeclarePageException
{
  // Registered at class load, after the parent class has registered its own revision.
  static private final String VERSION =
      ModuleVersion.register("$Id: PRDeclarePageInvalidAccessException.java 42649 2013-01-01 10:39:50Z ChrisGreen $");

  static final long serialVersionUID = 1605070119251920000L;

  /**
   * Constructs a PRDeclarePageInvalidAccessException with no detail message.
   */
  public PRDeclarePageInvalidAccessException()
  {
  }

  /**
   * Constructs a PRDeclarePageInvalidAccessException with the specified detail message.
   * 
   * @param aMessage the detail message
   */
  public PRDeclarePageInvalidAccessException(String aMessage)
  {
    // The message-only path never sets a declare page, so getDeclarePage returns null here.
    super(aMessage);
  }
}
