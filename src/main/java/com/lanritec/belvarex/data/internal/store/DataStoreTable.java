/*
 * Base for store tables that keep the database name given at construction and return it from
 * getDBName(). Subclasses decide base-table status and the name that ignores subscription.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Optional;

public abstract class DataStoreTable implements EngineDatabaseTable
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final LogHelper oLog = new LogHelper(DataStoreTable.class);

	protected final String mDBName;

	protected DataStoreTable(String aDbName) 
	{
		mDBName = aDbName;
	}

	public abstract boolean isBaseTable(EngineDatabase aDatabase) throws DatabaseException;

	@Override
	public String getDBName()
	{
		return mDBName;
	}

	public abstract String getDBName(boolean aIgnoreSubscription);

	/**
	 * Empty by default, so only subclasses that override this report a separate reporting database
	 * name.
	 */
	public Optional<String> getReportingDBName()
	{
		return Optional.empty();
	}
}
