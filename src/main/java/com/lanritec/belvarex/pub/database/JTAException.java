package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A Database Exception that indicates a JTA exception.
 * 
 * <p>Developers should not create instances of this exception; it is created by the logging/alerts-handling system.
 * 
 */
public class JTAException
  extends DatabaseException
{
  private static final String VERSION = ModuleVersion.register("$Id: JTAException.java 2 2009-06-15 21:25:41Z devuser2 $");

  static final long serialVersionUID = 1605070119251920000L;

  /**
   * This constructor carries only a cause and text, with no severity or SQL.
   */
  public JTAException(Throwable aCause, String aDescr)
  {
    super(aCause, aDescr);
  }

}
