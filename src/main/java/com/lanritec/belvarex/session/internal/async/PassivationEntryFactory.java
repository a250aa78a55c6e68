/*
 * Singleton factory for PassivationEntry objects whose static acquire and release hand work to the
 * AbstractObjectFactory base, built with the type name "PassivationEntry", a limit of 50 and this
 * class's logger. newProduct makes a fresh empty entry and clearObject blanks one through its
 * clear method.
 */
package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

public class PassivationEntryFactory extends AbstractObjectFactory 
{

    private static final String VERSION =
            ModuleVersion.register("$Id: PassivationEntryFactory.java 596 2009-10-05 15:57:42Z devbuilder $");

    private static final LogHelper oLog = new LogHelper(PassivationEntryFactory.class);

    private static final int MAX = 50;
    private static final String TYPE = "PassivationEntry";

    private static final PassivationEntryFactory gFactory = new PassivationEntryFactory();

    private PassivationEntryFactory() 
    {
        super(TYPE,MAX,oLog);
    }

    public static PassivationEntry acquire()
    {
        PassivationEntry pe;
        pe = (PassivationEntry) gFactory.acquireObject();
        return pe;
    }

    public static void release(PassivationEntry pe) 
    {
        gFactory.releaseObject(pe);
    }

    protected Object newProduct()
    {
        return new PassivationEntry();
    }

    /**
     * Resets every field, including the queue time back to -1.
     */
    protected void clearObject(Object pe) 
    {
        ((PassivationEntry)pe).clear();
    }
}
