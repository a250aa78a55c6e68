/*
 * Wraps one database connection together with the manager it came from, so that same manager can
 * take it back. Callers get an instance from getDatabaseConnection, use getConnection for the raw
 * JDBC connection, and finish with returnConnection.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Holds a database connection obtained from a connection manager and returns it to that manager.
 */
public class SQLUtilityHelper
{
    private static final String VERSION = ModuleVersion.register(
            "$Id: SQLUtilityHelper.java 186949 2016-04-12 09:15:48Z DevUser $"); //$NON-NLS-1$
    private static final LogHelper oLog = new LogHelper(SQLUtilityHelper.class);

    private final ConnectionManager mManager;

    private final DatabaseConnection mConnection;

    /**
     * Private, so instances exist only through getDatabaseConnection, which builds one only after
     * a connection was obtained.
     */
    private SQLUtilityHelper(ConnectionManager aManager, DatabaseConnection aConnection)
    {
        mManager = aManager;
        mConnection = aConnection;
    }

    public static SQLUtilityHelper getDatabaseConnection(ConnectionManager aManager, String aDatabaseName)
            throws SQLException
    {
        DatabaseConnection dbConn = null;
        try
        {
            // A DatabaseException is turned into an SQLException for callers; when its cause is
            // itself an SQLException, that cause is chained with setNextException, otherwise the
            // original detail appears only in the log.
            dbConn = aManager.getConnection(aDatabaseName, null, false);
        }
        catch (DatabaseException dbEx)
        {
            oLog.error("Unable to establish a connection to " + aDatabaseName, dbEx);
            SQLException sqlEx = new SQLException(
                    "Unable to establish a connection to " + aDatabaseName + "; see the console output for more details"); //$NON-NLS-1$ //$NON-NLS-2$
            if (dbEx.getCause() instanceof SQLException)
            {
                sqlEx.setNextException((SQLException)dbEx.getCause());
            }
            throw sqlEx;
        }

        SQLUtilityHelper suhHandle = new SQLUtilityHelper(aManager, dbConn);
        return suhHandle;
    }

    /**
     * Gets the connection
     * 
     * @return Connection - The connection to the rdbms
     */
    public Connection getConnection()
    {
        // Each call asks the wrapped connection for its raw form.
        return mConnection.getRawConnection();
    }

    /**
     * Return the connection to the pool
     */
    public void returnConnection()
    {
        // Hands the wrapped connection back to the manager it was obtained from.
        mManager.returnConnection(mConnection);
    }
}
