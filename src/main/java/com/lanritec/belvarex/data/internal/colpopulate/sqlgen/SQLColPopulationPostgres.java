/*
 * Builds PostgreSQL end-key SQL for column population, where a chunk's end key is the highest of
 * the next aChunkSize keys above the min key. The String variant limits an ordered subquery and
 * takes the max of the matching keys from the class table, with the values written in as literals.
 * The ClassDefinition variant appends LIMIT 1 OFFSET to the base placeholder query.
 */
package com.lanritec.belvarex.data.internal.colpopulate.sqlgen;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;

public class SQLColPopulationPostgres extends SQLColPopulation
{
    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register(
            "$Id: SQLColPopulationPostgres.java 43198 2013-01-09 06:17:01Z bjones $");

    @Override
    public String getEndKeySQL(String aMinChunkKey, String aClass, int aChunkSize)
    {

        StringBuilder query = StringBuilderFactory.acquire(256);
        final StringBuilder innerQuery = StringBuilderFactory.acquire(128);

        innerQuery.append("Select ").append(" pzInsKey").append(" from ");
        innerQuery.append("{CLASS:").append(aClass).append("}");
        innerQuery.append(" where ").append("pxObjClass").append(" = '").append(aClass).append("' ");
        System.out.println(aMinChunkKey);
        if (aMinChunkKey != null && !"".equals(aMinChunkKey))
        {
            innerQuery.append("AND ").append("pzInsKey").append(" > '").append(aMinChunkKey.replace("'", "''"))
                    .append("' ");
        }
        // LIMIT applies after the ascending order, so the subquery holds exactly the next
        // aChunkSize keys, or fewer at the end of the range.
        innerQuery.append("order by ").append("pzInsKey").append(" asc LIMIT ").append(aChunkSize);

        // If no key remains above the min key, max over the empty set yields one row with a null
        // pzEndKey.
        query.append("Select max(").append("pzInsKey").append(") as \"")
                .append("pzEndKey").append("\" from {CLASS:").append(aClass).append("} ")
                .append("where pzInsKey in ( ").append(innerQuery).append(" )");
        StringBuilderFactory.release(innerQuery);
        return StringBuilderFactory.exchangeForString(query);
    }

    @Override
    public String getEndKeySQL(String aMinChunkKey, ClassDefinition classDef, int aChunkSize) throws DatabaseException
    {
        final StringBuilder query = StringBuilderFactory.acquire(256);
        generateBaseEndKeyQuery(query, aMinChunkKey, classDef);
        // aChunkSize 100 gives LIMIT 1 OFFSET 99, the 100th key after the min key.
        query.append(" LIMIT 1 OFFSET ").append(aChunkSize - 1);
        return StringBuilderFactory.exchangeForString(query);

    }
}
