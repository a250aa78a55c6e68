/*
 * Mutable TopologyDatabase whose getters return their fields exactly as set, or null before any
 * setter runs. TopologyImpl.addDatabase creates instances and fills all four fields through the
 * setters. The source schema set is stored and handed back by reference, so later changes the
 * caller makes to that set show up here.
 */
package com.lanritec.belvarex.data.internal.access.topology;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;

public class TopologyDatabaseImpl implements TopologyDatabase
{

	private static final String VERSION = ModuleVersion.register("$Id: TopologyDatabaseImpl.java 179240 2016-03-01 17:56:57Z ChrisTaylor $");
	private static final LogHelper oLog = new LogHelper(TopologyDatabaseImpl.class);

	private String mDbName;
	private DataSourceSchema mTargetSchema;
	private DataSourceSchema mTargetAdminSchema;
    private Set<SourceSchemaDefinition> mSourceSchemaDefinitionSet;
	
	public String getName()
	{
		return mDbName;
	}

	public DataSourceSchema getTargetSchema()
	{
		return mTargetSchema;
	}

	public Set<SourceSchemaDefinition> getSourceSchemas()
	{
		return mSourceSchemaDefinitionSet;
	}

	/**
	 * Supplies the value getName returns; the setter and getter names differ.
	 */
	public void setDbName(String aDbName)
	{
		mDbName = aDbName;
	}

	public void setTargetSchema(DataSourceSchema aTargetSchema)
	{
		mTargetSchema = aTargetSchema;
	}

	public void setSourceSchemaSet(Set<SourceSchemaDefinition> aSourceSchemaSet)
	{
	    mSourceSchemaDefinitionSet = aSourceSchemaSet;
	}

	@Override
	public DataSourceSchema getTargetAdminSchema()
	{
		return mTargetAdminSchema;
	}
	
	public void setTargetAdminSchema(DataSourceSchema aTargetAdminSchema)
	{
		mTargetAdminSchema = aTargetAdminSchema;
	}
}
