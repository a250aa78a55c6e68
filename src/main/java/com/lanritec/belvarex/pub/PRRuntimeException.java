package com.lanritec.belvarex.pub;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class is used for throwing a runtime exception with an associated clause and ruleset. Runtime exceptions do not need to be included in
 * a try...catch block. Unchecked exceptions (i.e., discovered runtime errors) should be associated with a clause or sentence rule in a guard rule,
 * and are automatically resolved to user-friendly error messages at the bottom of the work object harness, instead of the default IDMethodException
 * error, which generally is not very user-friendly.
 *
 */

public class PRRuntimeException extends java.lang.RuntimeException
{
  private static final String VERSION = ModuleVersion
		    .register("$Id: PRRuntimeException.java 62112 2013-07-15 09:07:58Z DevFive $");
  static final long serialVersionUID = 1605070119251920001L;
  private static String sDefaultMessage = "PRRuntimeException";
  // Diagnostic ID can be null if there is no available thread/requestor
  private String mDiagID = null;

  /**
   * Constructs a new PRRuntimeException with the default message.
   */
  public PRRuntimeException()
  {
    // The thread's status receives the default message with severity 30.
    super(PRRuntimeException.sDefaultMessage);
    PRException.setStatus(PRRuntimeException.sDefaultMessage, null);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRRuntimeException with the specified cause and the default exception message.
   *
   * @param aCause
   *        the cause of the exception
   */
  public PRRuntimeException(Throwable aCause)
  {
    super(PRRuntimeException.sDefaultMessage, aCause);
    PRException.setStatus(PRRuntimeException.sDefaultMessage, null);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRRuntimeException with the specified severity and the default exception message.
   *
   * @param aSeverity
   *        level of severity of the exception
   */
  public PRRuntimeException(int aSeverity)
  {
    // Uses the given severity instead of the default 30.
    super(PRRuntimeException.sDefaultMessage);
    PRException.setStatus(aSeverity, PRRuntimeException.sDefaultMessage, null);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRRuntimeException with the specified message.
   *
   * @param aMessage
   *        the detail message (used when translating exceptions into user-friendly messages). This is the name of an error message or sentence
   *        rule that resolves to a user-friendly error message.
   */
  public PRRuntimeException(String aMessage)
  {
    super(PRException.getRuleMessage(aMessage));
    PRException.setStatus(aMessage, null);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRRuntimeException instance with the specified message id and cause.
   *
   * @param aMessage
   *        the detail message (used when translating exceptions into user-friendly messages). This is the name of an error message or sentence
   *        rule that resolves to a user-friendly error message.
   * @param aCause
   *        the cause of the exception
   */
  public PRRuntimeException(String aMessage, Throwable aCause)
  {
    super(PRException.getRuleMessage(aMessage), aCause);
    PRException.setStatus(aMessage, null);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRRuntimeException instance with the specified message id and array of message parameters.
   *
   * @param aMessageName
   *        the detail message (used when translating exceptions into user-friendly messages). This is the name of an error message or sentence
   *        rule that resolves to a user-friendly error message.
   * @param aMessageParms
   *        a list of parameters used to populate the substitution variables in the error message or sentence rule.
   */
  public PRRuntimeException(String aMessageName, String aMessageParms)
  {
    // The lookup key is the name, a tab, then the parameters; status receives name and parameters
    // separately.
    super(PRException.getRuleMessage(aMessageName + (aMessageParms == null ? "" : "\t" + aMessageParms)));
    PRException.setStatus(aMessageName, aMessageParms);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRRuntimeException instance with the specified severity, system detail message, and array of message parameters.
   *
   * @param aSeverity
   *        system severity status
   * @param aMessageName
   *        the detail message (used when translating exceptions into user-friendly messages). This is the name of an error message or
   *        sentence rule that resolves to a user-friendly error message.
   * @param aMessageParms
   *        a list of parameters used to populate the substitution variables in the error message or sentence rule.
   */
  public PRRuntimeException(int aSeverity, String aMessageName, String aMessageParms)
  {
    // The text is resolved for every severity, including 0.
    super(PRException.getRuleMessage(aMessageName + (aMessageParms == null ? "" : "\t" + aMessageParms)));
    PRException.setStatus(aSeverity, aMessageName, aMessageParms);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRRuntimeException instance with the specified message id, array of message parameters and cause.
   *
   * @param aMessageName
   *        the detail message (used when translating exceptions into user-friendly messages).
   * @param aMessageParms
   *        a list of parameters used to populate the substitution variables in the error message or sentence rule.
   * @param aCause
   *        the cause of the exception
   */
  public PRRuntimeException(String aMessageName, String aMessageParms, Throwable aCause)
  {
    super(PRException.getRuleMessage(aMessageName + (aMessageParms == null ? "" : "\t" + aMessageParms)), aCause);
    PRException.setStatus(aMessageName, aMessageParms);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRRuntimeException instance with the specified message string, which does not need to be a
   * Pega message rule name or sentence rule name, but can be a literal string.
   *
   * @param aMessage
   *        the detail message (used when translating exceptions into user-friendly messages). This is the literal string to put in the status.
   * @param aResolveRule
   *        if true, will try to resolve a message rule with the name like the message.
   */
  public PRRuntimeException(String aMessage, boolean aResolveRule)
  {
    // When aResolveRule is false the literal is kept as the message; the status is still set from
    // the same text.
    super(aResolveRule ? PRException.getRuleMessage(aMessage) : aMessage);
    PRException.setStatus(aMessage, null);
    this.mDiagID = PRException.getExceptionDiagId();
  }
}
