package com.lanritec.belvarex.pub.context;

/**
 * I am used to indicate, that the current thread has entered the session façade.
 */
public class ThreadInEtier
{
    /*
     * Enable ModuleVersion registration (unique for EAR/JAR)
     */
    private final static String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: ThreadInEtier.java 31 2009-06-24 13:38:04Z jdoe $");

    /**
     * Holds the session context itself; a non-null value is what marks the thread as inside the
     * façade.
     */
    private static ThreadLocal mEtierFlag = new ThreadLocal()
    {
        protected synchronized Object initialValue()
        {
            return null;
        }
    };

    /**
     * True only while a non-null session context is stored for this thread.
     */
    public static final boolean get()
    {
        return mEtierFlag.get() != null;
    }

    /**
     * returns the PRSessionContext for this thread in etier
     */
    public static final PRSessionContext getSession()
    {
        return (PRSessionContext) mEtierFlag.get();
    }

    /**
     * during entry to etier, store PRSessionContext in thread local
     */
    public static final void set(PRSessionContext sessionContext)
    {
        // Passing null marks the thread as having left the façade, so get then returns false.
        mEtierFlag.set(sessionContext);
    }
}
