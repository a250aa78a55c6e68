/*
 * Builds DB2 end-key SQL for column population, where a chunk's end key is the highest of the next
 * aChunkSize keys above the min key. The String variant puts the class and min key into the SQL as
 * literals and takes the max over an ordered, fetch-limited subquery. The ClassDefinition variant
 * reuses the base query with '?' placeholders, bound by fillInPreparedStatementForEndKey, and
 * reaches that key by offset.
 */
package com.lanritec.belvarex.data.internal.colpopulate.sqlgen;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;

public class SQLColPopulationDb2 extends SQLColPopulation
{
    
    @SuppressWarnings("unused")
	private static final String VERSION = ModuleVersion.register("$Id: SQLColPopulationDb2.java 40574 2012-11-30 18:39:25Z asmith $");

	public String getEndKeySQL(String aMinChunkKey, String aClass, int aChunkSize) 
	{
       StringBuilder query = StringBuilderFactory.acquire(256);

       final StringBuilder innerQuery = StringBuilderFactory.acquire(128);
       innerQuery.append("Select pzInsKey from {CLASS:").append(aClass).append("} ");
       innerQuery.append("where pxObjClass = '").append(aClass).append("' ");
       if (aMinChunkKey != null && !"".equals(aMinChunkKey)) 
       {
           // Single quotes are doubled so the key stays inside its literal, e.g. a'b becomes a''b.
           innerQuery.append("AND pzInsKey > '").append(aMinChunkKey.replace("'", "''")).append("' ");
       }

       // Taking the first N keys in ascending order gives the next N of the remaining range. The
       // outer max then returns the highest of those.
       innerQuery.append("order by pzInsKey ASC ");
       innerQuery.append("FETCH FIRST ").append(aChunkSize).append(" ROWS ONLY");


       query.append("Select max(pzInsKey) as \"pzEndKey\" from ( ").append(innerQuery).append(")");
       StringBuilderFactory.release(innerQuery);

       return StringBuilderFactory.exchangeForString(query);

	}

	@Override
	public String getEndKeySQL(String aMinChunkKey, ClassDefinition classDef,
			int aChunkSize) throws DatabaseException
	{
	    final StringBuilder query = StringBuilderFactory.acquire(256);
	    generateBaseEndKeyQuery(query, aMinChunkKey, classDef);
	    // Skips aChunkSize - 1 ordered keys and keeps one: aChunkSize 100 gives OFFSET 99, the
	    // 100th key above the min key. When fewer keys remain, no row comes back.
	    query.append(" LIMIT 1 OFFSET ").append(aChunkSize - 1);
	    return StringBuilderFactory.exchangeForString(query);
	}
	
}
