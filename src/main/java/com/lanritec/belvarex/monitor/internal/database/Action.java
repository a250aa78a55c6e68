/*
 * Holds one recorded database event: its operation, SQL, bind inserts, database and table,
 * connection ID, and the requestor, correlation, thread and user details taken from the thread at
 * construction, plus wall and CPU time measured between startTiming and stopTiming. record checks
 * whether the owning reporter's database has reporting enabled, then writes the event as one
 * tab-separated line to a trace file and also passes it to the requestor's tracer session when the
 * operation has a tracer event type that session watches. Timing has to be finished, or
 * setWallTime called, before record, because both outputs read mTime. After record the action no
 * longer refers to its reporter.
 */
package com.lanritec.belvarex.monitor.internal.database;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.monitor.external.database.IAction;
import com.lanritec.belvarex.monitor.external.database.ReporterOperation;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.monitor.internal.pal.PALDurationImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.sql.SQLException;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class Action
  implements IAction
{
  private static final String VERSION = ModuleVersion.register("$Id: Action.java 168338 2015-12-18 12:16:21Z JaneDeveloper $");
  private ReporterImpl mReporter;
  private final String mRequestorID;
  private final String mCorrelationID;
  private final long mConnectionID;
  private ReporterOperation mOp;
  private final String mSQL;
  private final String mSQLOperation;
  private final String mDBName;
  private final String mTableName;
  private final List mInserts;
  private String mNote;
  private String mClass;
  private final int mSize;
  private SQLException mException;
  /**
   * -1.0 means "not measured"; the file line leaves the wall and CPU columns empty unless the
   * value is above -1.
   */
  private double mTime = -1.0D;
  private double mCPUTime = -1.0D;
  private final int mInteractionCount;
  private final String mUserIdentifier;
  private CpuTimer mTimer = null;
  private String mCacheType = null;
  private String mThreadName = null;
  
  public void setCacheType(String cacheType){
    mCacheType=cacheType;
  }
  
  /**
   * With a null thread the requestor, correlation, user and thread name stay null and the
   * interaction count is -1; the file line then shows "<unknown>" for those fields and an empty
   * interaction column.
   */
  protected Action(long aConnectionID, PRThread aThread, ReporterOperation aOp, int aSize, String aSQL, String aSQLOperation, String aDBName, String aTableName, List aInserts, String aClass, String aNote, ReporterImpl aReporter)
  {
    mReporter = aReporter;
    mConnectionID = aConnectionID;
    if (aThread == null)
    {
      mRequestorID = null;
      mCorrelationID = null;
      mInteractionCount = -1;
      mUserIdentifier = null;
      mThreadName = null;
    }
    else
    {
      PRRequestor requestor = aThread.getRequestor();
      mRequestorID = requestor.getId();
      mThreadName = aThread.getName();
      mCorrelationID = requestor.getCorrelationId();
      mInteractionCount = aThread.getPAL().getInteraction();
      
      // The user identifier is read raw from the requestor clipboard page, so it is captured once
      // here and not re-read when the action is recorded.
      mUserIdentifier = ((ClipboardPageAPI)aThread.getRequestorPage()).getRawString("pyUserIdentifier", true);
    }
    mOp = aOp;
    mSQL = aSQL;
    mSQLOperation = aSQLOperation;
    mDBName = aDBName;
    mTableName = aTableName;
    mInserts = aInserts;
    mClass = aClass;
    mNote = aNote;
    mSize = aSize;
  }
  
  public void setOp(ReporterOperation aOp)
  {
    mOp = aOp;
  }
  
  public void setNote(String aNote)
  {
    mNote = aNote;
  }
  
  void setClass(String aClass)
  {
    mClass = aClass;
  }
  
  public void setException(SQLException aException)
  {
    mException = aException;
  }
  
  private void sendActionToTracer()
  {
    PRThread aThread = ThreadContainer.get();
    TracerSession aTracerSession = null;
    
    // A null session means no tracer watches this requestor, so nothing is built or sent.
    aTracerSession = PREngineProvider.getMon().getTracerSessionRack().getSessionWithWatch(aThread.getRequestor(), null);
    if (aTracerSession == null) {
      return;
    }
    String label = null;
    StringBuilder sbInserts = StringBuilderFactory.acquire();
    label = aThread == null ? null : aThread.getRequestorPage().getStringIfPresent("pyDBTraceEventLabel");
    if (mInserts != null)
    {
      Iterator insertIter = mInserts.iterator();
      while (insertIter.hasNext()) {
        // Each insert becomes " <value>" after removeDelim, so ["a","b"] becomes " <a> <b>".
        sbInserts.append(" <" + ReporterImpl.removeDelim((String)insertIter.next()) + ">");
      }
    }
    String aSQL = null;
    if (mSQL != null) {
      aSQL = ReporterImpl.removeDelim(mSQL);
    }
    // mTime is in seconds and is multiplied by 1000 for the tracer, so 0.25 is sent as 250.0; an
    // unmeasured -1.0 would be sent as -1000.0.
    PREngineProvider.getMon().getDBEvent().logDBEvent(aTracerSession, mOp.getTracerEventType(), mOp.getLabel(), mConnectionID, mCacheType, mDBName, mReporter.mID, mReporter.mHighLevelOp, label, mNote, mClass, mSize, aSQL, 
      
      StringBuilderFactory.exchangeForString(sbInserts), mSQLOperation, mTableName, mTime * 1000.0D, false);
  }
  

  private void dumpActionToFile()
  {
    PRThread aThread = ThreadContainer.get();
    boolean trace = false;
    boolean dumpStackTrace = false;
    ReporterImpl.ReporterFileWriter fileWriter = null;
    // Global statistics mode filters with the static ReporterImpl sets, where a null set means "no
    // filter"; otherwise the per-requestor pyDBTraceSettings page decides per operation, keyed by
    // the operation's toString.
    if (ReporterImpl.RECORD_GLOBAL_STATS)
    {
      trace = (mOp != PREngineProvider.getMon().opFinder().getAssignToThread()) && ((ReporterImpl.gTraceOps == null) || (ReporterImpl.gTraceOps.contains(mOp)));
      boolean traceClass = false;
      if (ReporterImpl.gTraceClasses == null) {
        traceClass = true;
      } else if ((mClass != null) && (ReporterImpl.gTraceClasses.contains(mClass))) {
        traceClass = true;
      }
      dumpStackTrace = (ReporterImpl.gStackTraceOps != null) && (ReporterImpl.gStackTraceOps.contains(mOp));
      // Example: op in gStackTraceOps, gTraceOps not containing it, gTraceClasses null gives trace
      // = (false || true) && true = true, with a stack trace.
      trace = ((trace) || (dumpStackTrace)) && (traceClass);
      if (trace) {
        fileWriter = ReporterImpl.gFileWriter;
      }
    }
    else if (ReporterImpl.requestorEnabled(mReporter.mDB))
    {
      ClipboardPage requestorPage = aThread == null ? null : aThread.getRequestorPage();
      ClipboardPage optionsPage = requestorPage.getPage("pyDBTraceSettings");
      trace = optionsPage.getProperty("pyShowEvents").getStringValue(mOp.toString()).equals("true");
      if (trace)
      {
        dumpStackTrace = optionsPage.getProperty("pyStackTraceForEvents").getStringValue(mOp.toString()).equals("true");
        if (mReporter.mRoot != null) {
          // In requestor mode only the root reporter's writer is used; with no root the line is
          // built but never written.
          fileWriter = mReporter.mRoot.mFileWriter;
        }
      }
    }
    if (trace)
    {
      String activePALStat = null;
      StringBuilder action = null;
      try
      {
        if (fileWriter != null)
        {
          // The fields follow a fixed order and every separator is written even when a value is
          // absent, so each column keeps its position for readers of the file.
          action = StringBuilderFactory.acquire(4096);
          if (mInteractionCount >= 0) {
            action.append(String.valueOf(mInteractionCount));
          }
          action.append('\t');
          
          action.append(PREngineProvider.getExec().getDateTimeUtils().currentDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC"));
          action.append('\t');
          // A connection ID of -1 marks "no connection" and is written as "<n/a>".
          if (mConnectionID == -1L) {
            action.append("<n/a>");
          } else {
            action.append(mConnectionID);
          }
          action.append('\t');
          action.append(mRequestorID == null ? "<unknown>" : mRequestorID);
          
          action.append('\t');
          action.append(mCorrelationID == null ? "<unknown>" : mCorrelationID);
          
          action.append('\t');
          action.append(mThreadName == null ? "<unknown>" : mThreadName);
          action.append('\t');
          action.append(mUserIdentifier == null ? "<unknown>" : mUserIdentifier);
          
          action.append('\t');
          if (mTime > -1.0D) {
            action.append(mTime);
          }
          action.append('\t');
          if (mCPUTime > -1.0D) {
            action.append(mCPUTime);
          }
          action.append('\t');
          action.append(mReporter.mID);
          
          action.append('\t');
          action.append(mReporter.mHighLevelOp);
          
          action.append('\t');
          if (aThread != null) {
            action.append(((PegaRequestor)aThread.getRequestor()).getLastInputForDiagnostic());
          }
          action.append('\t');
          Map diagMap = aThread == null ? null : ((PegaRequestor)aThread.getRequestor()).getDiagnosticMap();
          if ((diagMap != null) && (!diagMap.isEmpty())) {
            action.append(diagMap.get("lastStep").toString());
          }
          action.append('\t');
          String label = aThread == null ? null : aThread.getRequestorPage().getStringIfPresent("pyDBTraceEventLabel");
          if (label != null) {
            action.append(label);
          }
          action.append('\t');
          action.append(mOp.toString());
          
          action.append('\t');
          action.append(mCacheType);
          
          action.append('\t');
          if (mClass != null) {
            action.append(mClass);
          }
          action.append('\t');
          if (mSize >= 0) {
            action.append(mSize);
          }
          action.append('\t');
          if (mNote != null) {
            action.append(mNote);
          }
          action.append('\t');
          if (mSQL != null) {
            action.append(ReporterImpl.removeDelim(mSQL));
          }
          action.append('\t');
          if (mInserts != null)
          {
            Iterator insertIter = mInserts.iterator();
            while (insertIter.hasNext()) {
              action.append(" <" + ReporterImpl.removeDelim((String)insertIter.next()) + ">");
            }
          }
          action.append('\t');
          if (mSQLOperation != null) {
            action.append(mSQLOperation);
          }
          action.append('\t');
          if (mDBName != null) {
            action.append(mDBName);
          }
          action.append('\t');
          if (mTableName != null) {
            action.append(mTableName);
          }
          action.append('\t');
          
          if (aThread == null)
          {
            action.append("Thread NULL");
          }
          else
          {
            IPAL pal = (IPAL)aThread.getPAL();
            PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
            // While the connect-elapsed timer is running it is reported as the active statistic;
            // otherwise the top of the PAL timer stack is used, and an empty stack is reported as
            // "Empty Stack".
            if (((PALDuration)pal.getStatVal(psf.getConnectElapsed())).isTiming())
            {
              activePALStat = psf.getConnectElapsed().getPropertyName();
            }
            else
            {
              try
              {
                PALDurationImpl tosTimer = (PALDurationImpl)pal.getTimerStack().peek();
                activePALStat = tosTimer.getName();
              }
              catch (EmptyStackException e)
              {
                activePALStat = "Empty Stack";
              }
            }
            // Only the part before the first slash is kept, so "Foo/Bar" is written as "Foo".
            int pos = activePALStat.indexOf("/");
            if (pos > -1) {
              activePALStat = activePALStat.substring(0, pos);
            }
            action.append(activePALStat);
          }
          action.append('\t');
          if (dumpStackTrace)
          {
            Throwable stackTrace = new Throwable();
            StackTraceElement[] sTrace = stackTrace.getStackTrace();
            // The Throwable is created in this method, so frame 0 is dumpActionToFile and frame 1
            // is record; starting at 2 begins the trace at record's caller.
            for (int i = 2; i < sTrace.length; i++)
            {
              action.append(sTrace[i]);
              action.append('\t');
            }
          }
          // The global writer is shared by all threads, so writes to it are serialized on the
          // writer itself; a per-reporter root writer is written without that lock.
          if (ReporterImpl.gFileWriter == fileWriter) {
            synchronized (ReporterImpl.gFileWriter)
            {
              fileWriter.write(action.substring(0, action.length()) + "\n");
              fileWriter.flush();
            }
          } else if (fileWriter != null)
          {
            fileWriter.write(action.substring(0, action.length()) + "\n");
            fileWriter.flush();
          }
        }
      }
      catch (IOException ex)
      {
        // Write failures surface as an unchecked PRRuntimeException; the finally block still
        // returns the builder to StringBuilderFactory.
        throw new PRRuntimeException(ex);
      }
      finally
      {
        if (action != null) {
          StringBuilderFactory.release(action);
        }
      }
    }
  }
  
  public ReporterOperation getOperation()
  {
    return mOp;
  }
  
  public String getSQL()
  {
    return mSQL;
  }
  
  public String getNote()
  {
    return mNote;
  }
  
  public List getInserts()
  {
    return mInserts;
  }
  
  public SQLException getException()
  {
    return mException;
  }
  
  public String getUserIdentifier()
  {
    return mUserIdentifier;
  }
  
  public void startTiming()
  {
    mTimer = CpuTimerFactory.acquire();
  }
  
  /**
   * Requires startTiming first. delta stores the elapsed interval into mTimer, the wall and CPU
   * seconds are read from it, and both pooled timers go back to CpuTimerFactory.
   */
  public double stopTiming()
  {
    CpuTimer now = CpuTimerFactory.acquire();
    

    mTimer.delta(now, mTimer);
    
    mTime = mTimer.getWallSeconds();
    mCPUTime = mTimer.getProcessCPUSeconds();
    

    CpuTimerFactory.release(mTimer);
    mTimer = null;
    CpuTimerFactory.release(now);
    
    return mTime;
  }
  
  /**
   * Sets the wall time without CPU time, leaving the CPU column empty unless stopTiming also ran.
   */
  public void setWallTime(double wallTimeInSeconds)
  {
    mTime = wallTimeInSeconds;
  }
  
  public void record()
  {
    if (ReporterImpl.reporterEnabled(mReporter.mDB)) {
      // Auto-chaining is turned off while the file line is built and the thread's previous setting
      // is restored in finally, even when the dump throws.
      if (ReporterImpl.reporterEnabledFile(mReporter.mDB))
      {
        IPRThread thread = (IPRThread)ThreadContainer.get();
        boolean previousAutoChainSetting = false;
        if (thread != null)
        {
          previousAutoChainSetting = thread.getDisableAutoChaining();
          thread.setDisableAutoChaining(true);
        }
        try
        {
          dumpActionToFile();
        }
        finally
        {
          if (thread != null) {
            thread.setDisableAutoChaining(previousAutoChainSetting);
          }
        }
      }
      PRThread aThread = ThreadContainer.get();
      if (aThread != null)
      {
        TracerSession aTracerSession = null;
        
        // Operations built with a null tracer event type never reach the tracer, whatever the
        // session watches.
        String traceEventType = mOp.getTracerEventType();
        if (traceEventType != null)
        {
          aTracerSession = PREngineProvider.getMon().getTracerSessionRack().getSessionWithWatch(aThread.getRequestor(), null);
          if ((aTracerSession != null) && (aTracerSession.isEventTraceable(traceEventType, null))) {
            sendActionToTracer();
          }
        }
      }
    }
    // Both output paths read mReporter, so they have to run before it is cleared here.
    mReporter = null;
  }
  
  String getMDBName()
  {
    return mDBName;
  }
  
  public String getSqlOperation()
  {
    return mSQLOperation;
  }
  
  String getMTableName()
  {
    return mTableName;
  }
}
