/*
 * Writes one CSV row to the thread's profile writer for each reported rule step, when condition,
 * model, data page, stream, login and logout, with CPU and wall times measured from
 * initialization. An instance must be set up with one of the initialize overloads, which take
 * timers and a sequence number, before any report call. Each report writes total and self time,
 * where self time excludes what child profilers have added to mTimeSpentByChildren, then charges
 * its own total to the caller's profiler. destroy releases the timers and clears mThread, so later
 * reports only log an error.
 */
package com.lanritec.belvarex.monitor.internal.runtime;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.monitor.external.runtime.ApplicationProfiler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.IStreamBuilderTools;

import java.io.PrintWriter;

/**
 * This class implements a rule, model, data page, and stream profiler.
 */
public class ApplicationProfilerImpl implements ApplicationProfiler {
	private static final String VERSION = ModuleVersion.register("$Id: ApplicationProfilerImpl.java 116446 2014-12-12 06:36:46Z tlee $");

	/**
	 * Read once when the class loads, from the "initialization/profileapplication" setting, with
	 * false as the default; being static final, it keeps that value for the life of the class.
	 */
	private static final boolean oEnabled =
		PREngineProvider.getExec().getSettings().getAsBoolean("initialization/profileapplication", false); 
	public static String sProfileFilePath = "file://diagnostic:/ApplicationProfiler/";
	
	private static LogHelper oLog = new LogHelper(ApplicationProfilerImpl.class);

	public static boolean isEnabled() 
	 {
		return oEnabled;
	}
	
	static {
		if (oEnabled) {
			oLog.warnForced("Application Profiling is enabled; logs will be written to: " + sProfileFilePath);
		}
	}
	
	private IExecutable mExecutable;
	private IPRThread mThread;
	private int mSequenceNumber;
	private CpuTimer mTimeStart;
	/**
	 * Filled by child profilers in their report calls, then taken away from this profiler's total
	 * to give the self-time columns.
	 */
	private CpuTimer mTimeSpentByChildren;
	private int mStreamIndexStart;
	private int mStreamIndexEnd;
	private int mStreamChildrenLength;
	
	final void initialize(IExecutable aExecutable)
	 {
	    mExecutable = aExecutable;
	    mThread = (IPRThread)aExecutable.getThread();
	    initCommon();
	}
	
	final void initialize(PRThread aThread) {
	  mExecutable = null;
	  mThread = (IPRThread)aThread;
	  initCommon();
	}
	
	private final void initCommon() {
	  mTimeStart = CpuTimerFactory.acquire();
	  mTimeSpentByChildren = CpuTimerFactory.acquire(false);
	  
	  // Taken from the thread's monitor state and written as the first CSV column of each row this
	  // profiler reports.
	  mSequenceNumber = mThread.getMonThreadState().getNextProfileSequenceCounter();
	  mStreamChildrenLength = 0;
	  mStreamIndexEnd = 0;
	  mStreamIndexStart = 0;
	}

	@Override
	public final void destroy() {
		// With mThread null, any later report call logs an error and returns instead of writing.
		mExecutable = null;
		mThread = null;
        CpuTimerFactory.release(mTimeSpentByChildren);
		mTimeSpentByChildren = null;
        CpuTimerFactory.release(mTimeStart);
		mTimeStart = null;
	}

	@Override
	public final void reportStep(String aJavaClassName, String aStep, String aStepMethod) {
		report(aJavaClassName, aStep, aStepMethod, null);
	}
	
	@Override
	public final void reportWhen(String aJavaClassName, boolean aStatus, boolean aInlined) {
	    // In a when row the step method column holds the condition result and the inlined column
	    // holds the inline flag.
	    report(aJavaClassName, "W", (aStatus ? "true" : "false"), (aInlined ? "true" : "false"));
	}
	
	@Override
	public final void reportModel(String aJavaClassName) {
		report(aJavaClassName, "M", "", null);
	}
	@Override
	public void reportDataPage(String aJavaClassName) {
		
		report(aJavaClassName,"DP","", null);
		
	}
	@Override
	public final void reportStream(String aJavaClassName, boolean aInlined) {
		// The contributed length excludes nested streams, for example start 100, end 400 and
		// children 250 give 50.
		report(aJavaClassName, "S", "Contributed-Length: " + (mStreamIndexEnd - mStreamIndexStart - mStreamChildrenLength), (aInlined ? "true" : "false"));
	}
	
