package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;

/**
 *Public exceptions; thrown by PR code and caught by external callers.  May also be
 * thrown by customer code - caught by PR code.
 */
public class UnresolvedAssemblyError extends PRRuntimeError
{

  /**
   * Registers this file's revision string with ModuleVersion when the class is loaded; it shares
   * its serialVersionUID value with the other exceptions in this package.
   */
  private static final String VERSION = ModuleVersion.register("$Id: UnresolvedAssemblyError.java 31 2009-06-24 13:38:04Z usrab $");

  /** To support Serializable
   **/
  static final long serialVersionUID = 1605070119251920000L;

    /**
     * This constructor is used for raising errors that can't be categorized or objectifed at the time of catching the
     * exceptions.
     * 
     * @param aMsgDescr user-supplied error message, describing an 'unresolved' situation found during assembly
     * 
     */
    public UnresolvedAssemblyError(String aMsgDescr)
    {
      // Used when a failure during assembly fits no more specific error; the message describes the
      // unresolved situation.
      super(aMsgDescr);
    }

    /**
     * This constructor is used for raising errors that can't be categorized or objectifed at the time of catching the
     * exceptions.
     * 
     * @param aMsgDescr user-supplied error message, describing an 'unresolved' situation found during assembly
     * @param aCause Throwable - original problem being wrapped
     */
    public UnresolvedAssemblyError(String aMsgDescr, Throwable aCause)
    {
      // Wraps the original problem as the cause so its stack trace is kept.
      super(aMsgDescr, aCause);
    }
}
