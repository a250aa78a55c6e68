package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Public exceptions; thrown by PR code and caught by external callers.  May also be
 * thrown by customer code - caught by PR code.
 */
public class JSPRuntimeException extends PRRuntimeException
{
  /**
   * Registers this file's revision string with ModuleVersion when the class is loaded; the private
   * field is kept only so the registration runs.
   */
  private static final String  VERSION = ModuleVersion.register("$Id: JSPRuntimeException.java 31 2009-06-24 13:38:04Z usrab $");

  /** To support Serializable
   **/
  static final long serialVersionUID = 1605070119251920000L;

    /**
     * Construct a JSPRuntimeException with the given error message.
     *
     * @param aMsgDescr  user-supplied error message
     */
    public JSPRuntimeException(String aMsgDescr)
    {
      // The message becomes the exception's own message; no cause is attached.
      super(aMsgDescr);
    }

    /**
     * Construct a JSPRuntimeException with a reference to an underlying error (cause)
     * and no specific error code.  The constructor's argument becomes the error message
     * of this JSPRuntimeException.
     *
     * @param aMsgDescr  user-supplied error message
     * @param aCause  the 'cause' object
     */
    public JSPRuntimeException(String aMsgDescr, Throwable aCause)
    {
      // Keeps aCause as the underlying error so it stays reachable through the cause chain.
      super(aMsgDescr, aCause);
    }
}
