/*
 * Keeps the topology's databases in an insertion-ordered list that starts empty. addDatabase wraps
 * its arguments in a new TopologyDatabaseImpl and appends it without checking for an existing
 * name, so duplicates are kept. getDatabases returns the live list, so callers see later additions
 * and can modify it directly.
 */
package com.lanritec.belvarex.data.internal.access.topology;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Default implementation of the Topology interface.
 * 
 */
public final class TopologyImpl implements Topology
{
	private static final String VERSION = ModuleVersion.register("$Id: TopologyImpl.java 180546 2016-03-08 14:10:01Z SamRivers $");
	private static final LogHelper oLog = new LogHelper(TopologyImpl.class);

	private List<TopologyDatabase> mDbList;

	public TopologyImpl()
	{
		mDbList = new ArrayList<TopologyDatabase>();
	}

	public List<TopologyDatabase> getDatabases()
	{
		return mDbList;
	}

	/**
	 * The source schema set is passed through by reference, not copied.
	 */
	public void addDatabase(String aDbName, DataSourceSchema aTargetSchema, Set<SourceSchemaDefinition> aSourceSchemaSet, DataSourceSchema aTargetAdminSchema)
	{
		TopologyDatabaseImpl db = new TopologyDatabaseImpl();
		db.setDbName(aDbName);
		db.setTargetSchema(aTargetSchema);
		db.setSourceSchemaSet(aSourceSchemaSet);
		db.setTargetAdminSchema(aTargetAdminSchema);

		mDbList.add(db);
	}
}
