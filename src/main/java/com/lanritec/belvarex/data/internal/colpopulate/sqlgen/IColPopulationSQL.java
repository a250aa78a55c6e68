package com.lanritec.belvarex.data.internal.colpopulate.sqlgen;

import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.SQLException;

/**
 * Dialect-specific SQL for finding chunk boundaries over a class's rows, ordered by pzInsKey. Each
 * chunk runs from the previous end key (exclusive) up to the returned end key (inclusive), so an
 * empty or null min key means start from the first row.
 */
public interface IColPopulationSQL
{
	/**
	 * Registered with ModuleVersion at class load; the string is passed through unchanged.
	 */
	static final String VERSION = ModuleVersion.register("$Id: IColPopulationSQL.java 6442 2010-10-21 13:16:09Z jdoe $");

	/**
	 * Get the End Key for the next chunk of rows to be processed 
	 * during Column Population 
	 * 
	 * @param aMinChunkKey - the min key for the next chunk of rows 
	 * @param aClass - The class being processed 
	 * @param aChunkSize - the chunk size 
	 * @return the end key query
	 * @deprecated use {@link #getEndKeySQL(String, ClassDefinition, int)}
     */	
	@Deprecated
	public String getEndKeySQL(String aMinChunkKey, String aClass, int aChunkSize);
	
	/**
	 * Get the End Key for the next chunk of rows to be processed 
	 * during Column Population 
	 * 
	 * @param aMinChunkKey - the min key for the next chunk of rows 
	 * @param classDef - the class definition being processed 
	 * @param aChunkSize - the chunk size 
	 * @return the end key query
     * @throws DatabaseException 
	 */	
	public String getEndKeySQL(String aMinChunkKey, ClassDefinition classDef, int aChunkSize) throws DatabaseException;
	
	/**
	 * Get the query for the final End Key during Column Population,
	 * i.e. the highest key after the given min key.
	 * 
	 * @param aMinChunkKey - the min key for the next chunk of rows 
	 * @param classDef - the class definition being processed 
	 * @return the final end key query
	 * @throws DatabaseException
	 */
	public String getFinalEndKeySQL(String aMinChunkKey, ClassDefinition classDef) throws DatabaseException;
	
	/**
	 * Fills the given statement on respective positions specified in SQL
	 * 
	 * @param stmt - the statement wrapper
	 * @param aMinChunkKey - the min key for the next chunk of rows 
	 * @param classDef - the class definition being processed 
	 * @throws SQLException 
	 */
	public void fillInPreparedStatementForEndKey(DatabasePreparedStatement stmt, String aMinChunkKey, ClassDefinition classDef) throws SQLException;
	
    /**
     * True if this dialect supports 'LIMIT ? OFFSET ?' 
     * @return whether LIMIT/OFFSET queries are supported
     */
    public boolean supportsLimitOffset();
}
