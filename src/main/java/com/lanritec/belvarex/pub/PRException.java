package com.lanritec.belvarex.pub;

import com.lanritec.belvarex.bootstrap.util.VicariousThreadLocal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * This class is subclassed to create all of the rules engine exception types. It can optionally be used to throw
 * a version of one of these exceptions. The message descriptor used to initialize instances of this class is
 * looked up as a rule message.
 */

public class PRException extends java.lang.Exception
{
  private static final String VERSION = ModuleVersion
      .register("$Id: PRException.java 128711 2015-03-19 11:10:40Z DevThree $");
  static final long serialVersionUID = 1605070119251920001L;
  protected static final LogHelper oLog = new LogHelper(PRException.class);
  private static final String sDefaultMessage = "PRException";
  private static final String gLineSeparator = System.getProperty("line.separator");

  /**
   * Per-thread switch, on by default, that lets getRuleMessage skip rule lookup;
   * setLookUpRuleMessages returns the old value so callers can restore it.
   */
  public static final VicariousThreadLocal<Boolean> mLookUpRuleMessages = new VicariousThreadLocal<Boolean>()
  {
    @Override
    protected Boolean initialValue()
    {
      return Boolean.TRUE;
    }
  };

  // Diagnostic ID can be null if there is no available thread/requestor
  private String mDiagID = null;

