package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * {@link ProcessingStatus} records one or more processing status messages in an
 * internal summarized form, which can later used to produce corresponding text.
 */
public class ProcessingStatusImpl implements ProcessingStatus
{

  /**
   * Registering at class load records this file's revision string with ModuleVersion; the field is
   * otherwise only held.
   */
  private final static String VERSION = ModuleVersion.register("$Id: ProcessingStatusImpl.java 43626 2013-01-14 17:44:57Z PaulKinsky $");

  /**
   * Static, so one flag is shared by every instance. Setting it through any status changes
   * logMissingMessages() for all of them.
   */
  public static boolean gLogMissingMessages = false;

  /**
   * Stays false until the first clearForReuse(). After that the settings lookup is never repeated
   * for the life of the class.
   */
  private static boolean gCheckedLogMissingMessagesPreference = false;

  
  private static final LogHelper oLog = new LogHelper(ProcessingStatusImpl.class);


  /**
   * Null after the no-argument constructor or clearForReuse(). Message text lookups and
   * updateMethodStatus() need it set by initialize() or set(ProcessingStatus).
   */
  private IPRThread mThread;

  // described by these three
  private int mFirstWorstSeverity;
  /**
   * Kept raw, including any leading "(ClassName)" prefix. Getters strip the prefix, but copies
   * between statuses keep it.
   */
  private String mFirstWorstMessageName;
  private String mFirstWorstMessageParms;
  // not usually used
  private String mFirstWorstMessage;

  // previous worst status [for postponing rollback]
  private int mPreviousWorstSeverity;
  /**
   * Only one level of history is kept. Each set() overwrites these fields, so backoutWorst() can
   * undo only the most recent worsening.
   */
  private String mPreviousWorstMessageName;
  private String mPreviousWorstMessageParms;
  private String mPreviousWorstMessage;

  // latest message added with non-worst severity. Overwritten for every add
  private int mLastAddedSeverity;
  private String mLastAddedMessageName;
  private String mLastAddedMessageParms;
  // not usually used
  private String mLastAddedMessage;

  /**
   * Not touched by add() or set(). It is reset only by clear(), clearForReuse() and
   * backoutWorst().
   */
  private Throwable mThrowable;

  /***************************************************************************
   * Constructors
   * 
   **************************************************************************/

  public ProcessingStatusImpl()
  {
  }

  /**
   * Creates a new ProcessingStatusImplementation with the associated
   * Thread. Per-request state information is reset.
   * 
   * @param aThread
   *          is the services requester thread for which this data is being
   *          collected.
   * @throws InvalidParameterException
   *           is thrown if aThread is null.
   */
  public ProcessingStatusImpl(PRThread aThread)
  {
    // Any state carried over is reset first, and the static log preference is read on the first
    // call.
    initialize(aThread);
  }

  /**
   * Add a processing status to this processing status. The input information is
   * added according to the following logic:
   * <ol>
   * <li>If the input status is {@link ProcessingStatus#SEVERITY_DONOTRECORD}
   * nothing is done.
   * <li>If the input status is more serious than this object's current status,
   * its data &#151; severity, message name, parameters, and message &#151; are
   * copied into this object and the data on the previous worst status is copied
   * into holding variables in case backout is desired (see
   * {@link #backoutWorst()}.
   * <li>Otherwise, the latest status added data variables are set in this
   * object to the input status' worst severity, message name, parameters and
   * message.
   * </ol>
   * 
   * @param aProcessingStatus
   *          is another ProcessingStatus object to be added to this object.
   * @return TRUE if the input status data was more serious and was copied into
   *         this object, otherwise FALSE.
   * @see #SEVERITY_DONOTRECORD
   */
  public boolean add(ProcessingStatus aProcessingStatus)
  {
    // The checks below cast the argument to ProcessingStatusImpl, so other ProcessingStatus
    // implementations are not accepted.
    if (aProcessingStatus == null)
    {
      throw new InvalidParameterException("aProcessingStatus", getClass().getName(), "add(ProcessingStatus)",
                                          "cannot be null");
   }
    if (aProcessingStatus.getWorstSeverity() == SEVERITY_DONOTRECORD)
    {
      return false;
    }
    // The comparison is strict, so an equal severity does not replace the worst entry. With a WARN
    // recorded, a later WARN goes to the latest fields and the first WARN stays as worst.
    if (isLessSevereThan(mFirstWorstSeverity, aProcessingStatus.getWorstSeverity()))
    {
      set(aProcessingStatus);
      return true;
    }
    else
    {
      // set latest status to supplied data
      mLastAddedSeverity = aProcessingStatus.getWorstSeverity();
      // False keeps the raw name with its class prefix, matching how names are stored here.
      mLastAddedMessageName = ((ProcessingStatusImpl) aProcessingStatus).getWorstMessageName(false);
      // The cached text is copied as is, and may be null if the source never resolved it.
      mLastAddedMessage = ((ProcessingStatusImpl) aProcessingStatus).mFirstWorstMessage;
      mLastAddedMessageParms = aProcessingStatus.getWorstMessageParms();
    }
    return false;
  }

