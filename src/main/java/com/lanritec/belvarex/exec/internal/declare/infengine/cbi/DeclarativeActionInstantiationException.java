/*
 * Unchecked exception, extending PRRuntimeException, that
 * DeclarativeRuleImmut.createDeclarativeAction throws when the declarative action class cannot be
 * loaded, instantiated or cast. It carries a message naming the class and the original failure as
 * its cause.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * DeclarativeActionInstantiationException is thrown when the class extending DeclarativeAction can
 * not be loaded.
 *
 */
public class DeclarativeActionInstantiationException extends PRRuntimeException
{
  private static final long serialVersionUID = 1L;
  public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";
  
  public static final String VERSION = ModuleVersion.register(
      "$Id: DeclarativeActionInstantiationException.java 0 2019-10-10 14:59:00Z - $");
  
  private static final LogHelper oLog = new LogHelper(DeclarativeActionInstantiationException.class);
  
  /**
   * The cause keeps the underlying reflection error, such as a class that was not found or a
   * failed constructor, in the stack trace.
   */
  public DeclarativeActionInstantiationException(String aMessage,
      Throwable aCause)
  {
    super(aMessage, aCause);
  }
}
