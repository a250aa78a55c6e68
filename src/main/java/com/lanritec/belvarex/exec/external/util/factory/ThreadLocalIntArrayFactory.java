package com.lanritec.belvarex.exec.external.util.factory;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Per-thread pool of int arrays; cleanupForThisThread drops the current thread's cache, for
 * example before a pooled thread is reused.
 */
public interface ThreadLocalIntArrayFactory
{
	public static final String VERSION = ModuleVersion.register("$Id: ThreadLocalIntArrayFactory.java 28680 2012-06-04 11:39:03Z AlexMorgan $");


    /**
     * Discards the arrays cached for the current thread.
     */
    public void cleanupForThisThread();

/**
 * Acquire an integer array of specified size from the cache.
 * @param size size of the array
 * @return the array
 */
    public int[] acquire(int size);

/**
 * Acquire an integer array for the current cache.
 * @return the acquired array
 */
    public int[] acquire();

/**
 * Return an integer array to the cache.
 * @param array the array to return.
 */
    public void release(int array[]);


}
