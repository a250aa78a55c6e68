package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Thrown if a problem occurs loading a declare page.
 */
@SuppressWarnings({ "StaticVariableName" })
public class PRDeclarePageLoadException extends PRDeclarePageException
{
  // Registered once, when the class is first loaded.
  static private final String VERSION =
      ModuleVersion.register("$Id: PRDeclarePageLoadException.java 42649 2013-01-01 10:39:50Z ChrisGreen $");

  static final long serialVersionUID = 1605070119251920000L;

  /**
   * Constructs a PRDeclarePageLoadException with the specified detail message, declare page and cause.
   */
  public PRDeclarePageLoadException(String aMessage, ClipboardPage aDeclarePage, Throwable aCause)
  {
    super(aMessage,aDeclarePage,aCause);
  }
}
