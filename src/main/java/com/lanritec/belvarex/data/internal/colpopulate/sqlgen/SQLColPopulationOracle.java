/*
 * Builds Oracle end-key SQL for column population, where a chunk's end key is the highest of the
 * next aChunkSize keys above the min key. The String variant takes the max over an ordered derived
 * table cut by rownum, with the class and min key written into the SQL as literals. The
 * ClassDefinition variant uses the base placeholder query with OFFSET/FETCH.
 */
package com.lanritec.belvarex.data.internal.colpopulate.sqlgen;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;

public class SQLColPopulationOracle extends SQLColPopulation
{

	@SuppressWarnings("unused")
	private static final String VERSION = ModuleVersion.register("$Id: SQLColPopulationOracle.java 40574 2012-11-30 18:39:25Z asmith $");
	
	@Override
	public String getEndKeySQL(String aMinChunkKey, String aClass, int aChunkSize) 
	{
		StringBuilder query = StringBuilderFactory.acquire(256);

		final StringBuilder innerQuery = StringBuilderFactory.acquire(128);
		innerQuery.append("SELECT ").append("pzInsKey").append(" from ");
		innerQuery.append("{CLASS:").append(aClass).append("}");
        innerQuery.append(" where ").append("pxObjClass").append(" = '").append(aClass).append("' ");
		// A null or empty min key adds no lower bound, so the first chunk starts from the lowest
		// key of the class.
		if(aMinChunkKey != null && !"".equals(aMinChunkKey)) 
		{
			innerQuery.append("AND ").append("pzInsKey").append(" > '").append(aMinChunkKey.replace("'", "''")).append("' ");
		}
		innerQuery.append("order by ").append("pzInsKey").append(" asc");


		// rownum is filtered outside the ordered subquery, so rows are counted after sorting. With
		// aChunkSize 3 and keys A to E above the min key, max returns C.
		query.append("SELECT max(").append("pzInsKey").append(") as \"").append("pzEndKey").
			  append("\" from ( ").append(innerQuery).append(" ) where rownum <= ").append(aChunkSize);
		StringBuilderFactory.release(innerQuery);

		return StringBuilderFactory.exchangeForString(query);
	}

    @Override
    public String getEndKeySQL(String aMinChunkKey, ClassDefinition classDef, int aChunkSize) throws DatabaseException
    {
        final StringBuilder query = StringBuilderFactory.acquire(256);
        generateBaseEndKeyQuery(query, aMinChunkKey, classDef);
        query.append(" OFFSET ").append(aChunkSize - 1).append(" ROWS FETCH NEXT 1 ROWS ONLY");
        return StringBuilderFactory.exchangeForString(query);
    }

}
