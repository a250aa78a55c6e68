package com.lanritec.belvarex.pub;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class is thrown when the current thread is interrupted. If methods used to dispatch to the current thread no longer support a re-interrupt
 * capability, this exception is thrown.
 *
 */

public class PRInterruptedException extends java.lang.Error
{
  /**
   * Extends Error, not Exception, so ordinary catch blocks for Exception do not stop an
   * interruption.
   */
  private static final String VERSION = ModuleVersion
      .register("$Id: PRInterruptedException.java 31 2009-06-24 13:38:04Z devfour $");
  static final long serialVersionUID = 1605070119251920001L;
  private static String sDefaultMessage = "PRInterruptedException";
  // Diagnostic ID can be null if there is no available thread/requestor
  private String mDiagID = null;

  /**
   * Constructs a new PRInterruptedException instance.
   */
  public PRInterruptedException()
  {
    super(PRInterruptedException.sDefaultMessage);
    // Records the default message with error severity on the thread's status even though no id was
    // supplied.
    PRException.setStatus(PRInterruptedException.sDefaultMessage, null);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRInterruptedException instance with the specified cause.
   *
   * @param aCause
   *        the cause of the interruption
   */
  public PRInterruptedException(Throwable aCause)
  {
    super(PRInterruptedException.sDefaultMessage, aCause);
    PRException.setStatus(PRInterruptedException.sDefaultMessage, null);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRInterruptedException instance with the specified severity.
   *
   * @param aSeverity
   *        severity of the exception
   */
  public PRInterruptedException(int aSeverity)
  {
    super(PRInterruptedException.sDefaultMessage);
    // Uses the given severity instead of the default 30.
    PRException.setStatus(aSeverity, PRInterruptedException.sDefaultMessage, null);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRInterruptedException instance with the specified severity and cause.
   *
   * @param aSeverity
   *        severity of the exception
   * @param aCause
   *        the cause of the exception
   */
  public PRInterruptedException(int aSeverity, Throwable aCause)
  {
    super(PRInterruptedException.sDefaultMessage, aCause);
    PRException.setStatus(aSeverity, PRInterruptedException.sDefaultMessage, null);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRInterruptedException instance with the specified message id.
   *
   * @param aMessage
   *        the detail message (used when translating exceptions into user-friendly messages). This is the name of an error message or sentence
   *        rule that resolves to a user-friendly error message.
   */
  public PRInterruptedException(String aMessage)
  {
    super(PRException.getRuleMessage(aMessage));
    PRException.setStatus(aMessage, null);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRInterruptedException instance with the specified message id and cause.
   *
   * @param aMessage
   *        the detail message (used when translating exceptions into user-friendly messages). This is the name of an error message or sentence
   *        rule that resolves to a user-friendly error message.
   * @param aCause
   *        the cause of the exception
   */
  public PRInterruptedException(String aMessage, Throwable aCause)
  {
    super(PRException.getRuleMessage(aMessage), aCause);
    PRException.setStatus(aMessage, null);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRInterruptedException instance with the specified message id and array of message parameters.
   *
   * @param aMessageName
   *        the detail message (used when translating exceptions into user-friendly messages). This is the name of an error message or sentence
   *        rule that resolves to a user-friendly error message.
   * @param aMessageParms
   *        a list of parameters used to populate the substitution variables in the error message or sentence rule.
   */
  public PRInterruptedException(String aMessageName, String aMessageParms)
  {
    super(PRException.getRuleMessage(aMessageName + (aMessageParms == null ? "" : "\t" + aMessageParms)));
    PRException.setStatus(aMessageName, aMessageParms);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRInterruptedException instance with the specified message id, array of message parameters, and cause.
   *
   * @param aMessageName
   *        the detail message (used when translating exceptions into user-friendly messages). This is the name of an error message or sentence
   *        rule that resolves to a user-friendly error message.
   * @param aMessageParms
   *        a list of parameters used to populate the substitution variables in the error message or sentence rule.
   * @param aCause
   *        the cause of the exception.
   */
  public PRInterruptedException(String aMessageName, String aMessageParms, Throwable aCause)
  {
    super(PRException.getRuleMessage(aMessageName + (aMessageParms == null ? "" : "\t" + aMessageParms)), aCause);
    PRException.setStatus(aMessageName, aMessageParms);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRInterruptedException instance with the specified severity, system detail message, and array of message parameters.
   *
   * @param aSeverity
   *        system severity status
   * @param aMessageName
   *        the detail message (used when translating exceptions into user-friendly messages). This is the detail message string of the exception.
   * @param aMessageParms
   *        a list of parameters used to populate the substitution variables in the error message or sentence rule.
   */
  public PRInterruptedException(int aSeverity, String aMessageName, String aMessageParms)
  {
    // Unlike PRException, this form always resolves the text, even for severity 0.
    super(PRException.getRuleMessage(aMessageName + (aMessageParms == null ? "" : "\t" + aMessageParms)));
    PRException.setStatus(aSeverity, aMessageName, aMessageParms);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRInterruptedException instance with the specified severity, system detail message, array of message parameters, and cause.
   *
   * @param aSeverity
   *        system severity status
   * @param aMessageName
   *        the detail message (used when translating exceptions into user-friendly messages). This is the detail message string of the exception.
   * @param aMessageParms
   *        a list of parameters used to populate the substitution variables in the error message or sentence rule.
   * @param aCause
   *        the cause of the exception.
   */
  public PRInterruptedException(int aSeverity, String aMessageName, String aMessageParms, Throwable aCause)
  {
    // Always resolves the text like the three-argument form; the cause is chained.
    super(PRException.getRuleMessage(aMessageName + (aMessageParms == null ? "" : "\t" + aMessageParms)), aCause);
    PRException.setStatus(aSeverity, aMessageName, aMessageParms);
    this.mDiagID = PRException.getExceptionDiagId();
  }
}
