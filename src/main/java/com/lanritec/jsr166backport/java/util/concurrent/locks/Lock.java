/*
 * Declares a lock contract: blocking, interruptible, immediate and timed acquisition, release, and
 * a factory for Condition objects used with the lock.
 */
package com.lanritec.jsr166backport.java.util.concurrent.locks;

import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

public interface Lock
{

	public abstract void lock();

	public abstract void lockInterruptibly()
	    throws InterruptedException;

	public abstract boolean tryLock();

	public abstract boolean tryLock(long l, TimeUnit timeunit)
	    throws InterruptedException;

	public abstract void unlock();

	public abstract Condition newCondition();
}
