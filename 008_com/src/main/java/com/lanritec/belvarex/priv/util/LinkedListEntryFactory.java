/*
 * Keeps one shared pool of LinkedListEntry objects: the static acquire and release delegate to a
 * single AbstractObjectFactory instance created with ENTRIES_MAX (500), newProduct builds fresh
 * entries, and clearObject wipes an entry's element, links and age.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

public class LinkedListEntryFactory extends AbstractObjectFactory
{
	private static final String VERSION = ModuleVersion.register("$Id: LinkedListEntryFactory.java 31 2009-06-24 13:38:04Z devuser2 $");

	private static final LogHelper	oLog		= new LogHelper(LinkedListEntryFactory.class);
	private static final int		ENTRIES_MAX = 500;
	/**
	 * Declared after oLog so the logger is already set when this constructor hands it to the base
	 * factory.
	 */
	private static final LinkedListEntryFactory	gFactory = new LinkedListEntryFactory();

	private LinkedListEntryFactory()
	{
		super("LinkedListEntryFactory", ENTRIES_MAX, oLog);
	}

	public static LinkedListEntry acquire()
	{
		return (LinkedListEntry) gFactory.acquireObject();
	}

	public static void release(LinkedListEntry e)
	{
		gFactory.releaseObject(e);
	}

	protected Object newProduct()
	{
		return new LinkedListEntry();
	}

	protected void clearObject(Object o)
	{
		((LinkedListEntry)o).cleanForReuse();
	}
}