  /**
   * Constructs a new PRException instance.
   */
  public PRException()
  {
    super(PRException.sDefaultMessage);
    PRException.setStatus(PRException.sDefaultMessage, null);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRException instance with the specified cause.
   *
   * @param aCause
   *        the cause of the exception
   */
  public PRException(Throwable aCause)
  {
    super(PRException.sDefaultMessage, aCause);
    PRException.setStatus(PRException.sDefaultMessage, null);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRException instance with the specified severity.
   *
   * @param aSeverity
   *        severity status
   */
  public PRException(int aSeverity)
  {
    super(PRException.sDefaultMessage);
    PRException.setStatus(aSeverity, PRException.sDefaultMessage, null);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRException instance with the specified message id.
   *
   * @param aMessage
   *        the detail message (used when translating exceptions into user-friendly messages). This is the name of an error message or sentence
   *        rule that resolves to a user-friendly error message.
   */
  public PRException(String aMessage)
  {
    super(PRException.getRuleMessage(aMessage));
    PRException.setStatus(aMessage, null);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRException instance with the specified message id and cause.
   *
   * @param aMessage
   *        the detail message (used when translating exceptions into user-friendly messages). This is the name of an error message or sentence
   *        rule that resolves to a user-friendly error message.
   * @param aCause
   *        the cause of the exception
   */
  public PRException(String aMessage, Throwable aCause)
  {
    super(PRException.getRuleMessage(aMessage), aCause);
    PRException.setStatus(aMessage, null);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRException instance with the specified message id and array of message parameters.
   *
   * @param aMessageName
   *        the detail message (used when translating exceptions into user-friendly messages). This is the name of an error message or sentence
   *        rule that resolves to a user-friendly error message.
   * @param aMessageParms
   *        a list of parameters used to populate the substitution variables in the error message or sentence rule.
   */
  public PRException(String aMessageName, String aMessageParms)
  {
    // Parameters follow the name after a tab, for example "MyMsg" plus "a\tb" gives "MyMsg\ta\tb";
    // with null parameters only the name is looked up.
    super(PRException.getRuleMessage(aMessageName + (aMessageParms == null ? "" : "\t" + aMessageParms)));
    PRException.setStatus(aMessageName, aMessageParms);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRException instance with the specified message id, array of message parameters, and cause.
   *
   * @param aMessageName
   *        the detail message (used when translating exceptions into user-friendly messages). This is the name of an error message or sentence
   *        rule that resolves to a user-friendly error message.
   * @param aMessageParms
   *        a list of parameters used to populate the substitution variables in the error message or sentence rule.
   * @param t
   *        the cause of the exception.
   */
  public PRException(String aMessageName, String aMessageParms, Throwable t)
  {
    super(PRException.getRuleMessage(aMessageName + (aMessageParms == null ? "" : "\t" + aMessageParms)), t);
    PRException.setStatus(aMessageName, aMessageParms);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRException instance with the specified severity, system detail message, and array of message parameters.
   *
   * @param aSeverity
   *        system severity status
   * @param aMessageName
   *        the detail message (used when translating exceptions into user-friendly messages). This is the detail message string of the exception.
   * @param aMessageParms
   *        a list of parameters used to populate the substitution variables in the error message or sentence rule.
   */
  public PRException(int aSeverity, String aMessageName, String aMessageParms)
  {
    // Severity 0 keeps the text literal and skips rule lookup; any other severity resolves it like
    // the other constructors.
    super(
        (aSeverity == 0) ?
            aMessageName + (aMessageParms == null ? "" : "\t" + aMessageParms) :
            PRException.getRuleMessage(aMessageName + (aMessageParms == null ? "" : "\t" + aMessageParms)));
    PRException.setStatus(aSeverity, aMessageName, aMessageParms);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /**
   * Constructs a new PRException instance with the specified severity, system detail message, array of message parameters, and cause.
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
  public PRException(int aSeverity, String aMessageName, String aMessageParms, Throwable aCause)
  {
    super(
        (aSeverity == 0) ?
            aMessageName + (aMessageParms == null ? "" : "\t" + aMessageParms) :
            PRException.getRuleMessage(aMessageName + (aMessageParms == null ? "" : "\t" + aMessageParms)),
        aCause);
    PRException.setStatus(aSeverity, aMessageName, aMessageParms);
    this.mDiagID = PRException.getExceptionDiagId();
  }

  /*
   * Returns the exception message in format: ClassName: ReasonText
   * From: x:x:x...:x where the x's are the requestor's full path diagnostic
   * ID for line tracking.
   */
  @Override
  public String toString()
  {
    String s = this.getClass().getName();
    String message = this.getLocalizedMessage();

    boolean showSQLCause = false;
    Throwable theCause = this.getCause();
    // The instanceof test already rejects null, so the null check is redundant but harmless.
    if (theCause != null && theCause instanceof java.sql.SQLException)
    {
      showSQLCause = true;
    }

    final StringBuilder buf;
    // Allows a larger starting buffer because the SQL chain below can add many lines.
    buf = new StringBuilder(showSQLCause ? 8 * 1024 : 1024);
    buf.append(s);
    if (message != null)
    {
      buf.append(": ").append(message);
    }
    if (this.mDiagID != null)
    {
      buf.append(PRException.gLineSeparator).append("From: ").append(this.mDiagID);
    }

    // Subclasses can append details by overriding this hook; null adds nothing.
    String supplementalInfo = this.getSupplementalInfoForStackTrace();
    if (supplementalInfo != null)
    {
      buf.append(PRException.gLineSeparator).append(supplementalInfo);
    }

    if (showSQLCause)
    {
      int errorCount = 1;
      buf.append(PRException.gLineSeparator).append("Caused by SQL Problems.");
      java.sql.SQLException sqlEx = (java.sql.SQLException) theCause;
      // Each SQLException in the getNextException chain becomes a numbered "Problem #n" line.
      do
      {
        buf.append(PRException.gLineSeparator).append("Problem #").append(errorCount).append(", SQLState ")
           .append(sqlEx.getSQLState()).append(", Error code ").append(sqlEx.getErrorCode()).append(": ")
           .append(sqlEx.toString());
        sqlEx = sqlEx.getNextException();
        // When the next-exception chain ends, the walk moves on to the cause of the current SQL
        // exception if that is also an SQLException, so nested SQL causes are listed too.
        if (sqlEx == null)
        {
          Throwable checkEx = theCause.getCause();
          if (checkEx instanceof java.sql.SQLException)
          {
            sqlEx = (java.sql.SQLException) checkEx;
            // theCause advances with the walk so the next cause check starts from the nested
            // exception.
            theCause = checkEx;
            // continue with the SQLException chain of the nested cause
          }
        }
        errorCount++;
      } while (sqlEx != null);
    }

    return buf.toString();
  } // end toString

  /**
   * Determines if any supplemental information should be included in the one-line stack trace entry.
   *
   * @return info about table names etc, or null.
   */
  protected String getSupplementalInfoForStackTrace()
  {
    return null;
  }

  /**
   * Sets the current status for the thread to an error severity status message, and attaches
   * the message parameters to the status object.
   *
   * @param aMessageId
   *        An identifier that either resolves to the name of an error message or sentence rule in a ruleset that resolves to a user-friendly
   *        error message, or a system detail message.
   * @param aMessageParms
   *        A string containing the list (separated by tabs) of parameters to the message detail.
   */
  static void setStatus(String aMessageId, String aMessageParms)
  {
    // Severity 30 is used for every error status set without an explicit severity; id and
    // parameters pass through the cross-scripting filter first.
    PRException.setStatus(30,
        StringUtils.crossScriptingFilter(aMessageId),
        StringUtils.crossScriptingFilter(aMessageParms));
  }

  /**
   * Sets the current status for the thread to a system or an error severity status message, and attaches
   * the message parameters to the status object.
   *
   * @param aSeverity
   *        system severity code
   * @param aMessageId
   *        An identifier that either resolves to the name of an error message or sentence rule in a ruleset that resolves to a user-friendly
   *        error message, or a system detail message.
   * @param aMessageParms
   *        A string containing the list (separated by tabs) of parameters to the message detail.
   */
  static void setStatus(int aSeverity, String aMessageId, String aMessageParms)
  {
    // Catches Throwable so a status failure never replaces the exception being constructed.
    try
    {
      PRThread thread = ThreadContainer.get();

      if (thread == null)
      {
        if (PRException.oLog.isInfoEnabled())
        {
          PRException.oLog.info("exception thrown when thread is null: " + aMessageId);
        }
      }
      else if (thread.getStepStatus() == null)
      {
        if (PRException.oLog.isInfoEnabled())
        {
          PRException.oLog.info("exception thrown for inactive thread: " + aMessageId);
        }
      }
      else
      {
        thread.getStepStatus().add(aSeverity, aMessageId, aMessageParms);
      }
    } /* try */
    catch (Throwable t)
    {
      // log only, never rethrow from here
      PRException.oLog.error("Problem during PRException.setStatus:", t);
    }
  } // end setStatus

  /**
   * Returns diagnostic ID to track exceptions.
   *
   * @return a diagnostic ID (which is worst case "(unknown) ")
   */
  static String getExceptionDiagId()
  {
    // This fallback is also returned when the requestor has no ID or the lookup fails, so callers
    // never get null.
    String theId = "(unknown) ";

    PRRequestor theRequestor = null;
    try
    {
      PRThread thread = ThreadContainer.get();
      if (thread != null)
      {
        theRequestor = thread.getRequestor();
      }
      if (theRequestor != null)
      {
        theId = theRequestor.getDiagID();
      }
      if (theId == null)
      {
        theId = "(unknown) ";
      }
    } // try
    catch (Throwable t)
    {
      PRException.oLog.error("Problem during PRException.getExceptionDiagId: ", t);
      // keep default value
    }

    return theId;

  } // end getExceptionDiagId()

  /**
   * Looks up rule message in context's current ruleset list.
   *
   * @param aMsgDescr
   *        message descr or ID (aka message rule name, message sentence text, or error key)
   * @return message text (or original message descr or ID if no message rule found)
   */
  public static String getRuleMessage(String aMsgDescr)
  {
    String ruleMessage = aMsgDescr;

    // A leading tab means the message is already resolved
    if ((ruleMessage == null || ruleMessage.length() == 0 || ruleMessage.charAt(0) == '\t')
        || !PRException.mLookUpRuleMessages.get().booleanValue())
    {
      return ruleMessage;
    }

    try
    {
      PRThread thread = ThreadContainer.get();

      // A destroyed PegaThread cannot resolve rules, so the input is returned unchanged.
      if (thread != null && !((PegaThread) thread).isDestroyed())
      {
        PegaAPI api = (PegaAPI) thread.getPublicAPI();
        if (api != null)
        {
          ruleMessage = api.getRuleMessage(aMsgDescr);
        }
      }
    } // try
    catch (Throwable ex)
    {
      // fall back to the original message
      PRException.oLog.error("Problem during PRException.getRuleMessage: \"" + aMsgDescr + "\"", ex);
      PRException.oLog.error(ex);
    }

    // Returns the input when there is no thread, no public API, or the lookup throws.
    return ruleMessage;

  } // end getRuleMessage()

  /**
   * Indicates whether the {@link PRException#getRuleMessage(String)} will try to "look up" the passed in message argument
   * in rules before returning it.
   *
   * @return the mLookUpRuleMessages
   */
  public static boolean isLookUpRuleMessages()
  {
    return PRException.mLookUpRuleMessages.get().booleanValue();
  }

  /**
   * Set the flag that determines whether the {@link PRException#getRuleMessage(String)} will try to "look up" the passed in message argument in rules before returning it.
   *
   * @param lookUpRuleMessages
   *        the mLookUpRuleMessages to set
   * @return the previous flag.
   */
  public static boolean setLookUpRuleMessages(boolean lookUpRuleMessages)
  {
    // Returns the previous value so a caller can turn lookup off temporarily and restore it in a
    // finally block.
    boolean previousValue = PRException.mLookUpRuleMessages.get().booleanValue();
    PRException.mLookUpRuleMessages.set(lookUpRuleMessages);
    return previousValue;
  }

}
