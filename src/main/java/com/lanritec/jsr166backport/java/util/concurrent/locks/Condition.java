/*
 * Declares a wait-and-signal contract: untimed, uninterruptible, duration-bounded and
 * deadline-bounded waits, plus waking one or all waiters. Durations use the imported TimeUnit
 * type.
 */
package com.lanritec.jsr166backport.java.util.concurrent.locks;

import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.util.Date;

public interface Condition
{

	public abstract void await()
	    throws InterruptedException;

	public abstract void awaitUninterruptibly();

	public abstract boolean await(long l, TimeUnit timeunit)
	    throws InterruptedException;

	public abstract boolean awaitUntil(Date date)
	    throws InterruptedException;

	public abstract void signal();

	public abstract void signalAll();
}
