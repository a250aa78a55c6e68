package com.lanritec.belvarex.data.internal.colpopulate.sqlgen;

import com.google.common.base.Strings;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.SQLException;

/**
 * Shared base for the per-database generators. The new end-key queries all come from
 * generateBaseEndKeyQuery, and their placeholders must be bound by
 * fillInPreparedStatementForEndKey, which keeps the same branch order.
 */
public abstract class SQLColPopulation implements IColPopulationSQL
{
    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id$");

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.data.internal.colpopulate.sqlgen.IColPopulationSQL#supportsLimitOffset()
     */
    @Override
    public boolean supportsLimitOffset()
    {
       // Only the DB2 z/OS subclass overrides this to false.
       return true;
    }
	
    /**
     * Appends the standardized select portion of the endkey query
     * along with the where clause conditional for retrieving the endkey.
     * 
     * @param query
     * @param aMinChunkKey
     * @param classDef
     * @throws DatabaseException 
     */
    protected void generateBaseEndKeyQuery(StringBuilder query, String aMinChunkKey, ClassDefinition classDef) throws DatabaseException
    {
        String fqtn = classDef.getTable().getFullyQualifiedTableName();
        query.append("SELECT ");
        query.append("pzInsKey").append(" AS \"").append("pzInsKey").append("\" ");
        query.append("FROM ").append(fqtn);
        query.append(" WHERE ");
        
        // Class group tables filter on the class, other tables match the key prefix.
        ClassDefinition classGroup = classDef.getClassGroup();
        // This branch must match fillInPreparedStatementForEndKey: parameter 1 is the class name
        // here and a LIKE pattern otherwise.
        if(classGroup != null)
        {
            query.append("pxObjClass").append(" = ? ");
        }
        else
        {
            // class-level
            query.append("pzInsKey").append(" LIKE ? ");
        }
        // With an empty or null min key there is no second placeholder, so only parameter 1 gets
        // bound.
        if(!Strings.isNullOrEmpty(aMinChunkKey))
        {
            query.append("AND ").append("pzInsKey").append(" > ? ");
        }
        // Left without a direction so subclasses can add one, such as DESC or OFFSET/LIMIT. The
        // ascending order is what makes row N the end of an N-row chunk.
        query.append("ORDER BY ").append("pzInsKey");
    }
    
    /**
     * Generate the end-key query for the final chunk, ordered descending so
     * the highest key comes first.
     * 
     * The where clause values are left as placeholders; the caller should
     * bind them, e.g. with fillInPreparedStatementForEndKey.
     * 
     * @param aMinChunkKey
     * @param classDef
     * @return the final end key query
     * @throws DatabaseException 
     */
    public String getFinalEndKeySQL(String aMinChunkKey, ClassDefinition classDef) throws DatabaseException
    {
        StringBuilder query = StringBuilderFactory.acquire(256);
        generateBaseEndKeyQuery(query, aMinChunkKey, classDef);
        // Descending order puts the highest remaining key first, so the first row returned is the
        // final end key.
        query.append(" DESC");
        return StringBuilderFactory.exchangeForString(query);
    }
    
    @Override
    public String getEndKeySQL(String aMinChunkKey, ClassDefinition classDef, int aChunkSize) throws DatabaseException, DatabaseException
    {
        // Subclasses that support chunked end keys override this; the base class alone cannot
        // build one.
        throw new UnsupportedOperationException("This method is not valid for this database platform.");
    }

    /** {@inheritDoc} */
    @Override
    public void fillInPreparedStatementForEndKey(DatabasePreparedStatement stmt, String aMinChunkKey, ClassDefinition classDef) throws SQLException
    {
        // Binds the class name for a class group table, otherwise the LIKE pattern on the key prefix.
        ClassDefinition classGroup = classDef.getClassGroup();
        if(classGroup != null)
        {
            stmt.setString(1, classDef.getName());
        }
        else
        {
            // Uppercased class name plus space and wildcard. For example, class "Data-X" gives
            // "DATA-X %", matching keys that start with that prefix.
            stmt.setString(1, classDef.getName().toUpperCase() + " %");
        }

        // Uses the same empty/null test as the query builder, so the placeholder count always
        // matches.
        if(!Strings.isNullOrEmpty(aMinChunkKey))
        {
            stmt.setString(2, aMinChunkKey);
        }
    }

}
