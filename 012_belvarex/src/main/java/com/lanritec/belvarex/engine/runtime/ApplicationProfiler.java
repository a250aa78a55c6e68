/*
 * Profiles a single thread of execution by writing one tab-separated row per reported activity, in
 * the column order of sColumnHeadings, to the profile writer of the thread it was initialized
 * with. An initialize overload must run before any report call; it acquires a start timer, an
 * empty children timer and the thread's next sequence number. Each report row gives total CPU and
 * wall time since initialization, and the same time less whatever child profilers added to
 * mTimeSpentByChildren. The row's total is then added to the calling profiler's children timer, so
 * nested activities are not counted twice. destroy releases the timers.
 */
package com.lanritec.belvarex.engine.runtime;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.nativeutil.CpuTimer;
import com.lanritec.belvarex.nativeutil.CpuTimerFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.context.PRThread;

import java.io.IOException;
import java.io.Writer;

/**
 * This class implements the basic profiling needs of a single thread of
 * execution.
 */
public class ApplicationProfiler
{
  /* *-----------------------------------------------------------------------
  * Constants
  * ------------------------------------------------------------------------ */
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion
          .register("$Id: ApplicationProfiler.java,v 1.10 2006/05/25 18:16:47 userA Exp $");
  /**
   * Read once when the class loads, with false as the default, so isEnabled does not follow later
   * changes to the setting.
   */
  private static final boolean oEnabled = Settings.getAsBoolean("initialization/profileapplication", false);
  /**
   * Eight column names, matching the eight fields report appends, ended by a newline character
   * (char 10).
   */
  public static final String sColumnHeadings = "Sequence\tActivity\tStep\tMethod Name or When Result\tTotal CPU Time\tCPU Time Without Children\tTotal Wall Time\tWall Time Without Children"
                                              + Character.toString((char) 10);
  public static String sProfileFilePath = "file://diagnostic:/ApplicationProfiler/";
  /**
   * The class object is cached in applicationProfilerClass, so loadClass runs only when that field
   * is still null.
   */
  private static LogHelper oLog = new LogHelper(ApplicationProfiler.applicationProfilerClass == null ?
      (ApplicationProfiler.applicationProfilerClass = loadClass("com.lanritec.belvarex.engine.runtime.ApplicationProfiler")) : ApplicationProfiler.applicationProfilerClass);

  static {
    // Runs once at class initialization, so the forced warning appears once per class load and not
    // once per profiled thread.
    if (oEnabled) {
     oLog.warnForced("Application Profiling is enabled; logs will be written to: " + sProfileFilePath);
    }
  }

  /* *-----------------------------------------------------------------------
  * Accessors
  * ------------------------------------------------------------------------ */
  public static boolean isEnabled() {
    return oEnabled;
  }

  /* *-----------------------------------------------------------------------
  * Members
  * ------------------------------------------------------------------------ */
  private Executable mExecutable;
  /**
   * Supplies the sequence counter, the requestor for login reports and the profile writer; it is
   * null after destroy.
   */
  private PRThreadImpl mThread;
  private int mSequenceNumber;
  private CpuTimer mTimeStart;
  /**
   * Child profilers add their totals into this timer through report, which makes the "without
   * children" columns exclude nested work.
   */
  private CpuTimer mTimeSpentByChildren;
  /**
   * The two stream indexes and the children length are only set by the protected setters below and
   * are read by reportStream and getCompleteStreamSize.
   */
  private int mStreamIndexStart;
  private int mStreamIndexEnd;
  private int mStreamChildrenLength;

  /* *-------------------------------------------------------------------------
  * Lifecycle
  * -------------------------------------------------------------------------- */
  final void initialize(Executable aExecutable) {
    mExecutable = aExecutable;
    mThread     = (PRThreadImpl) aExecutable.getThread();
    initCommon();
  }

  /**
   * mExecutable stays null here, so reports from this profiler never add their time to any caller.
   */
  final void initialize(PRThread aThread) {
    mExecutable  = null;
    mThread      = (PRThreadImpl) aThread;
    initCommon();
  }

  /**
   * The stream counters are reset as well, so a reused instance does not carry old lengths into
   * reportStream.
   */
  private final void initCommon() {
    mTimeStart = CpuTimerFactory.acquire();
    mTimeSpentByChildren = CpuTimerFactory.acquire(false);
    mSequenceNumber = mThread.getNextProfileSequenceCounter();
    mStreamChildrenLength = 0;
    mStreamIndexStart = 0;
    mStreamIndexEnd = 0;
  }

  /**
   * After this call report would fail on the null thread, so initialize must run again before the
   * instance is used.
   */
  final void destroy() {
    mExecutable = null;
    mThread = null;
    CpuTimerFactory.release(mTimeSpentByChildren);
    mTimeSpentByChildren = null;
    CpuTimerFactory.release(mTimeStart);
    mTimeStart = null;
  }

  /* *-------------------------------------------------------------------------
  * Logic - reporting functions
  * -------------------------------------------------------------------------- */
  final void reportStep(String aJavaClassName, int aStep, String aStepMethod) {
    // The step number becomes the Step column, for example step 3 is written as "3".
    report(aJavaClassName, Integer.toString(aStep), aStepMethod);
  }

  final void reportWhen(String aJavaClassName, boolean aStatus) {
    // "W" marks a When result, and the method column holds "true" or "false".
    report(aJavaClassName, "W", (aStatus ? "true" : "false"));
  }

  final void reportModel(String aJavaClassName) {
    // "M" marks a model, with an empty method column.
    report(aJavaClassName, "M", "");
  }

