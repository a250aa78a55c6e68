package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 *Public exceptions; thrown by PR code and caught by external callers.  May also be
 * thrown by customer code - caught by PR code.
 */
public class UnresolvedRuntimeError extends UnresolvedAssemblyError
{

  /**
   * Registers this file's revision string with ModuleVersion; serialVersionUID differs from the
   * parent class by one digit.
   */
  private static final String VERSION = ModuleVersion.register(
          "$Id: UnresolvedRuntimeError.java 101816 2014-08-20 18:23:13Z SamEllis $");

  /** To support Serializable
   **/
  static final long serialVersionUID = 1605070117251920000L;

    /**
     * This constructor is used for raising errors that can't be categorized or objectifed at the time of catching the
     * exceptions.
     * 
     * @param aMsgDescr user-supplied error message, describing an 'unresolved' situation found during assembly
     * 
     */
    public UnresolvedRuntimeError(String aMsgDescr)
    {
      // Being a subclass, it is caught by any handler for UnresolvedAssemblyError.
      super(aMsgDescr);
    }

    /**
     * This constructor is used for raising errors that can't be categorized or objectifed at the time of catching the
     * exceptions.
     * 
     * @param aMsgDescr user-supplied error message, describing an 'unresolved' situation found during assembly
     * @param aCause Throwable - original problem being wrapped
     */
    public UnresolvedRuntimeError(String aMsgDescr, Throwable aCause)
    {
      // Wraps the original problem as the cause so it stays available to handlers.
      super(aMsgDescr, aCause);
    }
}
