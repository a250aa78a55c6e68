/*
 * Answers every metadata call with constant values, so callers see zero columns, a null column
 * name and type 0 whatever index they pass; nothing is read from any result set.
 */
package com.lanritec.belvarex.data.internal.store.couchbase;

import com.lanritec.belvarex.data.internal.store.DataStoreResultSetMetaData;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.SQLException;

public class CouchbaseResultSetMetaData implements DataStoreResultSetMetaData {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(CouchbaseResultSetMetaData.class);

    public CouchbaseResultSetMetaData() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColumnName(int aColumn) throws SQLException {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnType(int aColumn) throws SQLException {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnCount() throws SQLException {
        return 0;
    }
}
