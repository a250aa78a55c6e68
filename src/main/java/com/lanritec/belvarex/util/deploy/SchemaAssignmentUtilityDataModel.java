package com.lanritec.belvarex.util.deploy;

import java.util.Set;

/**
 * This is the database access behind SchemaAssignmentUtility. Table names go through upper-cased
 * comparisons there, so implementations are expected to return upper-case names.
 */
public interface SchemaAssignmentUtilityDataModel {

    /** The constant VERSION. */
    static final String VERSION = "$Id:$";

    /**
     * Returns DataAdminDBTable records from a database for the given Data Admin DB Name.
     *
     * @param dbname The specific Data Admin DB Name to return table definitions for.
     * @param schema
     * @return the returned Data Admin DB Table records
     * @throws Exception the exception
     */

    Set<DataAdminDBTable> getDADTForDADN(String dbname, String schema) throws Exception;

    /**
     * Returns all DataAdminDBTable records from a database.
     *
     * @param schema
     * @return the returned Data Admin DB Table records
     * @throws Exception the exception
     */
    Set<DataAdminDBTable> getAllDADT(String schema) throws Exception;

    /**
     * Returns class names for all indexes on rules tables
     *
     * @param schema
     * @return Indexes on Rules tables
     * @throws Exception
     */

    Set<String> getIndexesOnRulesTables(String schema) throws Exception;

    /**
     *
     * Validate an input set against the explicitly mapped tables. If tables of the input set are returned, the
     * operation will be aborted upon returning from validateTableSet.
     *
     * @param tables
     * @throws Exception
     */

    Set<String> validateTableSet(Set<String> tables) throws Exception;

    /**
     * Checks the given set of tables against the tables that exist in the database metadata.
     *
     * @param set
     * @throws Exception
     */
    void getExistingTablesFromDBMetadata(Set<String> set) throws Exception;

    /**
     * Every table in the schema. The caller compares these against upper-cased names to find
     * tables that are not shipped ones.
     */
    Set<String> getAllTablesFromDBMetadata(String schema) throws Exception;

    /**
     * Table names that end up in the movedata output for the given data schema.
     */
    Set<String> getDataTablesMappedToShippedClasses(String dataSchema) throws Exception;
}
