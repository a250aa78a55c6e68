/*
 * Presents one JsonObject as a result set with at most one row. A cursor field starts before that
 * row: next() or last() moves onto it, and getResult hands back the object only while the cursor
 * is there. A null object behaves as an empty set for next, hasNext and last. Every column getter,
 * the metadata getters and getStatement throw UnsupportedOperationException, so callers read the
 * data through getResult.
 */
package com.lanritec.belvarex.data.internal.store.couchbase;

import com.couchbase.client.java.document.json.JsonObject;
import com.lanritec.belvarex.data.internal.store.DataStorePreparedStatement;
import com.lanritec.belvarex.data.internal.store.DataStoreResultSet;
import com.lanritec.belvarex.data.internal.store.DataStoreResultSetMetaData;

import java.sql.Blob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;

public final class CouchbaseResultSetSingleInstance implements DataStoreResultSet
{
  private static final String COPYRIGHT = "Copyright (c) 2013  Example Corp.";

  /**
   * Version info for this class
   */
  private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register( "$Id: moduleID.java 98662 2014-07-22 13:35:09Z devuser $" );

  private final JsonObject jsonObject;

  /**
   * Cursor position: -1 before the single row, 0 on it; next() and last() only ever move it from
   * -1 to 0.
   */
  private int nextResultToReturn = -1;

  /**
   * A null object is allowed and makes the set behave as empty for next, hasNext and last.
   */
  CouchbaseResultSetSingleInstance(JsonObject aJsonObject)
  {
    jsonObject = aJsonObject;
  }

  @Override
  public boolean next()
  {
    if (hasNext())
    {
      nextResultToReturn++;
      return true;
    }
    return false;
  }

  /**
   * True only while a non-null object exists and the cursor has not yet moved, so next() succeeds
   * once at most.
   */
  boolean hasNext()
  {
    if (jsonObject == null )
      return false;
    return (nextResultToReturn == -1);
  }

  /**
   * Always reports failure and leaves the cursor where it is, whatever row is asked for.
   */
  @Override
  public boolean absolute(int aRow) throws SQLException
  {
    return false;
  }

  /**
   * Holds no resources, so there is nothing to release.
   */
  @Override
  public void close()
  {

  }

  /**
   * Reports 1 even when the wrapped object is null.
   */
  @Override
  public int getSize()
  {
    return calculateSize();
  }

  private int calculateSize()
  {
    return 1;
  }

  /**
   * Valid only after next() or last() has returned true; before that the cursor is -1 and this
   * throws.
   */
  public JsonObject getResult()
  {
    if (nextResultToReturn == 0)
      return jsonObject;
    else throw new IllegalStateException("Result set is not pointing at a valid result.");
  }

  /**
   * On a non-null object this positions on the single row and returns true, both from before the
   * row and when already on it.
   */
  @Override
  public boolean last()
  {
    if (jsonObject == null )
      return false;
    if (nextResultToReturn == -1 )
    {
      nextResultToReturn = 0;
      return true;
    }
    if (nextResultToReturn == 0)
    {
      return true;
    }
    return false;
  }

  /**
   * Maps the cursor to a 1-based row number: -1 gives 0, meaning no current row, and 0 gives 1.
   */
  @Override
  public int getRow() throws SQLException
  {
    if (nextResultToReturn < 0 || nextResultToReturn >= 1 )
      return 0;
    return nextResultToReturn + 1;
  }

  /**
   * This getter and those below all throw; the JSON content is reached only through getResult.
   */
  @Override
  public String getString(int aColumnIndex) throws SQLException
  {
    throw new UnsupportedOperationException("Operation not supported");
  }

  @Override
  public String getString(String aColumnName) throws SQLException
  {
    throw new UnsupportedOperationException("Operation not supported");
  }

  @Override
  public Timestamp getTimestamp(int aColumnIndex) throws SQLException
  {
    throw new UnsupportedOperationException("Operation not supported");
  }

  @Override
  public Timestamp getTimestamp(String aColumnName) throws SQLException
  {
    throw new UnsupportedOperationException("Operation not supported");
  }

  @Override
  public double getDouble(String aColumnName) throws SQLException
  {
    throw new UnsupportedOperationException("Operation not supported");
  }

  @Override
  public Object getObject(int aColumnIndex) throws SQLException
  {
    throw new UnsupportedOperationException("Operation not supported");
  }

  @Override
  public Blob getBlob( int aColumnIdx ) throws SQLException
  {
    throw new UnsupportedOperationException("Operation not supported");
  }

  @Override
  public ResultSetMetaData getMetaData() throws SQLException
  {
    throw new UnsupportedOperationException("Operation not supported");
  }

  @Override
  public ResultSet getResultSet() throws SQLException
  {
    throw new UnsupportedOperationException("Operation not supported");
  }

  @Override
  public DataStoreResultSetMetaData getDataStoreMetaData() throws SQLException
  {
    throw new UnsupportedOperationException("Operation not supported");
  }

  @Override
  public DataStorePreparedStatement getStatement() throws SQLException
  {
    throw new UnsupportedOperationException("Operation not supported");
  }

  @Override
  public byte[] getBytes(int aStreamPosition) throws SQLException
  {
    throw new UnsupportedOperationException("Operation not supported");
  }

  @Override
  public Date getDate(int aI) throws SQLException
  {
    throw new UnsupportedOperationException("Operation not supported");
  }

}
