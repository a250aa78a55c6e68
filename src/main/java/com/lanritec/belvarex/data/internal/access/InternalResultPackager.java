package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.ListInformationAPI;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStorePreparedStatement;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultPackager;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Declares packaging of query results into a list described by ListInformationAPI.I, from either a
 * DatabasePreparedStatement or a DataStorePreparedStatement, plus statistics and error reporting
 * and access to the connection and statement in use.
 */
public interface InternalResultPackager extends ResultPackager {
    public static final String VERSION = ModuleVersion.register("$Id: InternalResultPackager.java 189949 2016-04-29 06:44:20Z developer4 $");

    void packageResults(DatabasePreparedStatement stmt, ListInformationAPI.I listInfo) throws DatabaseException;

    void packageDataStoreResults(DataStorePreparedStatement stmt, ListInformationAPI.I listInfo) throws DatabaseException;

    void recordStats() throws DatabaseException;

    /**
     * Declares no checked exception, so it can be called from a catch block without further
     * handling.
     */
    void reportError(Throwable throwable);

    public DataStoreConnection getDataStoreConnection() throws DatabaseException;

    /**
     * @deprecated Use getDataStoreConnection instead.
     */
    @Deprecated
    DatabaseConnection getConnection() throws DatabaseException;

    DatabasePreparedStatement getStmt();

    /**
     * Unlike getDataStoreConnection, declares no DatabaseException, so callers need no handler.
     */
    DataStoreConnection getCurrentConnection();

}
