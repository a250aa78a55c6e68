/*
 * Builds DB2 for z/OS end-key SQL from a class name, min key and chunk size, giving the largest of
 * the next aChunkSize keys above the min key. Only the String variant is overridden, so the
 * inherited ClassDefinition variant throws UnsupportedOperationException, and supportsLimitOffset
 * reports false.
 */
package com.lanritec.belvarex.data.internal.colpopulate.sqlgen;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

public class SQLColPopulationDb2ZOS extends SQLColPopulation
{

	@SuppressWarnings("unused")
	private static final String VERSION = ModuleVersion.register("$Id: SQLColPopulationDb2ZOS.java 40574 2012-11-30 18:39:25Z asmith $");
	
	@Override
	public String getEndKeySQL(String aMinChunkKey, String aClass, int aChunkSize)
	{
		StringBuilder query = StringBuilderFactory.acquire(256);

		final StringBuilder innerQuery = StringBuilderFactory.acquire(128);
		innerQuery.append("Select pzInsKey from {CLASS:").append(aClass).append("} ");
		innerQuery.append("where pxObjClass = '").append(aClass).append("' ");
		if (aMinChunkKey != null && !"".equals(aMinChunkKey)) 
		{
			innerQuery.append("AND pzInsKey > '").append(aMinChunkKey.replace("'", "''")).append("' ");
		}
		innerQuery.append("order by pzInsKey ASC ");
		innerQuery.append("FETCH FIRST ").append(aChunkSize).append(" ROWS ONLY");


		// The outer max reads the class table again and keeps only rows whose key is in the
		// fetched subquery set; it does not select from a derived table.
		query.append("Select max(pzInsKey) as \"pzEndKey\" from {CLASS:").append(aClass).append("} ");
		query.append("where pzInsKey in (").append(innerQuery).append(")");
		StringBuilderFactory.release(innerQuery);

		return StringBuilderFactory.exchangeForString(query);
	}

	/** {@inheritDoc} */
    @Override
    public boolean supportsLimitOffset()
    {
       return false;
    }

}
