package com.lanritec.belvarex.ra.priv.util;

/**
 * A common interface for thread creation.
 */
public interface ThreadFactory {

    public static final String VERSION = "$Id: ThreadFactory.java 0 2024-03-15 20:42:05Z - $";

    /**
     * Create a new thread for a runnable object.
     *
     * @param r A runnable object.
     * @return The new thread
     */
    public Thread newThread(Runnable r);
}
