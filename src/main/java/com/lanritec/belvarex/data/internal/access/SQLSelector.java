package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.internal.access.apache.SQLGeneratorApache;
import com.lanritec.belvarex.data.internal.access.db2udb.SQLGeneratorDb2LUW;
import com.lanritec.belvarex.data.internal.access.db2udb.SQLGeneratorDb2ZOS;
import com.lanritec.belvarex.data.internal.access.mssql.SQLGeneratorMssql;
import com.lanritec.belvarex.data.internal.access.oracle.SQLGeneratorOracle;
import com.lanritec.belvarex.data.internal.access.postgres.SQLGeneratorPostgres;
import com.lanritec.belvarex.data.internal.access.teradata.SQLGeneratorTeradata;
import com.lanritec.belvarex.data.internal.store.DataStoreInformation;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl.DBType;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class SQLSelector
{
    private static final String VERSION = ModuleVersion.register("$Id: SQLSelector.java 191442 2016-05-06 13:18:56Z DevUser $");

    private static final LogHelper oLog = new LogHelper(SQLSelector.class);
    
    /**
     * Each branch calls getDatabaseTypeAsEnum again; a type with no branch, including a null enum
     * value, gets the plain SQLGenerator, so POSTGRES yields SQLGeneratorPostgres and an unlisted
     * type the base class.
     */
    public static SQLGenerator getSQLGenerator(DatabaseInformationImpl aDatabaseInfo)
    {
        if (aDatabaseInfo.getDatabaseTypeAsEnum() == DBType.MSSQL)
        {
            return new SQLGeneratorMssql(aDatabaseInfo);
        }
        else if (aDatabaseInfo.getDatabaseTypeAsEnum() == DBType.DB2UDB)
        {
            return new SQLGeneratorDb2LUW(aDatabaseInfo);
        }
        else if (aDatabaseInfo.getDatabaseTypeAsEnum() == DBType.DB2ZOS)
        {
            return new SQLGeneratorDb2ZOS(aDatabaseInfo);
        }
        else if (aDatabaseInfo.getDatabaseTypeAsEnum() == DBType.ORACLE)
        {
            return new SQLGeneratorOracle(aDatabaseInfo);
        }
        else if (aDatabaseInfo.getDatabaseTypeAsEnum() == DBType.APACHE)
        {
            return new SQLGeneratorApache(aDatabaseInfo);
        }
        else if (aDatabaseInfo.getDatabaseTypeAsEnum() == DBType.POSTGRES)
        {
        	return new SQLGeneratorPostgres(aDatabaseInfo);
        }
        else if (aDatabaseInfo.getDatabaseTypeAsEnum() == DBType.TERADATA)
        {
            return new SQLGeneratorTeradata(aDatabaseInfo);
        }        
        else
        {
            return new SQLGenerator(aDatabaseInfo);
        }
    }

    /**
     * aDbConfig is read first for every database type, so it must not be null; aQuery is read only
     * for DB2 when slow paging is off.
     */
    public static int getDbSpecificResultSetType(String aQuery, DBType aDatabaseType, DatabaseConfiguration aDbConfig)
    {
        // Only the two DB2 types can get forward-only; every other type, for example ORACLE with a
        // query naming pzPVStream, gets TYPE_SCROLL_INSENSITIVE.
        if (aDbConfig.useSlowPagingToSupportLobs() && (aDatabaseType == DBType.DB2UDB || aDatabaseType == DBType.DB2ZOS))
        {
            return ResultSet.TYPE_FORWARD_ONLY;
        }
        else
        {
            // On DB2, queries touching stream or localized value columns must be forward only
            if ((aDatabaseType == DBType.DB2UDB || aDatabaseType == DBType.DB2ZOS) && (aQuery.contains("pzPVStream") || aQuery.contains("pyLocalizedValue")))
            {
                // The column-name match uses case-sensitive String.contains, so "PZPVSTREAM" in
                // the query does not trigger it.
                return ResultSet.TYPE_FORWARD_ONLY;
            }
            else
            {
                return ResultSet.TYPE_SCROLL_INSENSITIVE;
            }
 
        }
    }
    public static DatabasePreparedStatementImpl getDatabasePreparedStatement(PreparedStatement aPreparedStmt, String aSQL, String aClassName,
            String aSQLOperation, String aTableName, DatabaseConnectionImpl aConnection, IPRThread aThread) throws DatabaseException
    {
        // Builds the same wrapper class for every database type, a new instance per call.
        return new DatabasePreparedStatementImpl(aPreparedStmt, aSQL, aClassName, aSQLOperation, aTableName, aConnection, aThread);
    }
    
    /**
     * Determines if batching has been turned on for the supported DB/Drivers
     * @param aDbInfo
     * @return a boolean indicating whether or not the DB driver has true batch support enabled.  If it isn't supported or can't be determined this code
     * will return false.
     */
    public static boolean isBatchEnabled(DatabaseInformation aDbInfo)
    {
        // aDbInfo must be a DatabaseInformationImpl, or this cast throws ClassCastException; all
        // version values are read before any type is checked.
        DBType aDatabaseType = ((DatabaseInformationImpl) aDbInfo).getDatabaseTypeAsEnum();
        int aDriverMajVersion = aDbInfo.getDriverMajorVersion();
        String aDriverVersion = aDbInfo.getDriverVersion();
        String aProductVersion = aDbInfo.getProductVersion();
        int aProductMajorVersion = aDbInfo.getProductMajorVersion();
        int aProductMinorVersion = aDbInfo.getProductMinorVersion();

        // Each branch logs one info line and returns; TERADATA and any unlisted type reach the
        // final else and get false.
        if (aDatabaseType == DBType.MSSQL)
        {
            oLog.info("Batching is enabled for this driver");
            return true;
        }
        else if (aDatabaseType == DBType.DB2UDB && aProductMajorVersion > 8)
        {
            oLog.info("Batching is enabled for this driver");
            return true;
        }
        else if (aDatabaseType == DBType.DB2ZOS && aProductMajorVersion >= 8 && aProductMinorVersion > 0)
        {
            oLog.info("Batching is enabled for this driver");
            return true;
        }
        else if (aDatabaseType == DBType.ORACLE && !aDriverVersion.contains("10.1") && !aProductVersion.contains("10.1")
                && aDriverMajVersion > 9)
        {
            oLog.info("Batching is enabled for this driver");
            return true;
        }
        else if (aDatabaseType == DBType.APACHE)
        {
            oLog.info("Batching is disabled for this driver");
            return false;
        }
        else if (aDatabaseType == DBType.POSTGRES)
        {
        	oLog.info("Batching is enabled for this driver");
            return true;
        } else {
        	oLog.info("Batching is disabled for this driver");
        	return false;
        }
    }
    
    /**
     * String comparison to see if given column is one of the auto generated columns
     * 
     * @param aColumnName
     * @param aDbTypeName
     * @param aDbInfo
     */
    public final static boolean isGeneratedColumn(String aColumnName, String aDbTypeName, DataStoreInformation aDbInfo)
    {
        // aDbInfo must be a DatabaseInformationImpl for this cast to succeed.
        DBType dbType = ((DatabaseInformationImpl) aDbInfo).getDatabaseTypeAsEnum();
        // The column name is upper-cased before the suffix check, so "x_generated_rowid_for_lobs"
        // matches, and the type name is compared without case.
        if ((dbType == DBType.DB2ZOS || dbType == DBType.DB2UDB)
                && (aColumnName.toUpperCase().endsWith("GENERATED_ROWID_FOR_LOBS") || aDbTypeName.equalsIgnoreCase("rowid")))
        {
            return true;
        }
        else if (aColumnName.toUpperCase().startsWith("PZGENERATED"))
                return true;
        return false;
        
    }
}
