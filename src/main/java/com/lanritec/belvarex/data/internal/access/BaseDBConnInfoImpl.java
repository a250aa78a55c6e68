/*
 * Probes the base database once, in the constructor, and records how far the probe got as a
 * cumulative status level from 0 to 3. Level 1 means a connection and its configuration were
 * obtained. Level 2 means a query against the base table ran. Level 3 means that query found the
 * base class row. The user, URL and schema name are also captured along the way, and every getter
 * just returns a captured value. Errors are never thrown but stored, and the connection is always
 * handed back to its manager when the constructor ends.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.BaseDBConnInfo;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseDatabaseMetaData;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class BaseDBConnInfoImpl implements BaseDBConnInfo {

    private static final String VERSION = ModuleVersion.register("$Id: BaseDBConnInfoImpl.java 191442 2016-05-06 13:18:56Z DevUserB $");

    /**
     * Status before any check succeeds. setStatus is only ever called with increasing levels, so
     * the has* methods are cumulative.
     */
    private static final int NOCONN = 0;

    /**
     * Holds only the latest error, so a later SQLException, for example from a close, replaces an
     * earlier one.
     */
    private Exception mException = null;
    private ConnectionManager mConnMgr = null;
    private DatabaseConnectionImpl mConnDB;
    private DatabaseConfiguration mConfig = null;
    /**
     * Stays empty unless checkStatus is above 1 and the lookup is reached.
     */
    private String mQualifiedBaseTableName = "";

    private int mStatus = NOCONN;
    private String mSchemaName = null;
    private String mDbUserId = null;
    private String mDbUrl = null;

    /**
     * Constructor: checks the base database up to the given depth (1-3).<br>
     * Depth-1: Database connection is available.<br>
     * Depth-2: Base Table exists.<br>
     * Depth-3: Base Class exists.<br>
     * Errors are not thrown but kept and available through getException().
     * @param checkStatus
     *            depth of the check
     */
    public BaseDBConnInfoImpl(int checkStatus) {
        PreparedStatement lPStmt;
        ResultSetMetaData lResultsMD;
        ResultSet lResults;
        String lBaseDbName = null;

        try {
            // Two managers are obtained with different flags: the first supplies the connection
            // and configuration, and the second is used only for the base database name.
            mConnMgr = (JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, false, null);
            lBaseDbName = ((JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null))
                    .getBaseDBName();

            mConnDB = (DatabaseConnectionImpl) mConnMgr.getConnection(lBaseDbName, null,false);
            // A metadata failure is recorded but does not stop the probe; the user and URL simply
            // stay null.
            try
            {
                DatabaseDatabaseMetaData dbMD = mConnDB.getMetaData(null);
                mDbUserId = dbMD.getUserName();
                mDbUrl = dbMD.getURL();
            }
            catch (SQLException sqlEx)
            {
                mException = sqlEx;
            }

            mConfig = mConnMgr.getDBConfig(lBaseDbName);
            // Reached only if getConnection and getDBConfig returned without a DatabaseException,
            // and it does not depend on the metadata lookup succeeding.
            setStatus(1);
            if (1 < checkStatus) {
                lPStmt = null;
                lResults = null;
                lResultsMD = null;
                try {
                    mQualifiedBaseTableName = mConnMgr.getFullyQualifiedBaseTableName();
                    // The query looks up the base class instance key. The schema name is later
                    // read from the metadata of its single selected column.
                    lPStmt = mConnDB.getRawConnection().prepareStatement("SELECT pzInsKey FROM " + mQualifiedBaseTableName + " WHERE pzInsKey = 'RULE-OBJ-CLASS @BASECLASS'");
                    try {
                        lResults = lPStmt.executeQuery();
                        lResultsMD = lResults.getMetaData();
                        mSchemaName = lResultsMD.getSchemaName(1);
                        // Level 2 means the query executed, whether or not it returned a row.
                        setStatus(2);
                        if (2 < checkStatus) {
                            // Level 3 requires both a requested depth above 2 and an actual
                            // matching row.
                            if (lResults.next()) {
                                setStatus(3);
                            }
                        }
                    }
                    catch (SQLException sqlEx) {
                        mException = sqlEx;
                    }
                    finally {
                        // Close failures are stored like other errors, and the references are
                        // cleared either way.
                        try {
                            if (lResults != null) {
                                try {
                                    lResults.close();
                                }
                                catch (SQLException sqlEx) {
                                    mException = sqlEx;
                                }
                            }
                        }
                        finally {
                            lResults = null;
                        }
                    }
                }
                catch (SQLException sqlEx) {
                    mException = sqlEx;
                }
                finally {
                    try {

                        if (lPStmt != null) {
                            try {
                                lPStmt.close();
                            }
                            catch (SQLException sqlEx) {
                                mException = sqlEx;
                            }
                        }
                    }
                    finally {
                        lPStmt = null;
                    }
                }
            }
        }
        catch (DatabaseException dbEx) {
            mException = dbEx;
        }
        finally {
            // mConnDB is null only when obtaining the connection failed. Otherwise it is returned
            // even when later checks threw.
            if (mConnDB != null)
            {
                mConnMgr.returnConnection(mConnDB);
            }
        }
    }

    private void setStatus(int status) {
        mStatus = status;
    }

    @Override
    public boolean hasConnection() {
        return mStatus >= 1;
    }

    @Override
    public boolean hasBaseTable() {
        return mStatus >= 2;
    }

    @Override
    public boolean hasBaseClass() {
        return mStatus >= 3;
    }

    @Override
    public DatabaseConfiguration getDatabaseConfiguration() {
        return mConfig;
    }

    @Override
    public String getBaseTableName() {
        return mQualifiedBaseTableName;
    }

    @Override
    public boolean hasException() {
        return mException != null;
    }

    @Override
    public Exception getException() {
        return mException;
    }

    @Override
    public String getSchemaName() {
        return mSchemaName;
    }

    @Override
    public String getDbConnUser() {
        return mDbUserId;
    }

    @Override
    public String getDbUrl() {
        return mDbUrl;
    }

}
