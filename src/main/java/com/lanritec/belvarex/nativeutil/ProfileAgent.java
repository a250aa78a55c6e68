package com.lanritec.belvarex.nativeutil;

import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaProfileAgent;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.util.Iterator;
import java.util.Map;

/**
 * Provides Java interface to the ProfileAgent native library. If the class
 * initializer is unable to call into the native library, a runtime exception
 * is not thrown; rather, processing continues but the profiling methods
 * return <code>-1</code> prior to any interaction with the native library.
 * 
 */

public class ProfileAgent extends PegaProfileAgent {

	/*
	 * Constants
	 */
	public final static String COPYRIGHT = "Copyright (c) 2004  Example Software Corp.";
	public final static String VERSION = ModuleVersion
			.register("$Id: ProfileAgent.java,v 1.14 2006/04/26 21:10:41 builder Exp $");

	// Boolean indicating if native library interfaces were loaded.
	private static final boolean gHaveNatives;

	// Boolean indicating if agent is enabled: profile data sent to profiler
	// tool.
	private static boolean gEnabled = false;

	// String indicating current profiling 'label', used to latch current
	// profiling thread and coordinate profiling start/end sequences.
	private static String gCurrentLabel = null;

	// Nested depth of profiling start/stops: 0 for the outermost start, -1
	// when no profiling is underway.
	private static int gCurrentLabelDepth = -1;

	// Thread that instigated current profiling 'label', if applicable. 'null'
	// otherwise.
	private static Thread gCurrentThread = null;

	// When set, profiling only starts for the requestor whose
	// .pxUserIdentifier matches this value.
	private static String gUserName = null;

	// Trace point label that may start profiling; empty when none is set.
	private static String gTracePoint = "";

	/*
	 * Static Initializer: detects whether the native library can be called
	 */
	static {
		// A CpuTimer is created and cleared before the probe runs.
		CpuTimer ct = CpuTimerFactory.acquire();
		ct.clear();

		// Starts true and is cleared only if the probe call fails, so any failure to reach the
		// native side counts as no natives.
		boolean libraryPresent = true;
		try {
			// Any native call serves as the probe. An unlinked native throws UnsatisfiedLinkError,
			// which is an Error, so the catch must be Throwable rather than Exception.
			agentGetValue("available");
		} catch (Throwable t) {
			libraryPresent = false;
		}
		// Assigned exactly once here, and every public entry point checks it first. Without
		// natives they return -1 and never reach a native method.
		gHaveNatives = libraryPresent;

	}

	// Agent start/stop JNI methods
	private static native void agentStartProfile();

	private static native void agentStopProfile();

	// Agent attribute get/set JNI methods
	private static native void agentSetParameter(String aParam, String aValue);

	private static native String agentGetValue(String aParam);

	/*
	 * Constructors
	 */

	/**
	 * Private constructor: prevents unintentional instantiation.
	 * 
	 */
	private ProfileAgent() {
	}

	/*
	 * Public Class Methods
	 */

	/**
	 * Returns <code>true</code> if supporting native profiling library is
	 * loaded, <code>false</code> otherwise.
	 * 
	 */
	public static boolean agentAvailable() {
		return gHaveNatives;
	}

