package com.lanritec.belvarex.engine.runtime;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.nativeutil.CpuTimer;
import com.lanritec.belvarex.nativeutil.CpuTimerFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Class to record a performance profile of a Java request.
 * An ApplicationProfiler instance is created for each stream and activity
 * step. An ApplicationProfiler instance measures the before and after CPU and
 * wall times when methods are called. The timing information is written as
 * CSV rows to the profile writer of the current thread.
 *
 * <p>
 * Besides the stream, activity and method execution data, activity "when"
 * results and log in/out information are combined in the report.
 */
public class ApplicationProfiler
{

   public static final String COPYRIGHT =
      "Copyright (c) 2003  Example Corp.";

   public static final String VERSION = ModuleVersion.register(
      "$Id: ApplicationProfiler.java,v 1.11 2006/09/18 19:49:40 dev2 Exp $");

   // Profiling of this entire module is controlled using this Boolean
   private static final boolean oEnabled = Settings.getAsBoolean("initialization/profileapplication",false);

   // Column headings must match the order in which values are written
   // Change this if column order or columns change
   public static final String sColumnHeadings =
      "Sequence,Interaction,Activity,Caller,Step,Method Name or When Result,"
    + "Total CPU Time,CPU Time Without Children,Total Wall Time,"
    + "Wall Time Without Children\n";

   // Path to the location where the profile files will be written
   public static String sProfileFilePath = "file://diagnostic:/ApplicationProfiler/";

   private  static LogHelper oLog = new LogHelper(ApplicationProfiler.class);

   static
   {
      // The warning is forced so that the output location is logged whenever profiling is on.
      if (oEnabled == true)
      {
         oLog.warnForced("Application Profiling is enabled; logs will be written to: " + sProfileFilePath);
      }
   }

   /**
    * Returns whether or not profiling is enabled.
    *
    * @return true if enabled
    */

   public static boolean isEnabled()
   {
      return(oEnabled);
   }

   private  Executable mExecutable;
   private  PRThreadImpl mThread;

   /**
    * The sequence number is taken from the thread's counter at initialization. Rows on one thread
    * are therefore ordered by when each profiler was acquired, not by when it reports.
    */
   private  int mSequenceNumber;
   private  CpuTimer mTimeStart;
   private  CpuTimer mTimeSpentByChildren;

   private int mStreamIndexStart;
   private int mStreamIndexEnd;
   private int mStreamChildrenLength;

   /**
    * Initialization method. This is package private;
    * ApplicationProfilerFactory provides a public user access point.
    */
   final void initialize(Executable aExecutable)
   {
      mExecutable = aExecutable;
      mThread = (PRThreadImpl)aExecutable.getThread();
      initCommon();
   }

   final void initialize(PRThread aThread)
   {
      mExecutable = null;
      mThread = (PRThreadImpl)aThread;
      initCommon();
   }

   private final void initCommon() {
      // The start timer captures the current times. The children timer starts empty (false) and
      // accumulates the totals reported by child profilers.
      mTimeStart          = CpuTimerFactory.acquire();
      mTimeSpentByChildren= CpuTimerFactory.acquire(false);
      mSequenceNumber     = mThread.getNextProfileSequenceCounter();
      mStreamChildrenLength= 0;
      mStreamIndexEnd      = 0;
      mStreamIndexStart    = 0;
   }

   /**
    * Termination method. This is package private; ApplicationProfilerFactory
    * provides a public user access point.
    */
   final void destroy()
   {
      // Both timers go back to the CpuTimerFactory pool. Every acquire in this class is paired
      // with a release.
      mExecutable = null;
      mThread = null;
      CpuTimerFactory.release(mTimeSpentByChildren);
      mTimeSpentByChildren = null;
      CpuTimerFactory.release(mTimeStart);
      mTimeStart = null;
   }

   /**
    * User level interface for activity steps.
    */
   final void reportStep(String aJavaClassName, int aStep, String aStepMethod)
   {
      report(aJavaClassName, Integer.toString(aStep), aStepMethod);
   }

   /**
    * User level interface for activity "when" results.
    */
   final void reportWhen(String aJavaClassName, boolean aStatus)
   {
      report(aJavaClassName, "W", aStatus ? "true" : "false");
   }

   /**
    * Reports the profiling of the synthetic stream step used to create the
    * "model".
    */
   final void reportModel(String aJavaClassName)
   {
      report(aJavaClassName, "M", "");
   }

   /**
    * Reports the contributed length of a stream: the length of this stream
    * segment less the lengths contributed by its children.
    */
   final void reportStream(String aJavaClassName)
   {
      // Example: start 20, end 100 and children 30 give a contributed length of 50.
      report(aJavaClassName, "S",
             "Contributed-Length: " +
             (mStreamIndexEnd - mStreamIndexStart - mStreamChildrenLength));
   }

