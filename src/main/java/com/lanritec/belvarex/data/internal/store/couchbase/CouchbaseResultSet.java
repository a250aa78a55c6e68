/*
 * Holds the rows collected by one asynchronous N1QL run and offers a forward cursor over them,
 * plus absolute and last positioning. getResult returns the JSON value at the cursor and, when a
 * row's field count differs from the query signature, adds default values for signature fields the
 * row lacks. Column-style JDBC getters are not offered; row data is read only through getResult.
 */
package com.lanritec.belvarex.data.internal.store.couchbase;

import com.couchbase.client.java.document.json.JsonObject;
import com.couchbase.client.java.query.AsyncN1qlQueryRow;
import com.lanritec.belvarex.data.internal.store.DataStorePreparedStatement;
import com.lanritec.belvarex.data.internal.store.DataStoreResultSet;
import com.lanritec.belvarex.data.internal.store.DataStoreResultSetMetaData;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.Blob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

public final class CouchbaseResultSet implements DataStoreResultSet {

    private static final String COPYRIGHT = "Copyright (c) 2013  Example Corp.";
    private static final String VERSION = ModuleVersion.register("$Id: moduleID.java 98662 2014-07-22 13:35:09Z devuser $");
    /**
     * Zero-based cursor; -1 means before the first row, where getRow reports 0.
     */
    private int nextResultToReturn = -1;
    private final int size;
    private final List<AsyncN1qlQueryRow> rows;
    private final JsonObject signature;


    CouchbaseResultSet(List<AsyncN1qlQueryRow> rows, JsonObject signature) {
        this.rows = rows;
        this.size = rows.size();
        this.signature = signature;
    }

   /**
    * {@inheritDoc}
    */
    @Override
    public boolean next() {
        // Example with three rows: the cursor moves from -1 to 0, 1 and 2, and a fourth call
        // returns false leaving it at 2.
        if (hasNext()) {
            nextResultToReturn++;
            return true;
        }

        return false;
    }

    boolean hasNext() {
        // True while a row exists after the cursor; an empty set gives -1 < -1, which is false.
        return nextResultToReturn < (size - 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSize() {
        return size;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean absolute(int aRow) {
        // aRow is zero-based: the cursor is set one before it, so the following next() lands on
        // row aRow. Example: absolute(2) sets the cursor to 1 and next() moves it to 2.
        if (aRow >= size) {
            return false;
        }
        nextResultToReturn = aRow - 1;
        return true;
    }

    /**
     * Needs the cursor on a row (via next, last, or absolute then next); defaults are put into the
     * object that value() returned.
     */
    public JsonObject getResult() {
        JsonObject retValue = rows.get(nextResultToReturn).value();
        // Only a difference in field count triggers adaptation; a row with the same count but
        // different names is returned as it is.
        if (retValue.getNames().size() != signature.getNames().size()) {
            adaptResultsToPrpcRequirements(retValue, signature);
        }
        return retValue;
    }

    private void adaptResultsToPrpcRequirements(JsonObject retValue, JsonObject signature) {
        for (String name : signature.getNames()) {
            if (!retValue.containsKey(name)) {
                reconstructMissingValue(retValue, signature, name);
            }
        }
    }

    private void reconstructMissingValue(JsonObject retValue, JsonObject signature, String name) {
        // Signature values name the field type: Boolean gets true, number 0, string an empty
        // string, and array and object the strings "[]" and "{}". MISSING, binary, NULL and
        // unknown types leave the field absent.
        switch (signature.getString(name)) {
            case "Boolean":
                retValue.put(name, true);
                break;

            case "number":
                retValue.put(name, 0);
                break;

            case "string":
                retValue.put(name, "");
                break;

            case "array":
                retValue.put(name, "[]");
                break;


            case "object":
                retValue.put(name, "{}");
                break;

            case "MISSING":
                break;

            case "binary":
                break;

            case "NULL":
                break;

            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean last() {
        if (size == 0) {
            return false;
        }
        // Puts the cursor directly on the last row, so getResult can be called without next().
        nextResultToReturn = size - 1;
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRow() throws SQLException {
        // Converts to the JDBC one-based row number; example: cursor 2 gives 3.
        if (nextResultToReturn >= 0 && nextResultToReturn < size) {
            return nextResultToReturn + 1;
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getString(int aColumnIndex) throws SQLException {
        throw new UnsupportedOperationException("Operation not supported");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getString(String aColumnName) throws SQLException {
        throw new UnsupportedOperationException("Operation not supported");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Timestamp getTimestamp(int aColumnIndex) throws SQLException {
        throw new UnsupportedOperationException("Operation not supported");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Timestamp getTimestamp(String aColumnName) throws SQLException {
        throw new UnsupportedOperationException("Operation not supported");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getDouble(String aColumnName) throws SQLException {
        throw new UnsupportedOperationException("Operation not supported");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getObject(int aColumnIndex) throws SQLException {
        throw new UnsupportedOperationException("Operation not supported");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Blob getBlob(int aColumnIdx) throws SQLException {
        throw new UnsupportedOperationException("Operation not supported");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        throw new UnsupportedOperationException("Operation not supported");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultSet getResultSet() throws SQLException {
        throw new UnsupportedOperationException("Operation not supported");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataStoreResultSetMetaData getDataStoreMetaData() throws SQLException {
        // A new metadata object each call; it reports no columns.
        return new CouchbaseResultSetMetaData();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataStorePreparedStatement getStatement() throws SQLException {
        throw new UnsupportedOperationException("Operation not supported");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getBytes(int aStreamPosition) throws SQLException {
        throw new UnsupportedOperationException("Operation not supported");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getDate(int aColumnIndex) throws SQLException {
        throw new UnsupportedOperationException("Operation not supported");
    }
}
