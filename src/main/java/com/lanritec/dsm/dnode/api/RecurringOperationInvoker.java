package com.lanritec.dsm.dnode.api;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * This utility class is used to run operations (tasks) periodically. It can be assigned an arbitrary
 * operation to invoke and a given constant delay between the invocations.
 */
class RecurringOperationInvoker {

	private final long invocationInterval;
	/**
	 * Starts at 0, so the first call always runs. Written without synchronization; this assumes
	 * one invoking thread.
	 */
	private long lastInvocation;
	private volatile boolean invocationRequested;
	private final RecurringOperation operation;
	private volatile boolean enabled = true;

	RecurringOperationInvoker(long invocationInterval, RecurringOperation operation) {
		this.invocationInterval = invocationInterval;
		this.operation = operation;
	}

	/**
	 * @return true if it was time and the operation was called
	 */
	boolean invokeIfNeeded(PublicAPI tools) {
		// A requested run bypasses the interval, but never runs while disabled.
		if (isEnabled() && (isTimeForNextInvocation() || isInvocationRequested())) {
			// Requested runs use forcedRun. When the run returns false, the request flag and
			// timestamp stay as they are, so the next call retries.
			if (isInvocationRequested() ? operation.forcedRun(tools) : operation.run(tools)) {
				this.invocationRequested = false;
				this.lastInvocation = System.currentTimeMillis();
			}
			// True whenever the operation was called, even if it asked to repeat.
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Called externally to request an immediate invocation
	 */
	void requestImmediateInvocation() {
		this.invocationRequested = true;
	}

	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	private boolean isTimeForNextInvocation() {
		// Strictly greater than the interval since the last successful run.
		return invocationInterval + lastInvocation < System.currentTimeMillis();
	}

	private boolean isInvocationRequested() {
		return invocationRequested;
	}

	private boolean isEnabled() {
		return enabled;
	}

	interface RecurringOperation {
		/**
		 * Return false to cause the operation to repeat again even if the delay hasn't passed
		 */
		public boolean run(PublicAPI tools);

		/**
		 * Return false to cause the operation to repeat again even if the delay hasn't passed
		 */
		public boolean forcedRun(PublicAPI tools);
	}


}