	/**
	 * Initializes agent interaction with the profile tool. Configuration data
	 * is passed through the method parameter's key/value pairs.
	 * 
	 * @param aArgs
	 *            Map containing configuration keys/values. If <code>null</code>
	 *            , <code>aArgs</code> is ignored; otherwise this method iterates
	 *            all keys/values and passes them to the native agent,
	 *            <b>except</b> for the following keys:
	 *            <ul>
	 *            <li><code>enable</code>: processed as the final step.</li>
	 *            <li><code>disable</code>: processed as the final step; any
	 *            profiling underway is stopped first.</li>
	 *            <li><code>username</code>: if set, profiling only starts when
	 *            the current requestor page's '.pxUserIdentifier' has the same
	 *            value. An empty value clears it.</li>
	 *            <li><code>tracepoint</code>: identifies the (single)
	 *            tracepoint label that will initiate profiling.</li>
	 *            <li><code>modesummary</code>, <code>modedetails</code>:
	 *            discarded if currently enabled.</li>
	 *            </ul>
	 * 
	 * @return State value reflecting success/failure interpretation of the
	 *         parameter settings:
	 *         <ul>
	 *         <li><code>1</code> &mdash; parameters processed.</li>
	 *         <li><code>-1</code> &mdash; native profiling library not
	 *         available.</li>
	 *         <li><code>-6</code> &mdash; both <code>enable</code> and
	 *         <code>disable</code> keys given.</li>
	 *         <li><code>-4</code> &mdash; <code>username</code> or
	 *         <code>tracepoint</code> with a null value, or a new
	 *         <code>username</code> while one is set and profiling is
	 *         enabled.</li>
	 *         <li><code>-7</code> &mdash; <code>modesummary</code> or
	 *         <code>modedetails</code> given while profiling is enabled.</li>
	 *         </ul>
	 * 
	 */
	public static synchronized int initializeProfileAgent(Map aArgs) {
		boolean passParameter;
		if (gHaveNatives) {
			int status = 1;
			boolean do_enable = false;
			boolean do_disable = false;
			if (aArgs != null) {
				String key;
				String value;
				// Keys are visited in map order. That is why enable and disable are only recorded
				// here and applied after the loop, so their effect does not depend on where they
				// fall in the map.
				Iterator itr = aArgs.keySet().iterator();
				while (itr.hasNext()) {
					passParameter = true;
					// Keys and values are cast to String, so a map holding other types fails here
					// with ClassCastException.
					key = (String) itr.next();
					value = (String) aArgs.get(key);
					// Must be before general parameter set.
					if ("modesummary".equals(key) || "modedetails".equals(key)) {
						// Mode changes are refused while profiling is enabled. Other keys in the
						// same call are still processed.
						if (getEnabled()) {
							passParameter = false;
							status = -7;
						}
					} else if ("enable".equals(key)) {
						passParameter = false;
						// Enable and disable together give -6 whichever comes first. The first one
						// stays recorded, but the status check after the loop blocks both.
						if (do_disable) {
							status = -6;
						} else {
							do_enable = true;
						}
					} else if ("disable".equals(key)) {
						passParameter = false;
						if (do_enable) {
							status = -6;
						} else {
							do_disable = true;
						}
					} else if ("username".equals(key)) {
						// Must be before general parameter set.
						passParameter = false;
						if (value == null) {
							status = -4;
						} else if (value.length() == 0) {
							gUserName = null;
						} else {
							// A new username is refused only while one is already set and the
							// agent is enabled. An empty value still clears it at any time.
							if ((gUserName != null) && gEnabled) {
								status = -4;
							} else {
								gUserName = value;
							}
						}
					} else if ("tracepoint".equals(key)) {
						// Must be before general parameter set.
						passParameter = false;
						if (value == null) {
							status = -4;
						} else {
							// Only one trace point is kept, so a later value replaces the earlier
							// one. An empty value means no trace point, and startProfiling then
							// returns 3.
							gTracePoint = value;
						}
					}
					// Every key not handled above, including unknown ones, goes straight to the
					// native agent.
					if (passParameter) {
						agentSetParameter(key, value);
					}
				}
			}
			// Process any final enable/disable state settings.
			if (status == 1) {
				if (do_enable) {
					agentSetParameter("enable", "true");
					gEnabled = true;
				} else if (do_disable) {
					// Open profiling is stopped before disabling. Once gEnabled is false,
					// stopProfiling and stopProfilingAll would return -3 and the open label could
					// never be closed.
					if (gCurrentLabel != null) {
						// A null label stops profiling no matter which thread owns it.
						stopProfilingAll(null);
					}
					agentSetParameter("disable", "true");
					gEnabled = false;
				}
			}
			return status;
		}
		return -1;
	}

