/*
 * Holds the completion state of one startup task action: a one-shot latch, a success flag and any
 * failure cause. The worker reports through setStatus, setProblem and countDown, while callers use
 * await, which blocks only when the action requires waiting for completion.
 */
package com.lanritec.belvarex.session.internal.async.startup;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.async.IStartupTask;

import java.util.concurrent.CountDownLatch;

/**
 ** Startup task status holder
 ** 
 */
public class StartupTaskStatus {
	private static final String VERSION = ModuleVersion.register("$Id: StartupTaskStatus.java 147783 2015-08-10 08:58:54Z DevUserA $"); 
    private static final LogHelper oLog = new LogHelper(StartupTaskStatus.class);
	
	private volatile CountDownLatch mLatch;
	
	private volatile Boolean mStatus;
	
	private volatile Throwable mThrowable;
	
	// set only once, in the constructor
	private volatile IStartupTask.ACTION mAction;
	
	public StartupTaskStatus(final IStartupTask.ACTION action) {
		super();
		mAction = action;
		// A count of one means a single countDown releases every thread blocked in await. toString
		// shows the action's class name and the remaining count, 1 before release and 0 after.
		mLatch = new CountDownLatch(1) {
			@Override
			public String toString() {
				return "{ [" + action.getClassName() + "] : [Count = " + this.getCount() + "] }";
			}
		};
		
		// Starts as false, so an outcome that was never reported reads as failed.
		mStatus = new Boolean(false);
		mThrowable = null;
		
	}
	
	/**
	 * Waits for the task to complete, if its action requires waiting
	 * @throws InterruptedException Thrown if the calling thread is interrupted 
	 */
	public void await() throws InterruptedException {
		// For an action that does not require waiting, this returns at once even while the latch
		// is still at 1.
		if (isWaitForCompletion())
			mLatch.await();
	}
	
	public void countDown() {
		mLatch.countDown();
	}
	
	public Boolean getStatus() {
		return mStatus;
	}
	
	public void setStatus(final Boolean aStatus) {
		mStatus = aStatus;
	}
	
	public Throwable getProblem() {
		return mThrowable;
	}
	
	public void setProblem(final Throwable aThrowable) {
		mThrowable = aThrowable;
	}
	
	public boolean isWaitForCompletion() {
		return mAction.isWaitForCompletion();
	}
}
