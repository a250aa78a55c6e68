/*
 * Writes declarative-engine events for one thread to its own log file, with each event kind
 * switched on by one bit of a settings mask. capture(int) opens the file and writes a header when
 * a nonzero mask arrives and no writer is open. A zero mask closes the file. In both cases the
 * mask is then decoded into eight boolean flags. Each note method checks one flag and hands a
 * category, an event name, a property, a class context, a details field and a key to write(),
 * which formats the line and appends it. After a write error the writer is dropped and every flag
 * is cleared, so later notes are no-ops until capture is called again.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeReporter;
import com.lanritec.belvarex.exec.external.declare.infengine.IndexDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.VariableChange;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.AtomicChangeReferenceImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeCacheManagerImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.EagerDeclarativeCacheManagerMember;
import com.lanritec.belvarex.exec.internal.declare.util.DeclarativeReporterUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.infengine.IDeclarativeReporter;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.IOException;
import java.util.function.Supplier;

public class FileBasedDeclarativeReporter extends EagerDeclarativeCacheManagerMember
    implements DeclarativeReporter, IDeclarativeReporter
{
  private static final String VERSION = ModuleVersion.register("$Id: DeclarativeReporterImpl.java 121924 2015-01-27 06:43:39Z AlexMorgan $");

  private static final LogHelper oLog = new LogHelper(FileBasedDeclarativeReporter.class);

  /**
   * Turns the event fields plus the thread into the text of one log entry; used by every call to
   * write().
   */
  private final DeclarativeReporterMessageFormat loggingFormat;
  private PRThread mThread;
  /**
   * Null while reporting is off. Each capture flag is true only while this is non-null, because
   * capture() and write() clear the flags whenever they drop the writer.
   */
  private PRWriter mWriter;
  private boolean mCapturePropertyChange      = false;
  private boolean mCapturePropertyMayTrack    = false;
  private boolean mCapturePropertyTracked     = false;
  private boolean mCapturePropertyRead        = false;
  private boolean mCapturePropertyAutoChain   = false;
  private boolean mCaptureForwardChainExec    = false;
  private boolean mCaptureBackwardChainExec   = false;
  private boolean mCaptureForwardSave         = false;

  /**
   * The mask last accepted by capture(); it is reset to 0 when opening or writing the file fails.
   */
  private int mCurrentSettings = 0;

  protected FileBasedDeclarativeReporter(PRThread aThread, DeclarativeCacheManagerImpl aManager, DeclarativeReporterMessageFormat format)
  {
    super(aManager);
    mThread = aThread;
    loggingFormat = format;
  }

  /**
   * Used on shutdown and after a write error, so that no note method reaches a null writer.
   */
  private void disableAll()
  {
    mCapturePropertyChange      = false;
    mCapturePropertyMayTrack    = false;
    mCapturePropertyTracked     = false;
    mCapturePropertyRead        = false;
    mCapturePropertyAutoChain   = false;
    mCaptureForwardChainExec    = false;
    mCaptureBackwardChainExec   = false;
    mCaptureForwardSave         = false;
    mCurrentSettings            = 0;
  }

  /**
   * A nonzero mask given while a file is already open keeps that file and only swaps the flags.
   * For example, 0x21 with an open file enables only Property-Set and forward-chain rule events.
   */
  public void capture(int aSettings)
  {
    if (aSettings == 0)
    {
      if (mWriter != null)
      {
        try
        {
          mWriter.close();
        }
        catch (IOException ioEx)
        {
          // A failed close is only logged. The writer is still dropped below, so the next nonzero
          // capture starts a new file.
          oLog.error("Declarative reporting terminated due to exception", ioEx);
        }
        mWriter = null;
      }
      disableAll();
    }
    else if (mWriter == null) // enable reporting
    {
      try
      {
        // create the file and open the writer; the name carries the requestor, thread and current time
        String sFileName = "file://diagnostic:/DeclarativeReports/" 
          + mThread.getRequestor().getId() + "-"
          + mThread.getName() + "-"
          + Long.toString(System.currentTimeMillis()) + ".log";
        mWriter = new PRWriter(new PRFileInternal(sFileName), "UTF8");
        // The header goes in before any event line, so each file starts with it.
        writeHeader();
        oLog.infoForced("Started Declarative Reporting to: " + sFileName);
      }
      catch (IOException ioEx)
      {
        oLog.error("Declarative reporting terminated due to exception", ioEx);
        mWriter = null;
        // Forcing the mask to 0 makes the bit decoding below clear every flag and record 0, as if
        // reporting had been turned off.
        aSettings = 0;
      }
    }

    // Update all member variables with appropriate booleans
    mCapturePropertyChange      = ((aSettings & 1)    != 0);
    mCapturePropertyMayTrack    = ((aSettings & 2)    != 0);
    mCapturePropertyTracked     = ((aSettings & 4)    != 0);
    mCapturePropertyRead        = ((aSettings & 8)    != 0);
    mCapturePropertyAutoChain   = ((aSettings & 0x10) != 0);
    mCaptureForwardChainExec    = ((aSettings & 0x20) != 0);
    mCaptureBackwardChainExec   = ((aSettings & 0x40) != 0);
    mCaptureForwardSave         = ((aSettings & 0x80) != 0);

    // The whole mask is stored, including bits above 0x80 that set no flag. For example, 0x1FF is
    // recorded as is but enables the same eight events as 0xFF.
    mCurrentSettings = aSettings;
  }

  public int getCurrentSettings()
  {
    return mCurrentSettings;
  }

  /**
   * The key supplier is only called when the flag is set, so building the key costs nothing while
   * this event is off. A null supplier gives a null key.
   */
  public void notePropertyChange(String aPropertyName, String className, Supplier<String> key, String... additionalInfo)
  {
    if (mCapturePropertyChange)
    {
      write("Forward", "Property-Set", aPropertyName, className, null, (key!=null)?key.get():null, additionalInfo);
    }
  }

  public void notePropertyChangeMayTrack(String aPropertyName, String aOnClass, Supplier<String> key, String... additionalInfo)
  {
    if (mCapturePropertyMayTrack)
    {
      write("Forward", "Property-Set-May-Track", aPropertyName, aOnClass, null, (key!=null)?key.get():null, additionalInfo);
    }
  }

  /**
   * The change reference must be an AtomicChangeReferenceImpl, or the cast throws. Its change
   * class fills the class column and its rule instance key fills the details column.
   */
  public void notePropertyChangeTracked(String aPropertyName, AtomicChangeReference aChangeRef, Supplier<String> key, String... additionalInfo)
  {
    if (mCapturePropertyTracked) 
    {
      write("Forward", "Property-Set-Tracked-Change", aPropertyName, ((AtomicChangeReferenceImpl)aChangeRef).getChangeClass(), ((AtomicChangeReferenceImpl)aChangeRef).getRuleInsKey(), (key!=null)?key.get():null, additionalInfo);
    }
  }

  /**
   * Same as the String overload, but the property name is computed only when tracking is captured.
   * Here the name supplier must be non-null.
   */
  public void notePropertyChangeTracked(Supplier<String> aPropertyNameSupplier, AtomicChangeReference aChangeRef, Supplier<String> key, String... additionalInfo)
  {
    if (mCapturePropertyTracked)
    {
      write("Forward", "Property-Set-Tracked-Change", aPropertyNameSupplier.get(), ((AtomicChangeReferenceImpl)aChangeRef).getChangeClass(), ((AtomicChangeReferenceImpl)aChangeRef).getRuleInsKey(), (key!=null)?key.get():null, additionalInfo);
    }
  }

  /**
   * This event is gated by the read bit (8), not the auto-chain bit, and is logged as
   * Property-Get.
   */
  public void noteAutoChainCheck(String aPropertyName, String className, Supplier<String> key, String... additionalInfo)
  {
    if (mCapturePropertyRead)
    {
      write("Backward", "Property-Get", aPropertyName, className, null, (key!=null)?key.get():null, additionalInfo);
    }
  }

  public void noteAutoChainPerformed(String aPropertyName, AtomicChangeReference aChangeRef, Supplier<String> key, String... additionalInfo)
  {
    if (mCapturePropertyAutoChain)
    {
      write("Backward", "Property-Get-AutoChain", aPropertyName, ((AtomicChangeReferenceImpl)aChangeRef).getChangeClass(), ((AtomicChangeReferenceImpl)aChangeRef).getRuleInsKey(), (key!=null)?key.get():null, additionalInfo);
    }
  }

  /**
   * The event name is the flavor's name as given by the manager's inference engine, and the rule
   * key goes in the details column.
   */
  public void noteForwardChainRuleExecutionBegin(int flavor, String ruleKey, Supplier<String> key, String... additionalInfo)
  {
    if (mCaptureForwardChainExec)
    {
      write("Forward", mManager.getInferenceEngine().getFlavorName(flavor), null, null, ruleKey, (key!=null)?key.get():null, additionalInfo);
    }
  }

  /**
   * Everything is taken from the change itself: its path, its class and the pzInsKey of its
   * top-level page. The change must be non-null whenever forward-chain capture is on.
   */
  public void noteForwardChainRuleExecutionDone(int flavor, String ruleKey, VariableChange change, String[] additionalInfo)
  {
    if (mCaptureForwardChainExec)
    {
      write("Forward", mManager.getInferenceEngine().getFlavorName(flavor), change.getPropertyPath(), change.getClassName(), ruleKey, change.getProperty().getTopLevelPage().getString("pzInsKey"), additionalInfo);
    }
  }

  public void noteBackwardChainRuleExecuted(int flavor, String ruleKey, Supplier<String> key, String... additionalInfo)
  {
    if (mCaptureBackwardChainExec)
    {
      write("Backward", mManager.getInferenceEngine().getFlavorName(flavor), null, null, ruleKey, (key!=null)?key.get():null, additionalInfo);
    }
  }

  /**
   * Index writes and deletes, trigger runs, and page saves and deletes all share the 0x80 bit.
   */
  public void noteIndexWrite(IndexDefinition aIndexDef, String pageName, String context, Supplier<String> key, String... additionalInfo)
  {
    if (mCaptureForwardSave)
    {
      write("Forward", "Index-Write", pageName, context, aIndexDef.getRuleKey(), (key!=null)?key.get():null, additionalInfo);
    }
  }

  public void noteTriggerExecuted(String mRuleKey, String originalAction, String pageName, String classContext, Supplier<String> key, String... additionalInfo)
  {
    if (mCaptureForwardSave)
    {
      write("Trigger", originalAction, pageName, classContext, mRuleKey, (key!=null)?key.get():null, additionalInfo);
    }
  }

  public void notePageSave(String topLevelClass, String action, String pageName, Supplier<String> key, String... additionalInfo)
  {
    if (mCaptureForwardSave)
    {
      write("PageSave", action, pageName, topLevelClass, null, (key!=null)?key.get():null, additionalInfo);
    }
  }

  public void notePageDelete(String topLevelClass, String action, String pageName, Supplier<String> key, String... additionalInfo)
  {
    if (mCaptureForwardSave)
    {
      write("PageDelete", action, pageName, topLevelClass, null, (key!=null)?key.get():null, additionalInfo);
    }
  }

  public void noteIndexDelete(IndexDefinition aIndexDef, String pageName, String context, Supplier<String> key, String... additionalInfo)
  {
    if (mCaptureForwardSave)
    {
      write("Forward", "Index-Delete", pageName, context, aIndexDef.getRuleKey(), (key!=null)?key.get():null, additionalInfo);
    }
  }

  private void writeHeader() throws IOException
  {
    String logHeader=DeclarativeReporterUtil.getHeader();
    mWriter.write(logHeader);
  }

  /**
   * A write failure drops the writer without closing it and disables every event. The caller gets
   * no exception.
   */
  private void write(String aCategory, String aEvent, String aPropertyName, String aClassContext, String aDetails, String key, String ... additonalInfo)
  {
    try
    {
      Object logString=loggingFormat.getDeclarativeEventLog(aCategory, aEvent, aPropertyName, aClassContext, aDetails, mThread, key, additonalInfo);
      mWriter.write(logString.toString());
    }
    catch (IOException ioEx)
    {
      oLog.error("Declarative reporting terminated due to exception", ioEx);
      mWriter = null;
      disableAll();
    }
  }

}
