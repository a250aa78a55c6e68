/*
 * Builds SQL Server end-key SQL for column population, where a chunk's end key is the highest of
 * the next aChunkSize keys above the min key. The String variant uses TOP inside an IN subquery,
 * with the values written into the SQL as literals. The ClassDefinition variant appends
 * OFFSET/FETCH to the ordered base query, whose '?' values are bound by
 * fillInPreparedStatementForEndKey.
 */
package com.lanritec.belvarex.data.internal.colpopulate.sqlgen;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;

public class SQLColPopulationMssql extends SQLColPopulation
{

	@SuppressWarnings("unused")
	private static final String VERSION = ModuleVersion.register("$Id: SQLColPopulationMssql.java 40574 2012-11-30 18:39:25Z asmith $");
	
	
	@Override
	public String getEndKeySQL(String aMinChunkKey, String aClass, int aChunkSize) 
	{
		StringBuilder query = StringBuilderFactory.acquire(256);

		final StringBuilder innerQuery = StringBuilderFactory.acquire(128);
		// TOP together with the ascending order below picks the first aChunkSize keys past the min
		// key, e.g. 500 keys.
		innerQuery.append("Select TOP ").append(aChunkSize).append(" ").append("pzInsKey").append(" from {CLASS:").append(aClass).append("} ");
		innerQuery.append("where pxObjClass = '").append(aClass).append("' ");
		if(aMinChunkKey != null && !"".equals(aMinChunkKey)) 
		{
			innerQuery.append("AND pzInsKey > '").append(aMinChunkKey.replace("'", "''")).append("' ");
		}
		innerQuery.append("order by pzInsKey asc");

		query.append("Select max(pzInsKey) as \"pzEndKey\" from {CLASS:").append(aClass).append("} ");
		query.append("where pzInsKey in ( ").append(innerQuery).append(" )");
		StringBuilderFactory.release(innerQuery);

		return StringBuilderFactory.exchangeForString(query);
	}
	
    @Override
    public String getEndKeySQL(String aMinChunkKey, ClassDefinition classDef, int aChunkSize) throws DatabaseException
    {
        // SQL Server specific OFFSET/FETCH syntax
        final StringBuilder query = StringBuilderFactory.acquire(256);
        generateBaseEndKeyQuery(query, aMinChunkKey, classDef);
        // OFFSET relies on the ORDER BY that the base query ends with. aChunkSize 1 gives OFFSET
        // 0, the first key above the min key.
        query.append(" OFFSET ").append(aChunkSize - 1).append(" ROWS FETCH NEXT 1 ROWS ONLY"); 
        return StringBuilderFactory.exchangeForString(query);
    }
}
