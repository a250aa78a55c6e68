package com.lanritec.belvarex.exec.internal.util.factory;

import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.exec.internal.util.collections.ListOfObjectImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * Pools ListOfObjectImpl instances, keeping at most MAX of them.
 */
public class ListOfObjectFactory extends AbstractObjectFactory
{

	/** The Copyright String. */
	public static final String COPYRIGHT = "Copyright (c) 2004  Acme Software";

	public static final String VERSION = ModuleVersion.register("$Id: ListOfObjectFactory.java 0 2019-10-10 14:59:04Z - $");

    private static final LogHelper oLog = new LogHelper( ListOfObjectFactory.class );

    private static final int MAX = 100;
    private static final String TYPE = "ListOfObject";

    private static final ListOfObjectFactory gFactory = new ListOfObjectFactory();

    private ListOfObjectFactory()
    {
        super( TYPE, MAX, oLog );
    }

    /**
     * Acquire list of objects.
     *
     * @param aSize the initial size of the list
     * @return an initialized list from the pool
     */
    public static ListOfObjectImpl acquire( int aSize )
    {
        // The cast holds because newProduct always builds a ListOfObjectImpl. A pooled object is
        // reinitialized here, because clearObject destroyed its contents on release.
        ListOfObjectImpl obj = (ListOfObjectImpl) gFactory.acquireObject();
        obj.initialize( aSize );
        return obj;
    }

    /**
     * Releases the given ListOfObject to the pool.
     *
     * @param aObj The one for reuse
     */
    public static void release( ListOfObject aObj )
    {
        // The list must not be used after this call. The pool clears it through clearObject and
        // may hand it to another caller.
        gFactory.releaseObject( aObj );
    }


    // Constructs a new list object
    protected Object newProduct()
    {
        return new ListOfObjectImpl();
    }

    /**
     * Runs when a list is returned to the pool, so a reused list starts without its old contents.
     */
    protected void clearObject( Object aObj )
    {
        ((ListOfObject)aObj).destroy();
    }

}
