package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;

/**
 * NEVER include a Clipboard reference on this, because only the Engine should link to the Clipboard. (users only have access to ClipboardPage) I am used to put and get the PRThread, to and from the Thread Local Storage.
 */
public class ThreadContainer
{
    /**
     * Public, so code outside this class can log multithreaded container events through the same
     * named logger.
     */
    public static final LogHelper mtThreadContainerLog = new LogHelper("MTThreadContainerLogger");

    /*
    * Enable ModuleVersion registration (unique for EAR/JAR)
    */
    private final static String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: ThreadContainer.java 100527 2014-08-06 21:37:34Z rbrown $");

    /**
     * Holds one PRThread per Java thread; a value set on one thread is never seen by another.
     */
    private static ThreadLocal mThread = new ThreadLocal();

    /**
     * Returns null on a thread where put was never called, or after clear.
     */
    public static final PRThread get()
    {
        return (PRThread) mThread.get();
    }

    public static final void put(PRThread aThread)
    {
        if (aThread == null)
        {
            // Null is rejected here, so clear is the only way to empty the slot.
            throw new InvalidParameterException("aThread", "com.lanritec.belvarex.pub.context.ThreadContainer", "put(PRThread)", "cannot be null");
        }

        if (mThread != null)
        {
            mThread.set(aThread);
        }
    }

    /**
     * Sets the slot to null, so a pooled thread does not hand its previous PRThread to the next
     * task that runs on it.
     */
    public static final void clear()
    {
        if (mThread != null)
        {
            mThread.set(null);
        }
    }
}
