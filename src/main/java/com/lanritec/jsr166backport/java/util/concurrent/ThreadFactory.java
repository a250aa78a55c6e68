/*
 * Declares a single hook that builds a Thread to run a Runnable.
 */
package com.lanritec.jsr166backport.java.util.concurrent;

public interface ThreadFactory
{

	public abstract Thread newThread(Runnable runnable);
}