	@Override
	public void reportAuthenticationAttempt() 
	 {
		String sUserName = mThread.getRequestor().getAuthentication().getUserName();
		report("LogIn", "A", sUserName == null ? "[login failed]" : sUserName, null);
	}

	@Override
	public void reportUnauthentication() {
		String sUserName = mThread.getRequestor().getAuthentication().getUserName();
		report("LogOut", "U", sUserName == null ? "[never logged in]" : sUserName, null);
	}
	
	private void report(String aJavaClassName, String aStep, String aStepMethod, String aInlined)
	 {
		if ( mThread==null) {
			oLog.error("ApplicationProfiler Report: mThread is null. aJavaClassName: " + aJavaClassName + " aStep: " + aStep + " aStepMethod: " + aStepMethod);
			return;
		}
		
		// Returning here, before any timers are acquired, means there is nothing to release on
		// this path.
		if (!mThread.getMonThreadState().getProfileThisThread())
			return;
		
		CpuTimer timeEnd = CpuTimerFactory.acquire();
		CpuTimer totalTime = CpuTimerFactory.acquire(false);
		
		// totalTime is built from the current reading and mTimeStart, and timeWithoutChildren from
		// that total and mTimeSpentByChildren.
		totalTime.accumulate(timeEnd, mTimeStart);
		
		CpuTimer timeWithoutChildren = CpuTimerFactory.acquire(false);
		timeWithoutChildren.accumulate(totalTime, mTimeSpentByChildren);
		
		String callingActivity = "";
		IExecutable caller = null;
		// Profilers set up from a bare thread have no executable, so the calling activity column
		// stays empty.
		if (mExecutable != null && (caller = mExecutable.getCaller()) != null) {
			callingActivity = caller.getActivityClassName();
		}
		// The writer may be null if the profile file could not be created.
		PrintWriter writer = mThread.getMonThreadState().getProfileWriter();
		if (writer != null) {
			// Column order is sequence, interaction, class, calling activity, step code, step
			// method, inlined flag (empty when null), total CPU, self CPU, total wall and self
			// wall; the free-text columns go through CSV escaping.
			writer.print(mSequenceNumber);
			writer.print(',');
			writer.print(mThread.getPAL().getInteraction());
			writer.print(',');
			StringUtils.writeEscapedCSVEntry(aJavaClassName, writer);
			writer.print(',');
			StringUtils.writeEscapedCSVEntry(callingActivity, writer);
			writer.print(',');
			writer.print(aStep);
			writer.print(',');
			StringUtils.writeEscapedCSVEntry(aStepMethod, writer);
			writer.print(',');
			if (aInlined != null)
				writer.print(aInlined);
			writer.print(',');
			writer.print(totalTime.formatThreadCPU(true));
			writer.print(',');
			writer.print(timeWithoutChildren.formatThreadCPU(true));
			writer.print(',');
			writer.print(totalTime.formatWall(true));
			writer.print(',');
			writer.print(timeWithoutChildren.formatWall(true));
			writer.print('\n');
		}
		
		// Charge this call's total time to the caller's children time.
		ApplicationProfilerImpl mCallerProfiler = null;
		if (mExecutable != null) {
			// Stream builders charge their time to the stream caller profiler rather than to the
			// executable's caller.
			if (mExecutable instanceof IStreamBuilderTools)
				mCallerProfiler = (ApplicationProfilerImpl)((IStreamBuilderTools)mExecutable).getStreamCallerProfiler();
			else mCallerProfiler = (mExecutable.getCaller() != null) ? (ApplicationProfilerImpl) mExecutable.getCaller().getProfiler() : null;

			// A caller whose children timer is null has already been destroyed, so nothing is
			// added to it.
			if (mCallerProfiler != null && mCallerProfiler.mTimeSpentByChildren != null)
			{
				mCallerProfiler.mTimeSpentByChildren.add(totalTime);
			}
		}
		
        CpuTimerFactory.release(timeEnd);
        CpuTimerFactory.release(totalTime);
        CpuTimerFactory.release(timeWithoutChildren);
	}
	
	@Override
	public void setStreamStartIndex(int aStartIndex) {
		mStreamIndexStart = aStartIndex;
	}
	
	@Override
	public void setStreamEndIndex(int aEndIndex) {
		mStreamIndexEnd = aEndIndex;
	}
	
	@Override
	public int getCompleteStreamSize() {
		// Unlike reportStream, this size includes the bytes written by child streams.
		return mStreamIndexEnd - mStreamIndexStart;
	}
	
	@Override
	public void addToChildStreamSize(int aChildSize) {
		mStreamChildrenLength += aChildSize;
	}

}
