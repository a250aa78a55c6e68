package com.lanritec.belvarex.pub;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class is thrown when an error in the rules executor occurs.
 *
 */

public class PRRuntimeError extends java.lang.Error
{
  /**
   * Unchecked Error that records the message on the thread's step status and keeps the requestor's
   * diagnostic ID, just as PRException does.
   */
  private static final String VERSION = ModuleVersion.register("$Id: PRRuntimeError.java 31 2009-06-24 13:38:04Z devfour $");
  static final long serialVersionUID = 1605070119251920001L;
  private static String sDefaultMessage = "PRRuntimeError";
  // Diagnostic ID can be null if there is no available thread/requestor
  private String mDiagID = null;

  /**
   * Constructs a new PRRuntimeError instance.
   */
  public PRRuntimeError()
  {
    super(PRRuntimeError.sDefaultMessage);
    PRException.setStatus(PRRuntimeError.sDefaultMessage, null);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRRuntimeError instance with the specified cause.
   *
   * @param aCause
   *        the cause of the exception
   */
  public PRRuntimeError(Throwable aCause)
  {
    super(PRRuntimeError.sDefaultMessage, aCause);
    PRException.setStatus(PRRuntimeError.sDefaultMessage, null);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRRuntimeError instance with the specified severity.
   *
   * @param aSeverity
   *        severity
   */
  public PRRuntimeError(int aSeverity)
  {
    // Uses the given severity instead of the default 30 applied by the other constructors.
    super(PRRuntimeError.sDefaultMessage);
    PRException.setStatus(aSeverity, PRRuntimeError.sDefaultMessage, null);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRRuntimeError instance with the specified message id.
   *
   * @param aMessage
   *        the detail message (used when translating exceptions into user-friendly messages). This is the name of an error message or sentence
   *        rule that resolves to a user-friendly error message.
   */
  public PRRuntimeError(String aMessage)
  {
    super(PRException.getRuleMessage(aMessage));
    PRException.setStatus(aMessage, null);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRRuntimeError instance with the specified message id and cause.
   *
   * @param aMessage
   *        the detail message (used when translating exceptions into user-friendly messages). This is the name of an error message or sentence
   *        rule that resolves to a user-friendly error message.
   * @param aCause
   *        the cause of the error
   */
  public PRRuntimeError(String aMessage, Throwable aCause)
  {
    super(PRException.getRuleMessage(aMessage), aCause);
    PRException.setStatus(aMessage, null);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRRuntimeError instance with the specified message id and array of message parameters.
   *
   * @param aMessageName
   *        the detail message (used when translating exceptions into user-friendly messages). This is the name of an error message or sentence
   *        rule that resolves to a user-friendly error message.
   * @param aMessageParms
   *        a list of parameters used to populate the substitution variables in the error message or sentence rule.
   */
  public PRRuntimeError(String aMessageName, String aMessageParms)
  {
    // Parameters are added after a tab before lookup; null parameters leave the name alone.
    super(PRException.getRuleMessage(aMessageName + (aMessageParms == null ? "" : "\t" + aMessageParms)));
    PRException.setStatus(aMessageName, aMessageParms);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRRuntimeError instance with the specified severity, system detail message, and array of message parameters.
   *
   * @param aSeverity
   *        system severity status
   * @param aMessageName
   *        the detail message (used when translating exceptions into user-friendly messages). This is the detail message string of the exception.
   * @param aMessageParms
   *        a list of parameters used to populate the substitution variables in the error message or sentence rule.
   */
  public PRRuntimeError(int aSeverity, String aMessageName, String aMessageParms)
  {
    // The text is always resolved, whatever the severity, unlike PRException.
    super(PRException.getRuleMessage(aMessageName + (aMessageParms == null ? "" : "\t" + aMessageParms)));
    PRException.setStatus(aSeverity, aMessageName, aMessageParms);
    this.mDiagID = PRException.getExceptionDiagId();
  }

}
