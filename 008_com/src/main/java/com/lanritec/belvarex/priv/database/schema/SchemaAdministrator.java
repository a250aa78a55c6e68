/*
 * Declares per-table maintenance: disabling secondary indexes by name and re-enabling indexes,
 * turning auto-vacuuming off and on, and running a vacuum. The four toggles return a boolean,
 * while performVacuum returns nothing; enableIndexes takes no list of index names.
 */
package com.lanritec.belvarex.priv.database.schema;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public interface SchemaAdministrator 
{
	static final String VERSION = ModuleVersion.register("$Id:SchemaAdministrator.java$");
    
	public boolean disableIndexes( String aStrTableName, List<String> aSecondaryIndexNames );
	public boolean enableIndexes( String aStrTableName );
	public boolean disableAutoVacuuming( String aStrTableName );
	public boolean enableAutoVacuuming( String aStrTableName );
	public void performVacuum( String aStrTableName );
}
