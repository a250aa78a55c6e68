package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

@SuppressWarnings({"StaticVariableName", "WeakerAccess"})
public class PRDeclarePageException extends PRRuntimeException
{
  static private final String VERSION = ModuleVersion.register("$Id: PRDeclarePageException.java 42649 2013-01-01 10:39:50Z ChrisGreen $");

  static final long serialVersionUID = 1605070119251920000L;

  // Stays null unless the three-argument constructor is used, so callers of getDeclarePage must
  // handle null.
  private ClipboardPage declarePage;

  /**
   * Constructs a PRDeclarePageException with no detail message.
   */
  public PRDeclarePageException()
  {
  }

  /**
   * Constructs a PRDeclarePageException with the specified detail message and the given declare page.
   * 
   * @param aMessage the detail message
   * @param aDeclarePage the declare page with the problem
   * @param aCause the cause of the exception
   */
  public PRDeclarePageException(String aMessage, ClipboardPage aDeclarePage, Throwable aCause)
  {
    super(aMessage,aCause);
    // Stored after the superclass has recorded the message and cause; a null page is accepted as
    // is.
    declarePage=aDeclarePage;
  }

  /**
   * Constructs a PRDeclarePageException with the specified detail message.
   * 
   * @param aMessage the detail message
   */
  public PRDeclarePageException(String aMessage)
  {
    super(aMessage);
  }

  // Returns null for exceptions built with the no-argument or message-only constructors.
  public ClipboardPage getDeclarePage()
  {
    return declarePage;
  }
}