  /**
   * Add the specified processing status data to this processing status object.
   * The input information is recorded according to the following logic:
   * <ol>
   * <li>If the specified severity is {@link ProcessingStatus#SEVERITY_DONOTRECORD}
   * nothing is done.
   * <li>If the specified status is more serious than this object's current
   * status, its data &#151; severity, message name and parameters are copied
   * into this object, and the message text is set to null. The data on the
   * previous worst status is copied into holding variables in case backout is
   * desired (see {@link #backoutWorst()}.
   * <li>Otherwise, the latest status added data variables are set in this
   * object: the severity, message name and parameters are set to the input
   * values and the message text is set to null.
   * </ol>
   * 
   * @param aSeverity
   *          is the error severity constant.
   * @param aMessageId
   *          is the description of the requested operation that failed, is
   *          guaranteed local, but not localized. Parameters may follow the
   *          name after a tab character.
   * @param aMessageParms
   *          can be null. If non-null, it should be a comma-delimited list of
   *          parameters that follow the message deparms syntax.
   * @return TRUE if the input status data was more serious and was copied into
   *         this object, otherwise FALSE.
   * @see #SEVERITY_DONOTRECORD
   */
  public boolean add(int aSeverity, String aMessageId, String aMessageParms)
  {
    if (aSeverity == SEVERITY_DONOTRECORD)
    {
      return false;
    }
    // This runs before the tab split below. set() does its own split when this branch is taken.
    if (isLessSevereThan(aSeverity))
    {
      set(aSeverity, aMessageId, aMessageParms);
      return true;
    }
    else
    {
      // The tab split applies only on this path. A name such as "Msg\tA,B" is stored as name "Msg"
      // with parms "A,B", and any aMessageParms passed in is replaced.
      int beginParms = aMessageId.indexOf('\t');
      if (beginParms > -1)
      {
        aMessageParms = aMessageId.substring(beginParms + 1);
        aMessageId = aMessageId.substring(0, beginParms);
      }
      // set latest status to supplied data
      mLastAddedSeverity = aSeverity;
      mLastAddedMessageName = aMessageId;
      mLastAddedMessageParms = aMessageParms;
      mLastAddedMessage = null;
    }
    return false;
  }

  /**
   * Restore the worst messages from the previous worst message data. This
   * method is normally called to backout of the current worst message and
   * substitute the previous or incremental feedback message.
   */
  public void backoutWorst()
  {
    // Restores only the single saved level. Previous is then reset to GOOD, so a second call
    // leaves the worst severity at GOOD.
    mFirstWorstSeverity = mPreviousWorstSeverity;
    mFirstWorstMessageName = mPreviousWorstMessageName;
    mFirstWorstMessageParms = mPreviousWorstMessageParms;
    mFirstWorstMessage = mPreviousWorstMessage;
    mPreviousWorstSeverity = SEVERITY_GOOD;
    mPreviousWorstMessageName = "";
    mPreviousWorstMessageParms = null;
    mPreviousWorstMessage = null;
    // Latest fields are reset to GOOD rather than copied from the restored worst values.
    mLastAddedSeverity = SEVERITY_GOOD;
    mLastAddedMessageName = "";
    mLastAddedMessageParms = null;
    mLastAddedMessage = null;
    mThrowable = null;
  }

