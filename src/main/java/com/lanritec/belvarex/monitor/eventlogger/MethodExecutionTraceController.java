/*
 * Keeps a concurrent list of triggers and starts method tracing when an event matches one of them.
 * notify tries the triggers in insertion order. The first trigger that accepts the event gets a
 * new MethodExecutionTracer, which traces the event's join point and is then stored for the
 * current thread. bundleTracesFor looks up a trigger by id and hands it to the storage for zip
 * export.
 */
package com.lanritec.belvarex.monitor.eventlogger;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipOutputStream;

public class MethodExecutionTraceController {

	private static final String VERSION = ModuleVersion.register("$Id: MethodExecutionTraceController.java 37174 2012-10-19 20:20:56Z Sam.Rivers@vendor.example $");
	/**
	 * Static, so one slot per thread is shared by every controller instance; the last controller
	 * to match an event on a thread sets it.
	 */
	protected static final ThreadLocal<MethodExecutionTracer> oCurrentTracer = new ThreadLocal<MethodExecutionTracer>();
	protected static final LogHelper oLog = new LogHelper(
	        MethodExecutionTraceController.class);

	/**
	 * Copy-on-write lets notify and bundleTracesFor iterate while other threads add or clear
	 * triggers, without locking.
	 */
	private final List<MethodExecutionTraceTrigger> mTriggers = new CopyOnWriteArrayList<MethodExecutionTraceTrigger>();

	protected final MethodExecutionRecordFactory mRecordFactory;
	protected final MethodExecutionTraceStorage mWriter;

	
	public static MethodExecutionTracer getCurrentTracerForThread()
	{
	  return oCurrentTracer.get();
	}
	

	public MethodExecutionTraceController(
	        final MethodExecutionRecordFactory aRecordFactory,
	        final MethodExecutionTraceStorage aRecordWriter) {

		mRecordFactory = aRecordFactory;
		mWriter = aRecordWriter;

	}

	public void addTrigger(final MethodExecutionTraceTrigger aTrigger) {
		if (aTrigger == null) {
			throw new IllegalArgumentException();
		}

		mTriggers.add(aTrigger);
	}

	public void clearTriggers() {
		mTriggers.clear();
	}

	public boolean hasTriggers() {
		return (mTriggers.size() > 0);
	}

	public boolean notify(MethodExecutionTraceEvent aEvent) {

		for (MethodExecutionTraceTrigger trigger : mTriggers) {
			if (trigger.trigger(aEvent)) {
				final MethodExecutionTracer tracer = new MethodExecutionTracer(
				        this, trigger, aEvent.getId());
				tracer.traceMethod(aEvent.getJoinPoint());
				// Set only after traceMethod returns, so during that call
				// getCurrentTracerForThread still gives the thread's earlier tracer or null.
				oCurrentTracer.set(tracer);
				return true;
			}
		}

		return false;

	}

	public MethodExecutionTraceTrigger[] getTriggers() {
		MethodExecutionTraceTrigger[] triggers = new MethodExecutionTraceTrigger[mTriggers
		        .size()];

		mTriggers.toArray(triggers);

		/*
		 * Trim trailing null entries, which remain when the list shrinks
		 * between sizing the array and copying into it.
		 */
		if ((triggers.length > 0)
		        && (triggers[triggers.length - 1] == null)) {
			// Scans back for the last non-null slot. For example, [a, b, null] stops at i = 1 and
			// copies a length-2 prefix, and an all-null array falls through to an empty one.
			for (int i = triggers.length - 1; i >= 0; i--) {

				if (triggers[i] != null) {
					MethodExecutionTraceTrigger[] temp = new MethodExecutionTraceTrigger[i + 1];

					System.arraycopy(triggers, 0, temp, 0, i + 1);

					return temp;
				}

			}

			return new MethodExecutionTraceTrigger[0];

		}

		return triggers;
	}

	public boolean bundleTracesFor(final long aTriggerId,
	        final ZipOutputStream aOutputStream) throws Exception {

		// The first trigger with a matching id wins. If none matches, nothing is written and false
		// is returned.
		for (MethodExecutionTraceTrigger trigger : mTriggers) {
			if (aTriggerId == trigger.getId()) {
				mWriter.bundleTracesFor(trigger, aOutputStream);
				return true;
			}
		}

		return false;
	}

}
