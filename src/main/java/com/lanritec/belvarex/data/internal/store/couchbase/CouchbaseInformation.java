package com.lanritec.belvarex.data.internal.store.couchbase;

import com.lanritec.belvarex.data.external.access.IDatabaseInformation;
import com.lanritec.belvarex.data.internal.store.DataStoreConfiguration;
import com.lanritec.belvarex.data.internal.store.DataStoreInformation;
import com.lanritec.belvarex.data.internal.store.DataStoreTableInformation;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseInformation;

public class CouchbaseInformation extends DatabaseInformation implements DataStoreInformation {

    private static final String VERSION = ModuleVersion.register ("$Id$") ;

    private final String mName;

    // database product family as an enum
    private DBType mDBProductFamilyAsEnum;

    // below are constant int datatype equivalents of defined DataStore DBTypes, use this
    // if you need an int value of the current dbtype
    public static final int DB_TYPE_GENERIC     = 0;
    /**
     * These int constants must match the ids passed to the DBType constants below.
     */
    public static final int DB_TYPE_MSSQL       = 1;
    public static final int DB_TYPE_DB2UDB      = 2;
    public static final int DB_TYPE_DB2ZOS      = 3;
    public static final int DB_TYPE_ORACLE      = 4;
    public static final int DB_TYPE_APACHE      = 5;
    public static final int DB_TYPE_POSTGRES    = 6;
    public static final int DB_TYPE_TERADATA    = 7;
    public static final int DB_TYPE_COUCHBASE   = 8;
    public static final int DB_TYPE_CASSANDRA   = 9;

    /**
     * The data source configuration for the datasource.
     */
    private final DataStoreConfiguration mDBConfig;

    DBType s = null;
    private static final String BACKTICK = "`" ;
    /**
     * Creates a CouchbaseInformation specific Object for use
     *
     * @param aName
     *            - Name of the DataStore connection
     * @param aDBProductName
     *            - DB connection/product name
     * @param aDBConfig
     *            - data source configuration
     */
    public CouchbaseInformation(String aName, String aDBProductName, DataStoreConfiguration aDBConfig) {
        // Only the product name and the COUCHBASE type id matter here; the other base-class
        // arguments are empty strings and zeros.
        super(aDBProductName, "", 0, 0, // driver details, not needed
                "", "", // de-limitter, null terminated, not needed
                DBType.COUCHBASE.id, // product type
                "", 0, 0); // null structure for datetime fields

        mName = aName;
        mDBConfig = aDBConfig;
    }// end constructor

    /**
     * DataStore types. Any addition to this enum needs to be reflected in the
     * type parsers and in the method returning the enum for an int value.
     *
     * Positions of DB Types: MS SQL: 1, DB2 UDB: 2, DB2 z/OS: 3, Oracle: 4,
     * Apache Derby: 5, PostgreSQL: 6, Teradata: 7, Couchbase: 8, Cassandra: 9,
     * generic: 0
     */
    public enum DBType implements DataStoreTableInformation.DatabaseType
    {
        /**
         * Declaration order differs from the ids, so use getIntegerId rather than ordinal().
         */
        MSSQL(1),
        DB2UDB(2),
        DB2ZOS(3),
        ORACLE(4),
        APACHE(5),
        POSTGRES(6),
        TERADATA(7),
        GENERIC(0),
        COUCHBASE(8),
        CASSANDRA(9);

        private int id;
        DBType(int i)
        {
            this.id = i;
        }

        public int getIntegerId() { return id; }
    }


    /**
     * Method to take a JDBC DB product (typically the product name, "MS SQL" shortened for example)
     * and output the corresponding int identifier of the DB product that is used internally in PEGA
     *
     * @param aDBName
     *            - DB product name
     * @return int identifier of the DB product
     */
    public static int parseDBTypeStringForInt (String aDBName)
    {
        // Matches are exact and case-sensitive. A null name throws NullPointerException. Couchbase
        // and Cassandra names are never recognised and fall through to GENERIC.
        if ( aDBName.compareTo("MS SQL Server") == 0 || aDBName.compareTo("Microsoft SQL Server") == 0 )
            return DB_TYPE_MSSQL;
        else if ( aDBName.startsWith("DB2") )
        {
            // A DB2 name containing "/" maps to DB2 UDB, and any other DB2 name maps to DB2 z/OS.
            if ( aDBName.contains("/") )
                return DB_TYPE_DB2UDB;
            else
                return DB_TYPE_DB2ZOS;
        }
        else if ( aDBName.compareTo("Oracle") == 0 )
            return DB_TYPE_ORACLE;
        else if ( aDBName.compareTo("Apache Derby") == 0 )
            return DB_TYPE_APACHE;
        else if ( aDBName.compareTo("PostgreSQL") == 0  || aDBName.compareTo("EnterpriseDB") == 0)
            return DB_TYPE_POSTGRES;
        else if ( aDBName.compareTo("Teradata") == 0)
            return DB_TYPE_TERADATA;
        // general DB type that should handle all other cases with SQL that are not
        // special cut (alternative SQL required for specific product)
        else
            return DB_TYPE_GENERIC;
    }

    public static DBType getDBTypeEnumFromIntVal(int aDBTypeVal)
    {
        // Only ids 1 to 7 are mapped. COUCHBASE (8), CASSANDRA (9) and unknown values all return
        // GENERIC.
        switch ( aDBTypeVal )
        {
            case DB_TYPE_MSSQL      : return DBType.MSSQL;
            case DB_TYPE_DB2UDB     : return DBType.DB2UDB;
            case DB_TYPE_DB2ZOS     : return DBType.DB2ZOS;
            case DB_TYPE_ORACLE     : return DBType.ORACLE;
            case DB_TYPE_APACHE     : return DBType.APACHE;
            case DB_TYPE_POSTGRES   : return DBType.POSTGRES;
            case DB_TYPE_TERADATA   : return DBType.TERADATA;
            default                 : return DBType.GENERIC;
        }
    }

	/**
     * Get the database type as a value of DatabaseInformation
     *
     * @return int - Database type
     */
    @Override
    public int getDatabaseType() {
        // Always reports Couchbase, regardless of the product name passed to the constructor.
        return DB_TYPE_COUCHBASE;
    }

    /**
     * Gets the delimiters that should be used for identifier names when quoting is needed.
     *
     * @return delimiters that should be used for identifier names when quoting is needed
     */
    public String getDelimiter() {
        // The backtick is the quoting character for identifiers in this store.
        return BACKTICK;
    }

    /**
     * Gets the object of DataStoreConfiguration.
     *
     * @return DataStoreConfiguration
     */
    public DataStoreConfiguration getDataStoreConfig() {
        return mDBConfig;
    }

    @Override
    public String getProductName() {
        return "Couchbase";
    }

    @Override
    public boolean supportsExplicitSchema(){
        return false;
    }

    @Override
    public boolean supportsExportingRecords(){
        return false;
    }

    @Override
    public boolean supportsBatchUpdates(){
        return false;
    }

    @Override
    public String getDefaultSchema(){
        // Explicit schemas are not supported (see supportsExplicitSchema), so no default schema
        // exists and callers must not ask for one.
        throw new UnsupportedOperationException("getDefaultSchema is unsupported");
    }

    @Override
    public IDatabaseInformation.IdentifierCase getIdentifierCase(){
        return IDatabaseInformation.IdentifierCase.MIXED;
    }
}
