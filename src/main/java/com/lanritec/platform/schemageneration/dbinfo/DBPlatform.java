/*
 * Lists the platforms with their int code, display name and identifier byte limit, and answers the
 * platform questions the DDL renderers ask. fromLegacyInt maps a stored int code back to a
 * constant. The boolean queries compare the constant against fixed sets, so a new constant must be
 * added to every switch and comparison that should include it; otherwise it falls into the default
 * branches.
 */
package com.lanritec.platform.schemageneration.dbinfo;

import com.lanritec.belvarex.pub.database.DatabaseInformation;

/**
 * The database platforms schema generation renders DDL for. Each carries the legacy int code
 * (the DatabaseInformation DB_TYPE_* value) that is stored in DDL wrappers and in the "type"
 * attribute of table XML, and the platform rules the renderers consult.
 */
public enum DBPlatform
{
    /**
     * Arguments are the int code, the display name and maxIdentifierBytes, in that order.
     */
    MSSQL(DatabaseInformation.DB_TYPE_MSSQL, DatabaseInformation.DISPLAY_NAME_MSSQL, 128),
    DB2LUW(DatabaseInformation.DB_TYPE_DB2UDB, DatabaseInformation.DISPLAY_NAME_DB2LUW, 128),
    DB2ZOS(DatabaseInformation.DB_TYPE_DB2ZOS, DatabaseInformation.DISPLAY_NAME_DB2ZOS, 128),
    ORACLE(DatabaseInformation.DB_TYPE_ORACLE, DatabaseInformation.DISPLAY_NAME_ORACLE, 30),
    POSTGRES(DatabaseInformation.DB_TYPE_POSTGRES, DatabaseInformation.DISPLAY_NAME_POSTGRES, 63),
    /**
     * Schema objects built from XML rather than read from a database; not tied to a vendor, so
     * it takes the smallest identifier limit of all platforms.
     */
    GENERATED(DatabaseInformation.DB_TYPE_GENERIC, "Generated", 30);

    public static final String VERSION = "$Id:$";

    private final int legacyInt;
    private final String dbTypeDescription;
    private final int maxIdentifierBytes;

    DBPlatform(int aLegacyInt, String aDBTypeDescription, int aMaxIdentifierBytes)
    {
        legacyInt = aLegacyInt;
        dbTypeDescription = aDBTypeDescription;
        maxIdentifierBytes = aMaxIdentifierBytes;
    }

    /**
     * Finds the platform for a legacy int code.
     *
     * @throws IllegalArgumentException if no platform has that code
     */
    public static DBPlatform fromLegacyInt(int aLegacyInt)
    {
        // Scans in declaration order and returns the first match, so if two constants shared a
        // code, the earlier one would win.
        for (DBPlatform platform : values())
        {
            if (platform.legacyInt == aLegacyInt)
            {
                return platform;
            }
        }
        throw new IllegalArgumentException("Unknown database type: " + aLegacyInt);
    }

    public int getLegacyInt()
    {
        return legacyInt;
    }

    public String getDBTypeDescription()
    {
        return dbTypeDescription;
    }

    /**
     * The longest identifier (table, index, constraint name) the platform accepts, in bytes.
     */
    public int getMaxIdentifierBytes()
    {
        return maxIdentifierBytes;
    }

    public boolean isZos()
    {
        return this == DB2ZOS;
    }

    public boolean isPostgres()
    {
        return this == POSTGRES;
    }

    public boolean isMSSQL()
    {
        return this == MSSQL;
    }

    /**
     * SQL Server and PostgreSQL create an index in the schema of its table and reject a schema
     * prefix on the index name; the others place the index in the schema its name is qualified with.
     */
    public boolean requiresSchemaQualificationForIndexCreation()
    {
        // GENERATED is not listed, so it follows the rule of SQL Server and PostgreSQL here.
        return this == ORACLE || this == DB2LUW || this == DB2ZOS;
    }

    /**
     * SQL Server drops an index through its table ("DROP INDEX idx ON schema.table"); the others
     * drop it by its schema-qualified name.
     */
    public boolean requiresSchemaQualificationForIndexDeletion()
    {
        // GENERATED counts as a non-SQL Server platform and gets true.
        return this != MSSQL;
    }

    /**
     * Whether an existing view can be redefined in place (CREATE OR REPLACE VIEW, or ALTER VIEW on
     * SQL Server) rather than dropped and created. DB2 z/OS cannot; on PostgreSQL the target
     * database's setting decides.
     */
    public boolean isCreateOrReplaceViewSupported(DBInfo aDBInfo)
    {
        // GENERATED and DB2ZOS reach the default branch and return false.
        switch (this)
        {
            case MSSQL:
            case DB2LUW:
            case ORACLE:
                return true;
            case POSTGRES:
                // Only this case reads aDBInfo; for the other platforms the argument is not used.
                return aDBInfo.isCreateOrReplaceViewEnabledForPostgres();
            default:
                return false;
        }
    }
}