  /**
   * Clear the ProcessingStatus of messages by setting all severities to
   * {@link #SEVERITY_GOOD}.
   */
  public void clear()
  {
    // Logs only when there is something to discard. The severity is checked first so a debug check
    // is skipped for good statuses.
    if (mFirstWorstSeverity != SEVERITY_GOOD && oLog.isDebugEnabled())
    {
      oLog.debug("clearing status: " + mFirstWorstMessageName);
    }
    mFirstWorstSeverity = SEVERITY_GOOD;
    mFirstWorstMessageName = "";
    mFirstWorstMessageParms = null;
    mFirstWorstMessage = null;
    mPreviousWorstSeverity = SEVERITY_GOOD;
    mPreviousWorstMessageName = "";
    mPreviousWorstMessageParms = null;
    mPreviousWorstMessage = null;
    mLastAddedSeverity = SEVERITY_GOOD;
    mLastAddedMessageName = "";
    mLastAddedMessageParms = null;
    mLastAddedMessage = null;
    mThrowable = null;
  }

  /**
   * Get the latest message text to have been added. The returned message is
   * either the latest added message or the worst message that was added when
   * the worst severity was last encountered. The text is retrieved from the
   * message catalog by using the latest message name, message parms, and
   * message severity.
   * 
   * @return the latest added status message text.
   */
  public String getLatestMessage()
  {
    // The resolved text is cached in the field. Later calls pass it back to the evaluator along
    // with the name and parms.
    return (mLastAddedMessage = mThread.getMessageEvaluator().getMessage(mLastAddedSeverity, mLastAddedMessage,
                                                                         mLastAddedMessageName, mLastAddedMessageParms));
  }

  /**
   * Get the latest message parameters to have been added. This is either the
   * parameters for the latest message or the worst message that was added when
   * the worst severity was last encountered.
   * 
   * @return the latest added status message parameters.
   */
  public String getLatestMessageParms()
  {
    return mLastAddedMessageParms;
  }

  /**
   * Get the latest message name to have been added. This is either the name for
   * the latest message or the worst message that was added when the worst
   * severity was last encountered.
   * 
   * @return the latest added status message name.
   */
  public String getLatestMessageName()
  {
    // A name of "(Cls)Msg" is returned as "Msg".
    return getMessageNameWithoutClassName(mLastAddedMessageName);
  }

  /**
   * Get the latest status severity level that was added. This is either the
   * latest message severity or the worst severity that was added when the
   * worst severity was last encountered.
   * 
   * @return the latest added status severity.
   * @see ProcessingStatus#getLatestSeverityText()
   */
  public int getLatestSeverity()
  {
    return mLastAddedSeverity;
  }

  /**
   * Get latest processing status severity constant text: "GOOD", "INFO", "WARN",
   * "FAIL" or "DONOTRECORD", or "UNKNOWN" for any other value.
   * 
   * @return latest added status severity text.
   */
  public String getLatestSeverityText()
  {
    String severityText = null;
    switch (getLatestSeverity())
    {
      // Text values follow the constant names. Any other int maps to "UNKNOWN" instead of
      // throwing.
      case SEVERITY_GOOD:
        severityText = "GOOD";
      break;
      case SEVERITY_DONOTRECORD:
        severityText = "DONOTRECORD";
      break;
      case SEVERITY_INFO:
        severityText = "INFO";
      break;
      case SEVERITY_WARN:
        severityText = "WARN";
      break;
      case SEVERITY_FAIL:
        severityText = "FAIL";
      break;
      default:
        severityText = "UNKNOWN";
    }
    return severityText;
  }

  /**
   * Get the worst message text. The text is retrieved from the message
   * catalog by using the worst message name, message parms, and message
   * severity.
   * 
   * @return the worst status message text.
   */
  public String getWorstMessage()
  {
    // The resolved text is cached in the worst message field, which set() resets to null whenever
    // the worst status changes.
    return (mFirstWorstMessage = mThread.getMessageEvaluator().getMessage(mFirstWorstSeverity, mFirstWorstMessage,
                                                                          mFirstWorstMessageName, mFirstWorstMessageParms));
  }

  /**
   * Get the worst status message parameters.
   * 
   * @return the worst status message parameters.
   */
  public String getWorstMessageParms()
  {
    return mFirstWorstMessageParms;
  }

  /**
   * Get the worst status message name, without any leading parenthesized
   * class name.
   * 
   * @return the worst status message name.
   */
  public String getWorstMessageName()
  {
    return getWorstMessageName(true);
  }

  /**
   * Passing false is used when copying between statuses, so the prefix is preserved.
   */
  private String getWorstMessageName(boolean trimClassName)
  {
    if (trimClassName)
    {
      return getMessageNameWithoutClassName(mFirstWorstMessageName);
    }
    else
    {
      return mFirstWorstMessageName;
    }
  }

