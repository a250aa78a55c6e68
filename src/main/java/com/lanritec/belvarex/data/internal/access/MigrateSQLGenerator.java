package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Creates the SQL required to migrate data from a source table to a target table.
 * There are 4 things required 
 * to create the SQLs for migration:
 * 1. Source table
 * 2. Target table
 * 3. Common columns between source and target tables
 * 4. Class names 
 * 
 * Basic logic is -
 * If source and target table are same => no DML
 * if common columns do not exist => no DML
 * If source and target table have different schemas but same tablespace => INSERT SELECT
 * 
 */
public interface MigrateSQLGenerator
{
    /**
     * Interface constants are implicitly public static final, so this registration runs once when
     * the interface is first loaded.
     */
    String VERSION = ModuleVersion.register("$Id:$");

    // -------------------------------------------------------------------------
    // PUBLIC METHODS
    // -------------------------------------------------------------------------

    /**
     * @return true if the source and target tables exist in the same database
     */
    boolean areTablesInSameDatabase();

    /**
     * @return true if target table is the same as source table
     */
    boolean areTablesSameTable();

    /**
     * @return true if common column lists for source and target table is not
     *         empty
     */
    boolean doTablesShareAnyColumns();

    /**
     * @return true if common column list for source and target table includes
     *         the key columns for the class
     */
    boolean doTablesShareKeyColumns();

    /**
     * @return the INSERT ... SELECT statement ({@code String}) that migrates the
     *         instances, including its where clause
     */
    String getInstanceMigrationSQL();
}