  /**
   * For example, start 100, end 400 and children 120 give "Contributed-Length: 180".
   */
  final void reportStream(String aJavaClassName) {
    /* Input stream profiling has the additional aspect of separating outer callers
     * from inner callers (ex. property reference triggering another stream invocation).
     * We need to overtly decrement the outer stream size by the size added by inner
     * stream processing.
     */
    report(aJavaClassName, "S", "Contributed-Length: " + (mStreamIndexEnd - mStreamIndexStart - mStreamChildrenLength));
  }

  public void reportAuthenticationAttempt() {
    // Assumes the thread's requestor is a PRRequestorImpl; a null user name is written as "[login
    // failed]".
    String sUserName = ((PRRequestorImpl) mThread.getRequestor()).getAuthentication().getUserName();
    report("LogIn", "A", (sUserName == null ? "[login failed]" : sUserName));
  }

  public void reportUnauthentication() {
    // A null user name here is written as "[never logged in]".
    String sUserName = ((PRRequestorImpl) mThread.getRequestor()).getAuthentication().getUserName();
    report("LogOut", "U", (sUserName == null ? "[never logged in]" : sUserName));
  }

  /* *-------------------------------------------------------------------------
  * Utility
  * -------------------------------------------------------------------------- */
  private void report(String aJavaClassName, String aStep, String aStepMethod) {
    // The total is measured from mTimeStart, and the time without children is the total less
    // mTimeSpentByChildren, both as computed by accumulate.
    CpuTimer sTimeEnd = CpuTimerFactory.acquire();
    CpuTimer sTotalTime = CpuTimerFactory.acquire(false);
    sTotalTime.accumulate(sTimeEnd, mTimeStart);
    CpuTimer sTimeWithoutChildren = CpuTimerFactory.acquire(false);
    sTimeWithoutChildren.accumulate(sTotalTime, mTimeSpentByChildren);
    // The buffer is filled in sColumnHeadings order, and exchangeForString turns it into the
    // string passed to write.
    StringBuffer sBuff = StringBufferFactory.acquire(128);
    sBuff
      .append(mSequenceNumber)
      .append('\t')
      .append(aJavaClassName)
      .append('\t')
      .append(aStep)
      .append('\t')
      .append(aStepMethod)
      .append('\t')
      .append(sTotalTime.formatThreadCPU(true))
      .append('\t')
      .append(sTimeWithoutChildren.formatThreadCPU(true))
      .append('\t')
      .append(sTotalTime.formatWall(true))
      .append('\t')
      .append(sTimeWithoutChildren.formatWall(true))
      .append(Character.toString((char) 10));
    write(StringBufferFactory.exchangeForString(sBuff));
    // A stream builder names its caller's profiler directly; any other executable goes through
    // getCaller(); a null profiler receives nothing.
    ApplicationProfiler sCallerProfiler = null;
    if (mExecutable != null) {
      if (mExecutable instanceof StreamBuilderTools) {
        sCallerProfiler = ((StreamBuilderTools) mExecutable).getStreamCallerProfiler();
      } else {
        sCallerProfiler = (mExecutable.getCaller()).getProfiler();
      }
      if (sCallerProfiler != null) {
        sCallerProfiler.mTimeSpentByChildren.add(sTotalTime);
      }
    }
    // Only the three temporary timers are released; mTimeStart stays, so a later report on this
    // instance is still measured from initialization.
    CpuTimerFactory.release(sTimeEnd);
    CpuTimerFactory.release(sTotalTime);
    CpuTimerFactory.release(sTimeWithoutChildren);
  }

  private void write(String aReport) {
    Writer sProfileWriter = mThread.getProfileWriter();
    try {
      // An IOException is rethrown as an unchecked RuntimeException that keeps only its message,
      // not the cause.
      sProfileWriter.write(aReport, 0, aReport.length());
    } catch (IOException ioEx) {
      throw new RuntimeException("problem writing profile report, message: " + ioEx.getMessage());
    }
  }

  /**
   * Static because it needs only the thread's writer and no profiler instance; flushing pushes the
   * rows already written by write.
   */
  static final void flush(PRThreadImpl aThread) {
    Writer sProfileWriter = aThread.getProfileWriter();
    try {
      sProfileWriter.flush();
    } catch (IOException ioEx) {
      throw new RuntimeException("problem flushing profile report, message: " + ioEx.getMessage());
    }
  }

  /* *-------------------------------------------------------------------------
  * Internal methods
  * -------------------------------------------------------------------------- */
  protected void setStreamStartIndex(int aStartIndex) {
    mStreamIndexStart = aStartIndex;
  }

  protected void setStreamEndIndex(int aEndIndex) {
    mStreamIndexEnd = aEndIndex;
  }

  /**
   * Includes the bytes written by inner streams; reportStream subtracts mStreamChildrenLength from
   * this span.
   */
  protected int getCompleteStreamSize() {
    return mStreamIndexEnd - mStreamIndexStart;
  }

  protected void addToChildStreamSize(int aChildSize) {
    // Adds up, so several inner streams each subtract their own length from the outer stream's
    // contribution.
    mStreamChildrenLength += aChildSize;
  }

  /* *-----------------------------------------------------------------------
  * Generated Utility Methods
  * ------------------------------------------------------------------------ */
  static Class applicationProfilerClass;

  /**
   * A missing class is turned into NoClassDefFoundError, which is unchecked and so can be raised
   * from a static field initializer.
   */
  static Class loadClass(String className)
  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