   /**
    * User level interface for authentication.
    */
   public void reportAuthenticationAttempt() {
      // The requestor must be a PRRequestorImpl, or the cast throws. A null user name is reported
      // as a failed login rather than an empty cell.
      String sUserName =
           ((PRRequestorImpl)mThread.getRequestor()).getAuthentication().getUserName();

      if (sUserName==null) {
         sUserName="[login failed]";
      }
      report("LogIn","A", sUserName);
   }

   /**
    * User level interface for authentication.
    */
   public void reportUnauthentication() {
      String sUserName =
           ((PRRequestorImpl)mThread.getRequestor()).getAuthentication().getUserName();

      if (sUserName==null) {
         sUserName="[never logged in]";
      }
      report("LogOut","U", sUserName);
   }

   /**
    * All reports put through this private method.
    */
   private void report(String aJavaClassName, String aStep, String aStepMethod)
   {
      // Check on whether this thread is supposed to be profiled
      if (!mThread.getProfileThisThread())
         return;

      // Timers are taken only after the per-thread check, so unprofiled threads allocate nothing.
      CpuTimer timeEnd = CpuTimerFactory.acquire();

      CpuTimer totalTime = CpuTimerFactory.acquire(false);
      // The total is the time from initialization to this report.
      totalTime.accumulate(timeEnd, mTimeStart);

      // Get the adjusted time
      CpuTimer timeWithoutChildren = CpuTimerFactory.acquire(false);
      // The time without children is the total minus the time already added by child profilers.
      timeWithoutChildren.accumulate(totalTime, mTimeSpentByChildren);

      String callingActivity = "";
      Executable caller = null;

      if (mExecutable != null && (caller = mExecutable.getCaller()) != null) {
         callingActivity = caller.getActivityClassName();
      }
      PrintWriter writer = mThread.getProfileWriter();

      // With no writer, the row is skipped, but the time is still added to the caller below, so
      // parent figures stay consistent.
      if (writer != null) {
         // Print the sequence and interaction numbers of the current step
         writer.print(mSequenceNumber);
         // The column order must match sColumnHeadings.
         writer.print(',');
         writer.print(mThread.getPAL().getInteraction());
         writer.print(',');

         // Print the Java class name, the activity that called it, and the activity step (or W, M, S, A, U)
         StringUtils.writeEscapedCSVEntry(aJavaClassName, writer);
         writer.print(',');

         StringUtils.writeEscapedCSVEntry(callingActivity, writer);
         writer.print(',');
         writer.print(aStep);
         writer.print(',');

         // Print the caller's method name or "when" value or log in/out user name
         StringUtils.writeEscapedCSVEntry(aStepMethod, writer);
         writer.print(',');

         // Print the information about the step
         writer.print(totalTime.formatThreadCPU(true));
         writer.print(',');
         writer.print(timeWithoutChildren.formatThreadCPU(true));
         writer.print(',');
         writer.print(totalTime.formatWall(true));
         writer.print(',');
         writer.print(timeWithoutChildren.formatWall(true));
         writer.print('\n');
      }

      ApplicationProfiler mCallerProfiler = null;

      if (mExecutable != null)
      {
         // A stream's parent is its stream caller, not the activity caller.
         if (mExecutable instanceof StreamBuilderTools)
         {
            mCallerProfiler = ( (StreamBuilderTools) mExecutable).
               getStreamCallerProfiler();
         }
         else if (caller != null)
         {
            mCallerProfiler = caller.getProfiler();
         }

         if (mCallerProfiler != null) {
            // This is what makes the caller's "without children" columns exclude time spent here.
            mCallerProfiler.mTimeSpentByChildren.add(totalTime);
         }
      }

      // All three temporary timers are released even when no row was written.
      CpuTimerFactory.release(timeEnd);
      CpuTimerFactory.release(totalTime);
      CpuTimerFactory.release(timeWithoutChildren);
   }

   /**
    * Flush all pending profile output. This may be called at any time (the
    * output will be labeled with the current interaction count).
    */
   final static void flush(PRThreadImpl aThread)
   {
      if (!aThread.getProfileThisThread())
         return;

      Writer profileWriter = aThread.getProfileWriter();

      try
      {
         if (profileWriter != null)
            profileWriter.flush();
      }
      catch (IOException ioEx)
      {
         // The checked IOException is rethrown unchecked, keeping the original message.
         throw(new RuntimeException(
            "problem flushing profile report, message: " + ioEx.getMessage()));
      }
   }

   /**
    * Sets the stream start index
    * @param aStartIndex, the start index
    */
   protected void setStreamStartIndex(int aStartIndex)
   {
      mStreamIndexStart = aStartIndex;
   }

   /**
    * Sets the stream end index
    * @param aEndIndex, the end index
    */
   protected void setStreamEndIndex(int aEndIndex)
   {
      mStreamIndexEnd = aEndIndex;
   }

   /**
    * Returns the stream length
    * @return int, the stream length
    */
   protected int getCompleteStreamSize()
   {
      return(mStreamIndexEnd - mStreamIndexStart);
   }

   /**
    * Adds the length of a child stream to the stream children length.
    */
   protected void addToChildStreamSize(int aChildSize)
   {
      mStreamChildrenLength += aChildSize;
   }
}
