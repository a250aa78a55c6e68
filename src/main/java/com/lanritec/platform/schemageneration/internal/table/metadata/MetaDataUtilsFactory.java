/*
 * Picks one of six injected metadata readers by the DBPlatform value and returns that same
 * instance on every call. The factory therefore holds no per-call state, and all callers for one
 * platform share one reader.
 */
package com.lanritec.platform.schemageneration.internal.table.metadata;

import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands out the metadata reader of a database platform.
 */
@Singleton
public class MetaDataUtilsFactory {

    /**
     * Also serves every platform the switch does not name.
     */
    private final MetadataUtils genericMetadataUtils;
    private final PostgresMetadataUtils postgresMetadataUtils;
    private final OracleMetadataUtils oracleMetadataUtils;
    private final MssqlMetadataUtils mssqlMetadataUtils;
    private final DB2LUWMetadataUtils db2LUWMetadataUtils;
    private final DB2ZOSMetadataUtils db2ZOSMetadataUtils;

    @Inject
    public MetaDataUtilsFactory(MetadataUtils genericMetadataUtils, PostgresMetadataUtils postgresMetadataUtils,
            OracleMetadataUtils oracleMetadataUtils, MssqlMetadataUtils mssqlMetadataUtils, DB2LUWMetadataUtils db2LUWMetadataUtils,
            DB2ZOSMetadataUtils db2ZOSMetadataUtils) {
        this.genericMetadataUtils = genericMetadataUtils;
        this.postgresMetadataUtils = postgresMetadataUtils;
        this.oracleMetadataUtils = oracleMetadataUtils;
        this.mssqlMetadataUtils = mssqlMetadataUtils;
        this.db2LUWMetadataUtils = db2LUWMetadataUtils;
        this.db2ZOSMetadataUtils = db2ZOSMetadataUtils;
    }

    /**
     * @return the metadata reader of the platform; the generic one for a platform without its own
     */
    public MetadataUtils getMetaDataUtilsForPlatform(DBPlatform platform) {
        // POSTGRES, ORACLE, MSSQL, DB2LUW and DB2ZOS have their own readers, and every other enum
        // value falls to the generic one; a null platform makes the switch throw
        // NullPointerException.
        switch (platform) {
            case POSTGRES:
                return postgresMetadataUtils;
            case ORACLE:
                return oracleMetadataUtils;
            case MSSQL:
                return mssqlMetadataUtils;
            case DB2LUW:
                return db2LUWMetadataUtils;
            case DB2ZOS:
                return db2ZOSMetadataUtils;
            default:
                return genericMetadataUtils;
        }
    }
}
