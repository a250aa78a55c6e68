package com.lanritec.belvarex.generation.internal.stream.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

/**
 * Compiler exception for the conversion process.
 * 
 */
public final class JSPException extends PRException {

  private static final String VERSION = ModuleVersion
      .register("$Id: JSPException.java 69724 2013-09-24 19:19:02Z DevUserA $");
  private static final String COPYRIGHT = "Copyright (c) 2007  Example Vendor";

  /**
   * A fixed value keeps the serialized form compatible. Changing it stops previously serialized
   * instances from deserializing.
   */
  static final long serialVersionUID = 1605070119251920001L;

  /**
   * Constructs a JSPException with the specified detail message and cause.
   * 
   * @param aMessage the detail message (which is saved for later retrieval by
   *            the <code>Throwable.getMessage()</code> method)
   * @param aCause the cause (which is saved for later retrieval by the
   *            <code>Throwable.getCause()</code> method). (A <code>null</code>
   *            value is permitted, and indicates that the cause is nonexistent
   *            or unknown.)
   */
  public JSPException(String aMessage, Throwable aCause) {
    super(aMessage, aCause);
  }

  /**
   * Constructs a JSPException using a detail message and no cause.
   * 
   * @param aMsg the detail message
   */
  public JSPException(String aMsg) {
    // A null cause means no cause is recorded.
    this(aMsg, null);
  }

  /**
   * Constructs a JSPException using an underlying exception as a cause.
   * 
   * @param aException the cause
   */
  public JSPException(Throwable aException) {
    // This is used to wrap lower-level failures, such as those from the bean type map, into the
    // checked compiler exception.
    super(aException);
  }
}
