/*
 * Records inference-engine chaining events for one thread as comma-separated rows in a diagnostic
 * log. capture(int) reads a bit mask that turns each event kind on or off, opening the writer and
 * writing a header row the first time a nonzero mask arrives, and closing the writer when the mask
 * is zero. Each note method checks its own flag and, when it is set, passes a category, event
 * name, property, context and details to write, which appends one timestamped row. If opening
 * fails, every flag is cleared, and a failed row write also drops the writer and clears every
 * flag, so later notes do nothing instead of touching a missing writer.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.engine.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.infengine.IDeclarativeReporter;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.PRWriter;

import java.io.IOException;

public class DeclarativeReporterImpl implements IDeclarativeReporter
{
  public static final String   COPYRIGHT = "Copyright (c) 2006  Example Software Ltd.";
  public static final String   VERSION = ModuleVersion.register("$Id: DeclarativeReporterImpl.java,v 1.2 2007/02/27 20:42:40 devuser Exp $");

  private static final LogHelper oLog;

  static {oLog = new LogHelper(DeclarativeReporterImpl.sDeclarativeReporterImplClass == null ? (DeclarativeReporterImpl.sDeclarativeReporterImplClass = classForName("com.lanritec.belvarex.engine.infengine.DeclarativeReporterImpl")) : DeclarativeReporterImpl.sDeclarativeReporterImplClass);}
  
  /**
   * Thread whose requestor id and name go into the log file name; set once by the constructor.
   */
  private PRThread mThread;
  /**
   * Null whenever reporting is off; the note methods rely on their flags being false in that state
   * so write is never reached.
   */
  private PRWriter mWriter;
  
  private boolean mCapturePropertyChange = false;
  private boolean mCapturePropertyMayTrack = false;
  private boolean mCapturePropertyTracked = false;
  private boolean mCapturePropertyRead = false;
  private boolean mCapturePropertyAutoChain = false;
  private boolean mCaptureForwardChainExec = false;
  private boolean mCaptureBackwardChainExec = false;
  private boolean mCaptureForwardIndex = false;

  /**
   * Last mask accepted by capture, kept as given, so bits above 0x80 are stored here even though
   * they enable no event.
   */
  private int mCurrentSettings = 0;
  
  
  protected DeclarativeReporterImpl(PRThread aThread)
  {
    mThread = aThread;
  }

  /**
   * Clears every event flag and the stored mask; used when reporting stops or a write fails.
   */
  private void disableAll()
  {
    mCapturePropertyChange = false;
    mCapturePropertyMayTrack = false;
    mCapturePropertyTracked = false;
    mCapturePropertyRead = false;
    mCapturePropertyAutoChain = false;
    mCaptureForwardChainExec = false;
    mCaptureBackwardChainExec = false;
    mCaptureForwardIndex = false;
    
    mCurrentSettings = 0;
  }
  
  public void capture(int aSettings)
  {
    // A nonzero mask while a writer is already open only changes the flags; no new file is
    // started.
    if (aSettings != 0) // enabling reporting
    {
      if (mWriter == null)
      {
        try 
        {
          // The name joins the requestor id, the thread name and the current milliseconds, so each
          // start of reporting gets its own file.
          String sFileName = "file://diagnostic:/DeclarativeReports/" +
                               mThread.getRequestor().getId() + "-" +
                               mThread.getName() + "-" +
                               System.currentTimeMillis() + ".log";
          mWriter = new PRWriter(sFileName, "UTF8");
          writeHeader();
          oLog.infoForced("Started Declarative Reporting to: " + sFileName);
        }
        catch (IOException ioEx)
        {
          oLog.error("Declarative reporting terminated due to exception", ioEx);
          mWriter = null;
          // Forcing the mask to zero makes the flag assignments below clear every flag, which
          // matches the null writer.
          aSettings = 0;
        }
      }
    }
    else // disabling reporting
    {
      if (mWriter != null) 
      {
        try
        {
          mWriter.close();
        }
        catch (IOException ioEx)
        {
          oLog.error("Declarative reporting terminated due to exception", ioEx);
        }
        // The writer is dropped even if close threw, so a later nonzero capture opens a fresh
        // file.
        mWriter = null;
      }
      disableAll();
    }
    
    // Each bit enables one event kind; for example a mask of 0x21 sets only the property-set flag
    // (bit 1) and the forward-rule-executed flag (bit 0x20).
    mCapturePropertyChange = ((aSettings & 1) != 0);
    mCapturePropertyMayTrack = ((aSettings & 2) != 0);
    mCapturePropertyTracked = ((aSettings & 4) != 0);
    mCapturePropertyRead = ((aSettings & 8) != 0);
    mCapturePropertyAutoChain = ((aSettings & 0x10) != 0);
    mCaptureForwardChainExec = ((aSettings & 0x20) != 0);
    mCaptureBackwardChainExec = ((aSettings & 0x40) != 0);
    mCaptureForwardIndex = ((aSettings & 0x80) != 0);
    
    mCurrentSettings = aSettings;
  }
  
  public int getCurrentSettings()
  {
    return mCurrentSettings;
  }

  public void notePropertyChange(String aPropertyName)
  {
    if (mCapturePropertyChange)
    {
      write("Forward", "Property-Set", aPropertyName, null, null);
    }
  }
  
  public void notePropertyChangeMayTrack(String aPropertyName, String aOnClass)
  {
    if (mCapturePropertyMayTrack)
    {
      write("Forward", "Property-Set-May-Track", aPropertyName,
            aOnClass, null);
    }
  }

  public void notePropertyChangeTracked(String aPropertyName, VariableDescription aVarDes)
  {
    if (mCapturePropertyTracked)
    {
      write("Forward", "Property-Set-Tracked-Change", aPropertyName,
            aVarDes.getClassName(), aVarDes.getRulesThatUseString());
    }
  }

  public void notePropertyChangeTracked(String aPropertyName, AtomicChangeReference aChangeRef)
  {
    if (mCapturePropertyTracked)
    {
      write("Forward", "Property-Set-Tracked-Change", aPropertyName,
            aChangeRef.getChangeClass(), aChangeRef.getRuleInsKey());
    }
  }

  public void noteAutoChainCheck(String aPropertyName)
  {
    if (mCapturePropertyRead)
    {
      // Reported when the property-read bit (8) is set, not the auto-chain bit.
      write("Backward", "Property-Get", aPropertyName, null, null);
    }
  }

  public void noteAutoChainPerformed(String aPropertyName, VariableDescription aVarDes)
  {
    if (mCapturePropertyAutoChain)
    {
      // Details join the scope name and the using rules, for example "scope: rules".
      write("Backward", "Property-Get-AutoChain", aPropertyName,
            aVarDes.getClassName(), aVarDes.getScopeName() + ": " +
                                    aVarDes.getRulesThatUseString());
    }
  }
  
  public void noteAutoChainPerformed(String aPropertyName, AtomicChangeReference aChangeRef)
  {
    if (mCapturePropertyAutoChain)
    {
      write("Backward", "Property-Get-AutoChain", aPropertyName,
            aChangeRef.getChangeClass(), aChangeRef.getRuleInsKey());
    }
  }

  public void noteForwardChainRuleExecuted(ChainingRuleDesignation aRule)
  {
    if (mCaptureForwardChainExec)
    {
      write("Forward", InferenceEngine.getFlavorName(aRule.mFlavor), null, null, aRule.mRuleKey);
    }
  }

  public void noteBackwardChainRuleExecuted(ChainingRuleDesignation aRule)
  {
    if (mCaptureBackwardChainExec)
    {
      write("Backward", InferenceEngine.getFlavorName(aRule.mFlavor), null, null, aRule.mRuleKey);
    }
  }

  public void noteIndexWrite(IndexDefinition aIndexDef)
  {
    if (mCaptureForwardIndex)
    {
      write("Forward", "Index-Write", null, null, aIndexDef.getRuleKey());
    }
  }

  public void noteIndexDelete(IndexDefinition aIndexDef)
  {
    if (mCaptureForwardIndex)
    {
      write("Forward", "Index-Delete", null, null, aIndexDef.getRuleKey());
    }
  }

  private void writeHeader() throws IOException
  {
    mWriter.write("Timestamp");
    mWriter.write(", ");
    mWriter.write("Category");
    mWriter.write(", ");
    mWriter.write("Event");
    mWriter.write(", ");
    mWriter.write("Property");
    mWriter.write(", ");
    mWriter.write("Context");
    mWriter.write(", ");
    mWriter.write("Details");
    mWriter.write('\n');
  }
  
  private void write(String aCategory, String aEvent,
                     String aPropertyName, String aClassContext, String aDetails)
  {
    try
    {
      // Column order here must match the header row: timestamp in milliseconds, category, event,
      // property, context, details; null fields become empty strings.
      mWriter.write(Long.toString(System.currentTimeMillis()));
      mWriter.write(", ");
      mWriter.write(aCategory);
      mWriter.write(", ");
      mWriter.write(aEvent);
      mWriter.write(", ");
      mWriter.write((aPropertyName == null) ? "" : aPropertyName);
      mWriter.write(", ");
      mWriter.write((aClassContext == null) ? "" : aClassContext);
      mWriter.write(", ");
      mWriter.write((aDetails == null) ? "" : aDetails);
      mWriter.write('\n');
    }
    catch (IOException ioEx)
    {
      oLog.error("Declarative reporting terminated due to exception", ioEx);
      // Clearing the writer together with all flags stops further notes from reaching a null
      // writer.
      mWriter = null;
      disableAll();
    }
  }

  /**
   * Loads a class by name, reporting a missing class as NoClassDefFoundError.
   */
  static Class classForName( String aClassName )
  {
    // Turns a checked lookup failure into an error, so the static logger setup needs no try block.
    try { return Class.forName( aClassName ); }
    catch( java.lang.ClassNotFoundException e ) { throw new NoClassDefFoundError( e.getMessage()); }
  }

  /**
   * Cache for the class object used when creating the logger; filled on first use by the static
   * initializer.
   */
  static java.lang.Class sDeclarativeReporterImplClass;

}
