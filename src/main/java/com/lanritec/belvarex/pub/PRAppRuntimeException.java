package com.lanritec.belvarex.pub;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class is used for throwing a runtime or checked exception with an associated ruleset. Runtime exceptions typically do not need to be
 * included in a try...catch block. Unchecked exceptions (i.e., discovered runtime errors) should be associated with a clause or sentence rule
 * in a guard rule, and are automatically resolved to user-friendly error messages at the bottom of the work object harness instead of the
 * default IDMethodException error, which is usually not very user-friendly. If activity rules ( e.g., a Java Step activity method) include a
 * throw clause, the exception is an unchecked exception (i.e., a subtype of either Error or RuntimeException), and should also be caught in a
 * try...catch block in the activity method. If the activity method catches an unchecked exception, and fails to rethrow it, it can also test
 * for that RuleSet and reason, and recover
 */

public class PRAppRuntimeException extends RuntimeException
{
  private static final String VERSION = ModuleVersion
      .register("$Id: PRAppRuntimeException.java 40574 2012-11-30 18:39:25Z DevTwo $");
  /**
   * Same value as the other exception classes in this package; changing it breaks deserialization
   * of instances written earlier.
   */
  static final long serialVersionUID = 1605070119251920001L;
  private static final String sDefaultMessage = "PRAppRuntimeException";
  private static final String sDefaultRuleset = "Pega-ProCom";
  private static final String gLineSeparator = System.getProperty("line.separator");
  private double mReason = 0.0;
  private String mRulesetName = "";
  // Diagnostic ID can be null if there is no available thread/requestor
  private String mDiagID = null;

  /**
   * Kept private so every public instance carries an explicit ruleset and reason; it is not used
   * inside the class.
   */
  @SuppressWarnings("unused")
  private PRAppRuntimeException()
  {
    super(PRAppRuntimeException.sDefaultMessage);
    this.mRulesetName = PRAppRuntimeException.sDefaultRuleset;

    // A reason of -1 marks the default instance, unlike the 0.0 field default.
    this.mReason = (-1);

    // Captured at construction so toString reports the requestor active when the exception was
    // made, not when it is printed.
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRAppRuntimeException with the specified ruleset name, reason, and message.
   *
   * @param aRulesetName
   *        the name of the ruleset associated with this exception.
   * @param aReason
   *        the reason specified for this exception.
   * @param aMessage
   *        the detail message (used when translating exceptions into user-friendly messages). It is the name of an error message or sentence
   *        rule that resolves to a user-friendly error message.
   */
  public PRAppRuntimeException(String aRulesetName, double aReason, String aMessage)
  {
    // The message id is resolved to rule text before the superclass stores it, so getMessage
    // returns the resolved text, or the id itself when no rule is found.
    super(PRException.getRuleMessage(aMessage));

    this.mRulesetName = aRulesetName;
    this.mReason = aReason;
    // Records the unresolved id with error severity on the current thread's step status; the
    // status is not changed when no thread or step status exists.
    PRException.setStatus(aMessage, null);

    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRAppRuntimeException with the specified ruleset name, reason, message, and cause.
   *
   * @param aRulesetName
   *        the name of the ruleset associated with this exception.
   * @param aReason
   *        the reason specified for this exception.
   * @param aMessage
   *        the detail message (used when translating exceptions into user-friendly messages). It is the name of an error message or sentence
   *        rule that resolves to a user-friendly error message.
   * @param aCause
   *        the cause of the exception
   */
  public PRAppRuntimeException(String aRulesetName, double aReason, String aMessage, Throwable aCause)
  {
    // Same resolution as the three-argument constructor, with the cause chained for stack traces.
    super(PRException.getRuleMessage(aMessage), aCause);

    this.mRulesetName = aRulesetName;
    this.mReason = aReason;
    PRException.setStatus(aMessage, null);

    this.mDiagID = PRException.getExceptionDiagId();
  }

  /*
   * Returns the exception message in format: ClassName: ReasonText From: x:x:x...:x where the x's are the requestor's full path diagnostic ID for line tracking.
   *
   */
  @Override
  public String toString()
  {
    String s = this.getClass().getName();
    String message = this.getLocalizedMessage();

    final StringBuilder buf;
    buf = new StringBuilder(1024);
    buf.append(s);
    if (message != null)
    {
      buf.append(": ").append(message);
    }
    // getExceptionDiagId returns "(unknown) " rather than null, so this line is skipped only if
    // the field was never set.
    if (this.mDiagID != null)
    {
      buf.append(PRAppRuntimeException.gLineSeparator).append("From: ").append(this.mDiagID);
    }
    return buf.toString();
  } // end toString

  public double getReason()
  {
    return this.mReason;
  }

  public String getRuleSetName()
  {
    return this.mRulesetName;
  }
}