  // strips a leading "(ClassName)" prefix from the message name
  private static String getMessageNameWithoutClassName(String rawMessageName)
  {
    String messageNameWithoutClassName = rawMessageName;
    // Only a leading "(" triggers stripping. With no ")", indexOf gives -1 and substring(0)
    // returns the whole name. For "(A)B" the result is "B". The argument must not be null; the
    // fields start as "".
    if (rawMessageName.startsWith("("))
    {
      int suffixIndex = rawMessageName.indexOf(")");
      messageNameWithoutClassName = rawMessageName.substring(suffixIndex+1);
    }
    return messageNameWithoutClassName;
  }

  /**
   * Get the worst status severity level.
   * 
   * @return the worst status severity level.
   */
  public int getWorstSeverity()
  {
    return mFirstWorstSeverity;
  }

  /**
   * Returns the Thread used for this processing status.
   * 
   * @return the thread associated with the ProcessingStatus.
   */
  public PRThread getThread()
  {
    return mThread;
  }

  /**
   * Initialize this processing status for the specified Thread. This also
   * clears any message data stored by this object.
   * 
   * @param aThread
   *          is the services requester thread for which this data is being
   *          collected.
   * @throws InvalidParameterException
   *           is thrown if aThread is null.
   */
  public void initialize(PRThread aThread)
  {
    // This runs before the null check. A null thread therefore leaves the object cleared, with
    // mThread null, when the exception is thrown.
    clearForReuse();
    if (aThread == null)
    {
      throw new InvalidParameterException("aThread", getClass().getName(), "ProcessingStatusImpl(PRThread)",
                                          "cannot be null");
    }
    mThread = (IPRThread) aThread;
  }

  /**
   * Clear the data owned by this processing status so it gets reinitialized
   * properly for reuse.
   */
  public void clearForReuse()
  {
    mThread = null;
    mFirstWorstSeverity = SEVERITY_GOOD;
    mFirstWorstMessageName = "";
    mFirstWorstMessageParms = null;
    mFirstWorstMessage = null;
    mPreviousWorstSeverity = SEVERITY_GOOD;
    mPreviousWorstMessageName = "";
    mPreviousWorstMessageParms = null;
    mPreviousWorstMessage = null;
    mLastAddedSeverity = SEVERITY_GOOD;
    mLastAddedMessageName = "";
    mLastAddedMessageParms = null;
    mLastAddedMessage = null;
    mThrowable = null;
    if (!gCheckedLogMissingMessagesPreference)
    {
      // Only an exact case-insensitive "true" turns logging on. A missing or other value sets it
      // off.
      String logMsgsString = PREngineProvider.getExec().getSettings().getSetting("database/logundefinedmessages");
      if (logMsgsString != null && logMsgsString.equalsIgnoreCase("true"))
      {
        oLog.info("Logging undefined messages set to TRUE.");
        setLogMissingMessages(true);
      }
      else
      {
        oLog.info("Logging undefined messages set to FALSE.");
        setLogMissingMessages(false);
      }
      // This flag is set after the preference is applied. Two first calls running at once may both
      // read the setting, with the same result.
      gCheckedLogMissingMessagesPreference = true;
    }
  }

  /**
   * Is the specified severity more serious then this status severity level?
   * 
   * @param aSeverity is the severity constant to compare to this severity level
   *          [any one of the SEVERITY_* constants].
   * @return TRUE if the specified severity is more serious [has a higher value],
   *         FALSE otherwise.
   * @throws InvalidParameterException
   *           is thrown if aSeverity is not a SEVERITY_* constant.
   */
  public boolean isLessSevereThan(int aSeverity)
  {
    // The public form rejects values outside the SEVERITY_* set. The static helper below does no
    // validation.
    if (!validifySeverity(aSeverity))
    {
      throw new InvalidParameterException("aSeverity", getClass().getName(), "isLessSevereThan(int)",
                                          "must be a SEVERITY_* constant");
    }
    return isLessSevereThan(mFirstWorstSeverity, aSeverity);
  }

