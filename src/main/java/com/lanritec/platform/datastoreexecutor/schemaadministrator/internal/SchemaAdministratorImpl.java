/*
 * Carries out the schema administrator operations for a named class. For each call it finds the
 * database that stores the class and forwards the call to the index manager for that database's
 * type. Every operation goes through getDbIndexManager: class definition, then database name, then
 * the numeric type from the current thread's database info, then DBIndexManagerProvider. A
 * DatabaseException from that lookup, or an unsupported type, is logged and reported as false.
 * performVacuum instead catches every Exception and simply returns.
 */
package com.lanritec.platform.datastoreexecutor.schemaadministrator.internal;

import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.schema.SchemaAdministrator;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.datastoreexecutor.internal.PageUtils;

import java.util.List;

import javax.inject.Inject;

public class SchemaAdministratorImpl implements SchemaAdministrator 
{
	private static final String VERSION = ModuleVersion.register("$Id: SchemaAdministratorImpl.java"); //$NON-NLS-1$
	
	public static final LogHelper oLog = new LogHelper("SchemaManagerImpl"); //$NON-NLS-1$
	
	private DBIndexManagerProvider dBIndexManagerProvider;
	
	private PRDataProviderForModules dataProvider;
	
	private PageUtils pageUtils;
	
	/**
	 * Instantiates this class.
	 */
    @Inject
    SchemaAdministratorImpl(
    		final DBIndexManagerProvider dBIndexManagerProvider,
    		final PRDataProviderForModules dataProvider,
    		final PageUtils pageUtils) 
    {
        super();
        this.dBIndexManagerProvider = dBIndexManagerProvider;
        this.dataProvider = dataProvider;
        this.pageUtils = pageUtils;
    }
    
    @Override
    public boolean disableIndexes(final String className, final List<String> queryList) 
    {
    	try 
    	{
			GenericIndexManager dBIndexManager = getDbIndexManager(className);
			// A null manager means the provider has no implementation for this database type, so
			// the operation is skipped rather than attempted.
			if(dBIndexManager == null) 
			{
				oLog.warn("Disabling database indexes is not supported on this database type");
				return false;
			}
			
			return dBIndexManager.disableIndexes(className, queryList);
	   	}
    	catch(DatabaseException e) 
    	{
			// Only the lookup in getDbIndexManager throws DatabaseException here. When the lookup
			// succeeds, the manager's own boolean result is returned unchanged.
			oLog.error("An error occured while getting the database type", e);
			return false;
		} 
	}


	/**
	 * Nothing is cached: every call reads the class definition and the database type again. The
	 * lookup throws DatabaseException when dataProvider has no definition for className.
	 */
	private GenericIndexManager getDbIndexManager(final String className) throws DatabaseException 
	{
		EngineClassDefinition.I classDefinition = dataProvider.getClass(className);
		if (classDefinition == null) 
		{
			throw new DatabaseException("Cannot open classDefinition for this class" + className); //$NON-NLS-1$
		}
		String databaseName = classDefinition.getDatabase();
		// The type comes from the database that the class definition names. Classes mapped to
		// different databases can therefore get different managers, or none.
		int classMappedDbType = pageUtils.getThread().getDatabase().getDBInfo(databaseName).getDatabaseType();
		return dBIndexManagerProvider.getDBIndexManager(classMappedDbType);
	}

	@Override
	public boolean enableIndexes(final String className)
	{
		try 
    	{
			GenericIndexManager dBIndexManager = getDbIndexManager(className);
			if(dBIndexManager == null) 
			{
				oLog.warn("Enabling database indexes is not supported on this database type");
				return false;
			}
			
			return dBIndexManager.enableIndexes(className);
	   	}
    	catch(DatabaseException e) {
			oLog.error("An error occured while getting the database type", e);
			return false;
		}
	}


	@Override
	public boolean disableAutoVacuuming(final String className) 
	{
		
		try {
			GenericIndexManager dBIndexManager = getDbIndexManager(className);
			if(dBIndexManager == null) 
			{
				oLog.warn("Disabling auto vacuuming is not supported on this database type");
				return false;
			}
			
			return dBIndexManager.disableAutoVacuuming(className);
	   	}
    	catch(DatabaseException e) 
    	{
			oLog.error("An error occured while getting the database type", e);
			return false;
		}
	}


	@Override
	public boolean enableAutoVacuuming(final String className) 
	{
		try 
    	{
			GenericIndexManager dBIndexManager = getDbIndexManager(className);
			if(dBIndexManager == null) 
			{
				oLog.warn("Enabling auto vacuuming is not supported on this database type");
				return false;
			}
			// As in the other operations, the manager's result is passed through unchanged. false
			// from here can mean unsupported, failed lookup, or the manager's own refusal.
			return dBIndexManager.enableAutoVacuuming(className);
	   	}
    	catch(DatabaseException e) 
    	{
			oLog.error("An error occured while getting the database type", e);
			return false;
		}
	}

	@Override
	public void performVacuum(final String className) 
	{
		try 
    	{
			GenericIndexManager dBIndexManager = getDbIndexManager(className);
			if(dBIndexManager == null) 
			{
				oLog.warn("Perform vacuuming cannot performed for the class " + className);
				return;
			}
			
			dBIndexManager.performVacuum(className);
	   	}
    	catch(Exception e) 
    	{
			oLog.error("An error occured while doing perform vacuum for the class " + className);
		}
		
	}

}
