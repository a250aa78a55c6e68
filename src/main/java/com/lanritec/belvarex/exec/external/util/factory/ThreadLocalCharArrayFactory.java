package com.lanritec.belvarex.exec.external.util.factory;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Per-thread pool of char arrays; each acquired array should be passed back through release.
 */
public interface ThreadLocalCharArrayFactory
{
	public static final String VERSION = ModuleVersion.register("$Id: ThreadLocalCharArrayFactory.java 28680 2012-06-04 11:39:03Z AlexMorgan $");


/**
 * Get an array of specified size.
 * @param size the size of the array
 * @return the array
 */
    public char[] acquire(int size);

/**
 * Acquire a character array for the current cache.
 * @return the cache
 */
    public char[] acquire();

/**
 * Release a character array back to the cache.
 * @param array the array to release
 */
    public void release(char array[]);


}
