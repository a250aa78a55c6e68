package com.lanritec.belvarex.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.Database;

/**
 * This class is to be used to store active database connection in a Pega thread.
 * it is needed to be able to use database when java code is called from the
 * pxInvokeFunction Java in a query filter.
 */
public final class DatabaseContainer
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private DatabaseContainer()
	{
	}

	/**
	 * Each thread sees only its own Database, so a value put on one thread cannot be read from
	 * another.
	 */
	private static ThreadLocal<Database>	mDBThreadLocal	= new ThreadLocal<Database>();

	public static Database get()
	{
		return mDBThreadLocal.get();
	}

	public static void put(Database db)
	{
		// The field is assigned at class load and never reassigned, so this check always passes.
		if(mDBThreadLocal != null)
			mDBThreadLocal.set(db);
	}

	public static void clear()
	{
		// Setting null rather than calling remove keeps the thread-local entry; get() returns null
		// afterwards either way.
		if(mDBThreadLocal != null)
			mDBThreadLocal.set(null);
	}
}