	/**
	 * Triggers commencement of data collection provided the following
	 * conditions are satisfied, in decreasing order of precedence (i.e. only
	 * the first un-satisfied condition will be reported in cases of multiple
	 * violations):
	 * 
	 * <ul>
	 * <li>The native library is available [else <code>-1</code>]</li>
	 * <li>A 'tracepoint' has been configured [else <code>3</code>]</li>
	 * <li>A non-<code>null</code> value has been passed for
	 * <code>aTracePoint</code> [else <code>-4</code>]</li>
	 * <li>The agent is enabled [else <code>-3</code>]</li>
	 * <li>No other thread is currently profiling [else <code>-2</code>]</li>
	 * <li>When no profiling is underway, <code>aTracePoint</code> matches the
	 * configured 'tracepoint' [else <code>3</code>] and, if a 'username' is
	 * configured, the current requestor matches it [else <code>2</code>]</li>
	 * </ul>
	 * 
	 * Calling again with the label currently being profiled increments the
	 * nesting depth by 1.
	 * 
	 * @param aTracePoint
	 *            <code>String</code> value corresponding to the test point
	 *            label requesting profiling.
	 * 
	 * @return <code>1</code> on success, otherwise one of the values listed
	 *         above.
	 * 
	 */
	public static synchronized int startProfiling(String aTracePoint) {
		int status = 1;
		if (gHaveNatives) {
			// This check comes before the null check, so with no trace point configured even a
			// null argument returns 3.
			if ("".equals(gTracePoint)) {
				status = 3;
			} else if (aTracePoint == null) {
				status = -4;
			} else if (!gEnabled) {
				status = -3;
			} else if ((gCurrentThread != null)
					&& (gCurrentThread != Thread.currentThread())) {
				status = -2;
			} else if (aTracePoint.equals(gCurrentLabel)) {
				gCurrentLabelDepth++;
			} else if (gCurrentLabel == null) {
				if (!gTracePoint.equals(aTracePoint)) {
					status = 3;
				} else {
					boolean doStart = false;
					if (gUserName == null) {
						doStart = true;
					} else {
						// With a username filter set, a missing thread, a missing requestor page
						// or a missing .pxUserIdentifier all leave doStart false, giving status 2.
						PRThread localThread = ThreadContainer.get();
						if (localThread != null) {
							ClipboardPage rp = localThread.getRequestorPage();
							if (rp != null) {
								String userName = rp
										.getStringIfPresent(".pxUserIdentifier");
								if (gUserName.equals(userName)) {
									doStart = true;
								}
							}
						}
					}
					if (doStart) {
						// Ownership is latched before the native start, so that nested calls and
						// other threads see the active label.
						gCurrentLabel = aTracePoint;
						gCurrentLabelDepth = 0;
						gCurrentThread = Thread.currentThread();
						String interaction = null;
						PRThread localThread = ThreadContainer.get();
						if (localThread != null) {
							interaction = Integer.toString(localThread.getPAL()
									.getInteraction());
						} else {
							// With no PRThread there is no PAL interaction number, so -1 is sent
							// instead.
							interaction = "-1";
						}
						// The interaction is set before the agent starts, so the native side has
						// it when the start is recorded.
						agentSetParameter("interaction", interaction);
						agentStartProfile();
					} else {
						status = 2;
					}
				}
			}
			return status;
		}
		return -1;
	}

