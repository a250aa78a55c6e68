/*
 * Tracks one thread's processing status in three slots, each holding a severity, message name,
 * parameters and evaluated message text: the worst status recorded, the worst it replaced, and the
 * most recently added one. Callers feed statuses through add, which promotes an entry to worst
 * only when its severity is strictly higher and otherwise stores it only as the latest; set always
 * promotes, shifting the old worst into the previous slot, and backoutWorst undoes one such step.
 * Message text is built only when asked for, through the thread's message evaluator, and stored
 * back into its slot. A flag shared by all instances, read once from settings, controls logging of
 * undefined messages.
 */
package com.lanritec.belvarex.engine.context;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.generator.RuleDependencyInformation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.database.Database;

public class ProcessingStatusImpl implements ProcessingStatus
{
  public static final String COPYRIGHT = 
  "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: ProcessingStatusImpl.java,v 1.24 2006/12/07 20:43:31 devuser Exp $");

  /**
   * Static, so one value applies to every instance; setLogMissingMessages and the first
   * clearForReuse write it.
   */
  static boolean gLogMissingMessages = false;

  /**
   * Set after the first settings lookup so later clearForReuse calls skip reading the setting
   * again.
   */
  private static boolean gCheckedLogMissingMessagesPreference = false;

  /**
   * cachedClass is null on first use, so classForName resolves the class and stores it before the
   * logger is built.
   */
  private static final LogHelper oLog =new LogHelper(ProcessingStatusImpl.cachedClass==null?(cachedClass= classForName("com.lanritec.belvarex.engine.context.ProcessingStatusImpl")):ProcessingStatusImpl.cachedClass);
  
  // source thread
  private PRThreadImpl mThread;

  // Worst processing status data
  private int    mFirstWorstSeverity;
  /**
   * Severity -1 means nothing recorded; a null message means the text has not been evaluated yet.
   */
  private String mFirstWorstMessageName;
  private String mFirstWorstMessageParms;
  private String mFirstWorstMessage;

  // Very previous worst processing status data
  private int    mPreviousWorstSeverity;
  /**
   * Holds the worst entry that the last set replaced, so backoutWorst can restore exactly one
   * step.
   */
  private String mPreviousWorstMessageName;
  private String mPreviousWorstMessageParms;
  private String mPreviousWorstMessage;
  
  // Most recently added processing status data
  private int    mLastAddedSeverity;
  /**
   * Mirrors the worst slot after set, but add fills it alone when the incoming status does not
   * outrank the worst.
   */
  private String mLastAddedMessageName;
  private String mLastAddedMessageParms;
  private String mLastAddedMessage;

  /**
   * Gets the rule message for the given message description, evaluated
   * through the thread of the given database.
   *
   * @param   aMsgDescr name of the message
   * @param   aDB database instance
   * @return  the localized string.
   *
   */
  public static String getRuleMessage(String aMsgDescr, Database aDB) 
  {
      // Only works for DatabaseImpl instances because of the cast; no rule dependency information
      // is passed to the evaluator.
      return ((DatabaseImpl) aDB).getThread().getMessageEvaluator().
          getRuleMessage(aMsgDescr, (RuleDependencyInformation) null);
  }

  /**
   * Leaves mThread null and all fields at Java defaults, so severity is 0 rather than -1 until
   * initialize runs.
   */
  public ProcessingStatusImpl() {}

  public ProcessingStatusImpl(PRThread aThread)
  {
    initialize(aThread);
  }

  public boolean add(ProcessingStatus aProcessingStatus)
  {
    if( aProcessingStatus == null ) throw new InvalidParameterException("aProcessingStatus", getClass().getName(), "add(ProcessingStatus)", "cannot be null");
    // Severity 0 (DONOTRECORD) is ignored entirely: no slot changes and the result is false.
    if ( aProcessingStatus.getWorstSeverity() == 0)
    {
        return false;
    }
    // Strict comparison, so an equal severity does not replace the worst; with worst 20 and
    // incoming 20 the entry only becomes the latest.
    if( isLessSevereThan(mFirstWorstSeverity, aProcessingStatus.getWorstSeverity()) )
    {
      set(aProcessingStatus);
      return true;
    }
    else
    {        
      mLastAddedSeverity = aProcessingStatus.getWorstSeverity();
      mLastAddedMessageName = aProcessingStatus.getWorstMessageName();
      // Copies the source's stored text, which may be null and then gets evaluated later by
      // getLatestMessage; the cast requires the source to be this class.
      mLastAddedMessage = ((ProcessingStatusImpl) aProcessingStatus).mFirstWorstMessage;
      mLastAddedMessageParms = aProcessingStatus.getWorstMessageParms();
      return false;
    }
  }

  public boolean add(int aSeverity, String aMessageId, String aMessageParms)
  {
    if ( aSeverity == 0)
    {
        return false;
    }
    // The check validates the severity first, so a value outside the five constants throws here; 0
    // already returned above.
    if( isLessSevereThan(aSeverity) )
    {
      set(aSeverity, aMessageId, aMessageParms);
      return true;
    }
    else
    {
      //Parms embedded after a tab inside aMessageId replace aMessageParms.
      int beginParms = aMessageId.indexOf('\t');
      // For "MSG\tp1" the name becomes "MSG" and the parameters "p1", discarding the aMessageParms
      // argument.
      if (beginParms>-1) {
        aMessageParms = aMessageId.substring(beginParms+1);
        aMessageId = aMessageId.substring(0,beginParms);
      }
      mLastAddedSeverity = aSeverity;
      mLastAddedMessageName = aMessageId;
      mLastAddedMessageParms = aMessageParms;
      // Cleared so getLatestMessage builds the text from the new name and parameters.
      mLastAddedMessage = null;
      return false;
    }
  }

	/**
	 * Throw out most worst status event.  This cannot go any farther though
	 * or it will lose the most worst status data.
	 */
  public void backoutWorst()
  {
    // After this the previous slot is reset, so a second call copies severity -1 and an empty name
    // into the worst slot.
    mFirstWorstSeverity = mPreviousWorstSeverity;
    mFirstWorstMessageName = mPreviousWorstMessageName;
    mFirstWorstMessageParms = mPreviousWorstMessageParms;
    mFirstWorstMessage = mPreviousWorstMessage;
    mPreviousWorstSeverity = -1;
    mPreviousWorstMessageName = "";
    mPreviousWorstMessageParms = null;
    mPreviousWorstMessage = null;
    mLastAddedSeverity = -1;
    mLastAddedMessageName = "";
    mLastAddedMessageParms = null;
    mLastAddedMessage = null;
   }

  public void clear()
  {
    // Logs only when a status was actually recorded.
    if ((mFirstWorstSeverity != -1) && oLog.isDebugEnabled())
      oLog.debug("clearing status: "+mFirstWorstMessageName);
    // Unlike clearForReuse, the thread is kept so the instance stays usable.
    mFirstWorstSeverity    = -1;
    mFirstWorstMessageName = "";
    mFirstWorstMessageParms = null;
    mFirstWorstMessage = null;
    mPreviousWorstSeverity    = -1;
    mPreviousWorstMessageName = "";
    mPreviousWorstMessageParms = null;
    mPreviousWorstMessage = null;
    mLastAddedSeverity    = -1;
    mLastAddedMessageName = "";
    mLastAddedMessageParms = null;
    mLastAddedMessage = null;
  }

  public String getLatestMessage()
  {
    // The cached text is passed in and the result stored back, so the evaluator can reuse it on
    // later calls; mThread must be set.
    mLastAddedMessage =
         mThread.getMessageEvaluator().getMessage(mLastAddedSeverity,
                                                    mLastAddedMessage,
                                                    mLastAddedMessageName,
                                                    mLastAddedMessageParms);
    return mLastAddedMessage;
  }

  public String getLatestMessageParms()
  {
    return mLastAddedMessageParms;
  }

  public String getLatestMessageName()
  {
    return mLastAddedMessageName;
  }

  public int getLatestSeverity()
  {
    return mLastAddedSeverity;
  }

  public String getLatestSeverityText()
  {
    String severityText = null;
    // Maps the five severity constants to names; any other value, such as the 0 of an
    // uninitialized instance, can only reach here through the default branch as UNKNOWN.
    switch( getLatestSeverity  ())
    {
      case -1:
        severityText = "GOOD";
        break;
      case 0:
        severityText = "DONOTRECORD";
        break;
      case 10:
        severityText = "INFO";
        break;
      case 20:
        severityText = "WARN";
        break;
      case 30:
        severityText = "FAIL";
        break;
      default:
        severityText = "UNKNOWN";
        break;
    }
    return severityText;
  }

  public String getWorstMessage()
  {
    // Same lazy evaluation as getLatestMessage, applied to the worst slot.
    mFirstWorstMessage =
         mThread.getMessageEvaluator().getMessage(mFirstWorstSeverity,
                                                    mFirstWorstMessage,
                                                    mFirstWorstMessageName,
                                                    mFirstWorstMessageParms);
    return mFirstWorstMessage;
  }

  public String getWorstMessageParms()
  {
    return mFirstWorstMessageParms;
  }

  public String getWorstMessageName()
  {
    return mFirstWorstMessageName;
  }

  public int getWorstSeverity()
  {
    return mFirstWorstSeverity;
  }

  public PRThread getThread()
  {
    return mThread;
  }

  public void initialize(PRThread aThread)
  {
    // Runs before the null check, so a null thread still leaves the instance reset with no thread.
    clearForReuse();
    if( aThread == null ) throw new InvalidParameterException("aThread", getClass().getName(), "ProcessingStatusImpl(PRThread)", "cannot be null");
    
    mThread = (PRThreadImpl) aThread;
  }

  public void clearForReuse()
  {
    mThread = null;

    mFirstWorstSeverity    = -1;
    mFirstWorstMessageName = "";
    mFirstWorstMessageParms = null;
    mFirstWorstMessage = null;

    mPreviousWorstSeverity    = -1;
    mPreviousWorstMessageName = "";
    mPreviousWorstMessageParms = null;
    mPreviousWorstMessage = null;

    mLastAddedSeverity    = -1;
    mLastAddedMessageName = "";
    mLastAddedMessageParms = null;
    mLastAddedMessage = null;

    // check once whether missing messages should be logged
    if (! gCheckedLogMissingMessagesPreference)
    {
      // Only a case-insensitive "true" enables logging; a missing or other value disables it.
      String logMsgsString = Settings.getSetting("database/logundefinedmessages");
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
      gCheckedLogMissingMessagesPreference = true;
    }

  }

  public boolean isLessSevereThan(int aSeverity)
  {
    // Rejects any value other than -1, 0, 10, 20 or 30.
    if( !validifySeverity(aSeverity) ) throw new InvalidParameterException("aSeverity", getClass().getName(), "isLessSevereThan(int)", "must be a SEVERITY_* constant");
    return isLessSevereThan(mFirstWorstSeverity, aSeverity);
  }

  protected static boolean isLessSevereThan(int aSeverity1, int aSeverity2)
  {
    // Higher numbers are more severe, so -1 is below every recorded severity and any first entry
    // wins.
    return ( aSeverity1 < aSeverity2 );
  }

  public boolean logMissingMessages()
  {
      return gLogMissingMessages;
  }

  public void setLogMissingMessages(boolean aLogMissingMessages)
  {
    // Changes the shared flag for every instance, not just this one.
    gLogMissingMessages = aLogMissingMessages;
  }

  public void set(int aSeverity, String aMessageId, String aMsgParms)
  {
    // Severity 0 returns before validation and before the null check on aMessageId.
    if( aSeverity == 0)
    {
        return;
    }        
    if( !validifySeverity(aSeverity) ) throw new InvalidParameterException("aSeverity", getClass().getName(), "set(int, String, String)", "must be a SEVERITY_* constant");
    if( aMessageId  == null ) throw new InvalidParameterException("aMessageId", getClass().getName(), "set(int, String, String)", "cannot be null");

    //Parms embedded after a tab inside aMessageId replace aMsgParms.
    int beginParms = aMessageId.indexOf('\t');
    if (beginParms>-1) 
    {
        aMsgParms = aMessageId.substring(beginParms+1);
        aMessageId = aMessageId.substring(0,beginParms);
    }

    // The current worst moves to the previous slot so backoutWorst can bring it back.
    mPreviousWorstSeverity = mFirstWorstSeverity;
    mPreviousWorstMessageName = mFirstWorstMessageName;
    mPreviousWorstMessageParms = mFirstWorstMessageParms;
    mPreviousWorstMessage = mFirstWorstMessage;

    mFirstWorstSeverity    = aSeverity;
    mFirstWorstMessageName = aMessageId;
    mFirstWorstMessageParms = aMsgParms;
    // Cleared so getWorstMessage evaluates text for the new name and parameters.
    mFirstWorstMessage     = null;

    // The latest slot always matches the worst after a set.
    mLastAddedSeverity    = mFirstWorstSeverity ;
    mLastAddedMessageName = mFirstWorstMessageName  ;
    mLastAddedMessageParms = mFirstWorstMessageParms  ;
    mLastAddedMessage     = mFirstWorstMessage        ;
  }

  public void set(ProcessingStatus aProcessingStatus)
  {
    if( aProcessingStatus == null ) throw new InvalidParameterException("aProcessingStatus", getClass().getName(), "set(ProcessingStatus)", "cannot be null");
    //Don't bother setting if source is not recorded
    if( aProcessingStatus.getWorstSeverity() == 0)
    {
        return;
    }        

    // No severity comparison here: a less severe source still replaces the worst; add performs the
    // comparison before calling this.
    mPreviousWorstSeverity = mFirstWorstSeverity;
    mPreviousWorstMessageName = mFirstWorstMessageName;
    mPreviousWorstMessageParms = mFirstWorstMessageParms;
    mPreviousWorstMessage = mFirstWorstMessage;

    mFirstWorstSeverity    = aProcessingStatus.getWorstSeverity();
    mFirstWorstMessageName = aProcessingStatus.getWorstMessageName();
    // Copy the stored message rather than evaluating it through getWorstMessage().
    mFirstWorstMessage     = ((ProcessingStatusImpl) aProcessingStatus).mFirstWorstMessage;
    mFirstWorstMessageParms  = aProcessingStatus.getWorstMessageParms()  ;
    //set mLast to match mFirst.
    mLastAddedSeverity    = mFirstWorstSeverity  ;
    mLastAddedMessageName = mFirstWorstMessageName  ;
    mLastAddedMessageParms = mFirstWorstMessageParms  ;
    mLastAddedMessage     = mFirstWorstMessage        ;
    //take over the source's thread
    mThread = (PRThreadImpl) aProcessingStatus.getThread();
  }

  public void updateMethodStatus()
  {
    // Writes a summary of the worst status into the pxMethodStatus property of the thread's page.
    ClipboardProperty status = mThread.getThreadPage().getProperty("pxMethodStatus");
    //Do an estimate - perhaps actual is same amount -
    // but if needs expansion, just let StringBuffer deal with it.
    StringBuffer sb = null;
    // -1 and 0 give "Good", 10 "Info", 20 "Warn", and any other value, including 30, "Fail";
    // severity 20 with name "X" yields "Warn: X".
    switch (getWorstSeverity())
    {
      case -1:
      case 0:
        status.setValue("Good");
        return;
      case 10:
        sb = StringBufferFactory.acquire(2048);
        sb.append("Info: ").append(getWorstMessageName());
        break;
      case 20:
        sb = StringBufferFactory.acquire(2048);
        sb.append("Warn: ").append(getWorstMessageName());
        break;
      default:
        sb = StringBufferFactory.acquire(2048);
        sb.append("Fail: ").append(getWorstMessageName());
        break;
    }
    String sts = StringBufferFactory.exchangeForString(sb);
    status.setValue(sts);
  }

  /**
   * Accepts exactly the five severity constants and nothing else.
   */
  protected static boolean validifySeverity(int aSeverity)
  {
    boolean result = true;

    switch( aSeverity )
    {
      case -1:
      case 0:
      case 10:
      case 20:
      case 30:
        break;
      default:
        result = false;
    }

    return result;    
  }

	static Class cachedClass;
	
	/**
	 * Turns the checked ClassNotFoundException into an error so the call can sit in a static field
	 * initializer.
	 */
	static Class classForName(String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
