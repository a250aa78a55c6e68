/*
 * Picks the column-population SQL generator for a database type and creates a new instance on each
 * call.
 */
package com.lanritec.belvarex.data.internal.colpopulate.sqlgen;

import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl.DBType;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.NotSupportedException;

public class SQLColPopulationFactory
{
    private static final String VERSION = ModuleVersion.register("$Id: SQLColPopulationFactory.java 43199 2013-01-09 06:23:33Z bjones $");

    public static IColPopulationSQL getSQLColPopulation(DBType aDBType) throws NotSupportedException 
    {
    	// Only the DB2ZOS generator reports supportsLimitOffset as false and throws from the
    	// ClassDefinition end-key query. The others build that query with an offset.
    	if (aDBType == DBType.MSSQL)
    	{
    		return new SQLColPopulationMssql();
    	} 
    	else if (aDBType == DBType.DB2UDB)
    	{
    		return new SQLColPopulationDb2();
    	} 
        else if (aDBType == DBType.ORACLE)
    	{
    		return new SQLColPopulationOracle();
    	} 
    	else if (aDBType == DBType.DB2ZOS) 
        {
    	    return new SQLColPopulationDb2ZOS();
    	}
    	else if (aDBType == DBType.POSTGRES)
    	{
    		return new SQLColPopulationPostgres();
    	}
    	else 
        {
            // Any other DBType, including null, fails here and no generator is returned.
            throw new NotSupportedException("Database vendor not supported for column population.");
    	}
    }
}