  /**
   * Is the second severity specified more serious then the first severity?
   * 
   * @param aSeverity1
   *          is the first severity constant to compare to the second severity
   *          [any one of the SEVERITY_* constants].
   * @param aSeverity2
   *          is the second severity constant to compare to the first severity
   *          [any one of the SEVERITY_* constants].
   * @return TRUE if the second severity is more serious [has a higher value],
   *         FALSE otherwise.
   */
  protected static boolean isLessSevereThan(int aSeverity1, int aSeverity2)
  {
    // This relies on severity constants being ordered by seriousness as plain ints. Equal values
    // return false.
    return aSeverity1 < aSeverity2;
  }

    
  /**
   * Can the calling code ask if it should log missing/undefined messages?  The default is FALSE at
   * startup, based on the 'database/logundefinedmessages' DSE setting.
   * 
   * @return TRUE if instructed to log missing messages, FALSE otherwise.
   */
  public boolean logMissingMessages()
  {
    return gLogMissingMessages;
  }

  /**
   * Can the calling code set a flag that indicates to log missing/undefined messages?
   * The startup default is FALSE, based on the 'database/logundefinedmessages' DSE setting.
   */
  public void setLogMissingMessages(boolean aLogMissingMessages)
  {
    gLogMissingMessages = aLogMissingMessages;
  }
        
  /**
   * Set the processing status to the specified values. Nothing is done if the
   * input severity is {@link ProcessingStatus#SEVERITY_DONOTRECORD}. Otherwise,
   * any previous worst field values are copied into the previous worst fields,
   * the worst fields are set to the input information, and the latest status
   * field values are set to the worst values
   * 
   * @param aSeverity
   *          is the error severity constant.
   * @param aMessageId
   *          is the description of the requested operation that failed, is
   *          guaranteed local, but not localized.
   * @param aMessageParms
   *          can be null. If non-null, it should be a comma-delimited list of
   *          parameters that follow the message deparms syntax.
   * @throws InvalidParameterException
   *           is thrown if aSeverity is not a SEVERITY_* constant or if
   *           aMessageId is null.
   */
  public void set(int aSeverity, String aMessageId, String aMessageParms)
  {
    // DONOTRECORD is checked before validation. It is silently ignored, not rejected.
    if (aSeverity == SEVERITY_DONOTRECORD)
    {
      return;
    }
    if (!validifySeverity(aSeverity))
    {
      throw new InvalidParameterException("aSeverity", getClass().getName(), "set(int, String, String)",
                                          "must be a SEVERITY_* constant");
    }
    if (aMessageId == null)
    {
      throw new InvalidParameterException("aMessageId", getClass().getName(), "set(int, String, String)",
                                          "cannot be null");
    }
    // A tab in the id overrides aMessageParms. "Msg\tX" becomes name "Msg" with parms "X".
    int beginParms = aMessageId.indexOf('\t');
    if (beginParms > -1)
    {
      aMessageParms = aMessageId.substring(beginParms + 1);
      aMessageId = aMessageId.substring(0, beginParms);
    }
    // set previous worst status to previous worst data
    mPreviousWorstSeverity = mFirstWorstSeverity;
    mPreviousWorstMessageName = mFirstWorstMessageName;
    mPreviousWorstMessageParms = mFirstWorstMessageParms;
    mPreviousWorstMessage = mFirstWorstMessage;
    // set worst status to supplied data
    mFirstWorstSeverity = aSeverity;
    mFirstWorstMessageName = aMessageId;
    mFirstWorstMessageParms = aMessageParms;
    // clear the message because error message substitution hasn't been done
    // yet: this prevents errors that aren't tested for from obscuring the
    // real cause of this message.
    mFirstWorstMessage = null;
    // set latest status to worst data - no point to clear these or 
    // leave them stale
    mLastAddedSeverity = mFirstWorstSeverity;
    mLastAddedMessageName = mFirstWorstMessageName;
    mLastAddedMessageParms = mFirstWorstMessageParms;
    mLastAddedMessage = mFirstWorstMessage;
  }