	/**
	 * Stops data collection provided the following conditions are satisfied, in
	 * decreasing order of precedence (i.e. only the first un-satisfied
	 * condition will be reported in cases of multiple violations):
	 * 
	 * <ul>
	 * <li>The native library is available [else <code>-1</code>]</li>
	 * <li>A non-<code>null</code> value has been passed for
	 * <code>aTracePoint</code> [else <code>-4</code>]</li>
	 * <li>The agent is enabled [else <code>-3</code>]</li>
	 * <li>Profiling is underway [else <code>-5</code>]</li>
	 * <li>No other thread is currently profiling [else <code>-2</code>]</li>
	 * </ul>
	 * 
	 * Each call with the label being profiled decrements the nesting depth by
	 * 1; profiling stops when the outermost start is closed. Other labels are
	 * ignored.
	 * 
	 * @param aTracePoint
	 *            <code>String</code> value corresponding to the test point
	 *            label being profiled.
	 * 
	 * @return <code>1</code> on success, otherwise one of the values listed
	 *         above.
	 * 
	 */
	public static synchronized int stopProfiling(String aTracePoint) {
		int status = 1;
		if (gHaveNatives) {
			if (aTracePoint == null) {
				status = -4;
			} else if (!gEnabled) {
				status = -3;
			} else if (gCurrentLabel == null) {
				status = -5;
			} else if ((gCurrentThread != null)
					&& (gCurrentThread != Thread.currentThread())) {
				status = -2;
			} else if (gCurrentLabel.equals(aTracePoint)
					&& (--gCurrentLabelDepth < 0)) {
				// Depth -1 means the outermost start has been closed.
				if (gCurrentLabelDepth >= -1) {
					gCurrentLabel = null;
					gCurrentLabelDepth = -1;
					gCurrentThread = null;
					agentStopProfile();
				}
			}
			return status;
		}
		return -1;
	}

	/**
	 * Stops data collection provided the following conditions are satisfied, in
	 * decreasing order of precedence (i.e. only the first un-satisfied
	 * condition will be reported in cases of multiple violations):
	 * 
	 * <ul>
	 * <li>The native library is available [else <code>-1</code>]</li>
	 * <li>The agent is enabled [else <code>-3</code>]</li>
	 * <li>Profiling is underway [else <code>-5</code>]</li>
	 * <li>If <code>aLabel</code> is not <code>null</code>, no other thread is
	 * currently profiling [else <code>-2</code>]</li>
	 * </ul>
	 * 
	 * On success this method discards all nesting levels regardless of how
	 * many starts and stops were made.
	 * 
	 * @param aLabel
	 *            When <code>null</code>, profiling is stopped regardless of
	 *            the thread that started it.
	 * 
	 *            <br />
	 *            <b>NOTE:</b> This method will <b>never</b> return
	 *            <code>-4</code>.
	 * 
	 * @return <code>1</code> on success, otherwise one of the values listed
	 *         above.
	 * 
	 */
	public static synchronized int stopProfilingAll(String aLabel) {
		if (gHaveNatives) {
			int status = 1;
			boolean doStop = false;
			if (!gEnabled) {
				status = -3;
			} else if (gCurrentLabel == null) {
				status = -5;
			} else if (aLabel == null) {
				doStop = true;
			} else if ((gCurrentThread != null)
					&& (gCurrentThread != Thread.currentThread())) {
				status = -2;
			} else {
				doStop = true;
			}
			// All nesting is dropped at once, whatever the depth was.
			if (doStop) {
				gCurrentLabel = null;
				gCurrentLabelDepth = -1;
				gCurrentThread = null;
				agentStopProfile();
			}
			return status;
		}
		return -1;
	}

	/**
	 * @return <code>true</code> if profiling is enabled, <code>false</code>
	 *         otherwise.
	 */
	public static boolean getEnabled() {
		// Not synchronized, so a reader may see a value that another thread is in the middle of
		// changing.
		return gEnabled;
	}

	/**
	 * Diagnostic main: exercises the native interface when available.
	 * 
	 */
	public static void main(String[] aArgs) {
		if (gHaveNatives) {
			testNativeIF();
		} else {
			System.err
					.println("ProfileAgent native support not available.");
		}
	}

	/**
	 * Diagnostic method to test native interface functionality.
	 * 
	 */
	private static void testNativeIF() {

		// These calls go to the natives directly, without the checks or state the public methods
		// keep.
		agentSetParameter("tracefile", "c:/temp/profileAgentTestNative.txt");
		agentSetParameter("enable", "true");
		agentStartProfile();
		String foo = agentGetValue("tracefile");
		System.out
				.println("value from 'agentGetValue' for 'tracefile' = " + foo);
		agentStopProfile();

		agentSetParameter("tracedepth", "16");
		agentStartProfile();
		foo = agentGetValue("tracedepth");
		System.out
				.println("value from 'agentGetValue' for 'tracedepth' = " + foo);
		agentStopProfile();

		agentSetParameter("disable", "true");

	}

}
