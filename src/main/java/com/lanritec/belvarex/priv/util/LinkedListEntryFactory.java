/*
 * Keeps a single shared pool of LinkedListEntry objects that every LinkedList acquires from and
 * releases to. It passes its name, the limit of 500 and its logger to AbstractObjectFactory. It
 * also supplies the two hooks that the base class overrides: newProduct builds a blank entry and
 * clearObject wipes one through cleanForReuse.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

public class LinkedListEntryFactory
    extends AbstractObjectFactory
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: LinkedListEntryFactory.java 0 2019-10-10 14:59:52Z - $");

    private static final LogHelper oLog = new LogHelper(LinkedListEntryFactory.class);

    private static final int ENTRIES_MAX = 500;

    private LinkedListEntryFactory()
    {
        super( "LinkedListEntryFactory",
               ENTRIES_MAX,
               oLog );

    }

    private static final LinkedListEntryFactory gFactory = new LinkedListEntryFactory( );

    public static LinkedListEntry acquire()
    {
        return ( LinkedListEntry ) gFactory.acquireObject ();
    }

    public static void release(LinkedListEntry e)
    {
        gFactory.releaseObject(e);
    }

    protected Object newProduct()
    {
        return new LinkedListEntry();
    }

    protected void clearObject(Object e)
    {
        ((LinkedListEntry)e).cleanForReuse();
    }
}