  /**
   * Set the processing status to the specified processing status object. Nothing is done if the
   * input severity is {@link ProcessingStatus#SEVERITY_DONOTRECORD}. Otherwise, any previous worst 
   * field values are copied into the previous worst fields, the worst fields are set to the
   * input information, and the latest status field values are set to the worst values.
   * 
   * @param aProcessingStatus is the specified ProcessingStatus object whose values are
   * copied into the current status object.
   */
  public void set(ProcessingStatus aProcessingStatus)
  {
    if (aProcessingStatus == null)
    {
      throw new InvalidParameterException("aProcessingStatus", getClass().getName(), "set(ProcessingStatus)",
                                          "cannot be null");
    }
    if (aProcessingStatus.getWorstSeverity() == SEVERITY_DONOTRECORD)
    {
      return;
    }
    // set previous worst status to previous worst data
    mPreviousWorstSeverity = mFirstWorstSeverity;
    mPreviousWorstMessageName = mFirstWorstMessageName;
    mPreviousWorstMessageParms = mFirstWorstMessageParms;
    mPreviousWorstMessage = mFirstWorstMessage;
    // set worst status to supplied data
    mFirstWorstSeverity = aProcessingStatus.getWorstSeverity();
    // The source is cast to ProcessingStatusImpl to reach its raw name and cached text.
    mFirstWorstMessageName = ((ProcessingStatusImpl) aProcessingStatus).getWorstMessageName(false);
    mFirstWorstMessage = ((ProcessingStatusImpl) aProcessingStatus).mFirstWorstMessage;
    mFirstWorstMessageParms = aProcessingStatus.getWorstMessageParms();
    // set latest status to worst data
    mLastAddedSeverity = mFirstWorstSeverity;
    mLastAddedMessageName = mFirstWorstMessageName;
    mLastAddedMessageParms = mFirstWorstMessageParms;
    mLastAddedMessage = mFirstWorstMessage;
    // set this processing status to the copied status thread
    mThread = (IPRThread) aProcessingStatus.getThread();
  }

  /**
   * Update the method status based on the highest severity. The method status
   * is set to "Good" for good or unrecorded severities. Otherwise it is set to
   * "Info: ", "Warn: " or "Fail: " followed by the worst message name and, if
   * present, a tab and the worst message parameters.
   */
  public void updateMethodStatus()
  {
    ClipboardPageAPI threadPage = (ClipboardPageAPI) mThread.getThreadPage();
    StringBuilder sb = null;
    switch (getWorstSeverity())
    {
      // Default covers FAIL and any unrecognized severity, so both are written as "Fail: ".
      default:
      {
        // Each builder acquired here is released by exchangeForString() below. The GOOD branch
        // returns without acquiring one.
        sb = StringBuilderFactory.acquire(2048);
        sb.append("Fail: ").append(getWorstMessageName(false));
      }
      break;
      case SEVERITY_WARN:
      {
        sb = StringBuilderFactory.acquire(2048);
        sb.append("Warn: ").append(getWorstMessageName(false));
      }
      break;
      case SEVERITY_INFO:
      {
        sb = StringBuilderFactory.acquire(2048);
        sb.append("Info: ").append(getWorstMessageName(false));
      }
      break;
      // DONOTRECORD is treated as good. The property is written only when it is missing or differs
      // from "Good".
      case SEVERITY_DONOTRECORD:
      case SEVERITY_GOOD:
      {
        // avoid adding duplicate information to the clipboard
        String curValue = threadPage.getStringIfPresent("pxMethodStatus", true);
        if (curValue == null || !curValue.equals("Good"))
          ((ClipboardPropertyAPI) threadPage.getProperty("pxMethodStatus")).setValue("Good", true);

        return;
      }
    }
    // Parms are appended after a tab, the same separator set() splits on. For example "Warn:
    // Msg\tA,B".
    String params = getWorstMessageParms();
    if (params != null)
    {
      sb.append("\t");
      sb.append(params);
    }
    String sts = StringBuilderFactory.exchangeForString(sb);
    threadPage.putString("pxMethodStatus", sts);
  }

  /**
   * Test that the specified status severity level is a valid severity level,
   * i.e. any one of the SEVERITY_* constants.
   * 
   * @param aSeverity
   *          is the status severity to check [any one of the SEVERITY_*
   *          constants].
   * @return TRUE if the input parameter is a valid severity level, FALSE
   *         otherwise.
   */
  protected static boolean validifySeverity(int aSeverity)
  {
    // This list must stay in step with the cases in getLatestSeverityText() and
    // updateMethodStatus().
    switch (aSeverity)
    {
      case SEVERITY_GOOD:
      case SEVERITY_DONOTRECORD:
      case SEVERITY_INFO:
      case SEVERITY_WARN:
      case SEVERITY_FAIL:
        return true;
      default:
        return false;
    }
  }

  public void setThrowable(Throwable aRe)
  {
    mThrowable = aRe;
  }

  public Throwable getThrowable()
  {
    return mThrowable;
  }

}
