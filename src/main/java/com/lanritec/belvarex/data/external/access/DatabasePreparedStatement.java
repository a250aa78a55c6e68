package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

/**
 * Wrapper for a SQL prepared statement; the only operations allowed from the
 * JDBC statement are those relating to executing the statement.
 * <p>
 * This object synchronizes itself while operations are taking place; however
 * the object returned from the getPreparedStmt() method <strong>must not</strong>
 * be synchronized in order to allow the underlying connection to be destroyed
 * by a different thread. Direct use of the PreparedStatement is not performed
 * or accessed by the DatabaseTable during normal operations. When in doubt,
 * synchronize the DatabasePreparedStatement.
 */
public interface DatabasePreparedStatement
{
  /**
   * Registered with ModuleVersion when the interface is initialized.
   */
  public static final String VERSION = ModuleVersion.register("$Id: DatabasePreparedStatement.java 188315 2016-04-19 11:19:13Z DevB $"); //$NON-NLS-1$

  /**
   * Perform the given operation and return the results, or null if no results
   * are available.
   * <p>
   * Error conditions. Catches SQLExceptions, closes all result sets and throws
   * an UpdateException back.
   * <p>
   * Afterwards, the caller must close the ResultSet by calling release().
   * <p>
   * This method should only be called if the ResourceSet exclusively owns the
   * DatabaseConnection in which the request is being made (i.e. no other
   * threads will ever make requests in this connection).
   */
  public DatabaseResultSetAPI executeQuery()
    throws SQLException;

  /**
   * Perform the given operation and return the number of rows modified.
   *
   * @return an the number of rows modified by the operation. Will throw an
   *         exception if the operation was something other than update.
   */
  public int executeUpdate()
    throws SQLException;

  /**
   * Adds a set of parameters to this PreparedStatement object's batch of
   * commands. This method calls the wrapped PreparedStatement's addBatch
   * method in a try/catch block handling SQL exceptions.
   */
  public void addBatch() throws SQLException;

  /**
   * Clears this PreparedStatement object's current set of commands submitted to
   * the database. This method calls the wrapped PreparedStatement's clearBatch
   * method in a try/catch block handling SQL exceptions.
   */
  public void clearBatch() throws SQLException;

  /**
   * Performs all insert/update/delete statements, as collected using
   * addBatch(), at once. This method calls the wrapped PreparedStatement's
   * executeBatch method in a try/catch block handling BatchUpdateExceptions.
   * @returns an array of update counts containing one element for each command
   * in the batch
   */
  public int[] executeBatch() throws SQLException;

  /**
   * Execute the statement, and return a boolean if the result of the call was
   * a result set or not.
   * @return
   */
  public boolean execute()
    throws SQLException;

  /**
   * Set a boolean parameter into the given index.
   * @param index
   * @param value
   */
  public void setBoolean( int index, boolean value )
    throws SQLException;

  /**
   * Set a string parameter into the given index.
   * @param index
   * @param value
   */
  public void setString( int index, String value )
    throws SQLException;

  /**
   * Set a String value into an NString type column. The value will be
   * appropriately escaped depending on the database type, and its encoding
   * will be set to UCS (16-bit).
   *
   * @param index - the index position of the column
   * @param stringVal - the parameter to set
   */
  public void setNString( int index, String stringVal ) throws SQLException;

  /**
   * Set a Timestamp into the given index. Will compensate for GMT where needed
   * by the underlying database.
   * <p>
   * Should become the standard way for setting timestamps, as all timestamps
   * should be handled as GMT timestamps.
   * <p>
   * This method is primarily called from the DatabaseTable.
   * @param index
   * @param value
   */
  public void setTimestamp( int index, Timestamp value )
    throws SQLException;

  /**
   * Set a timestamp whose value is in localtime into the given index, converting
   * the timestamp to GMT if that is needed.
   */
  public void setTimestamp2( int index, Timestamp value )
    throws SQLException;

  /**
   * Set a Date into the given index. Will compensate for GMT where needed by
   * the underlying database.
   * @param index
   * @param value
   */
  public void setDate( int index, Date value )
    throws SQLException;

  /**
   * Close the statement. Most implementations will not need to do this because
   * the statement is associated with a connection, which is closed. Some
   * implementations, however, release resources sufficiently that this will
   * matter.
   */
  public void close()
    throws SQLException;

  /**
   * Set the maximum number of rows that should be returned by the query.
   */
  public void setMaxRows(int maxRows)
    throws SQLException;

  /**
   * Get the result set for this statement. May be called multiple times; only
   * one result set exists at a time. Any attempt to perform a query with a
   * result set "open" is an error.
   */
  public DatabaseResultSetAPI getResultSet()
    throws SQLException;

  /**
   * Returns an array of values which will be inserted into the database for
   * each of the ?'s found in the generated SQL. This method must be called
   * WITHOUT synchronizing the object; DO NOT synchronize this object between a
   * call to this method and when the insert statement is executed upon.
   * Otherwise, a deadlock condition will occur.
   * @return an Array of Strings which represent the value to use for each ?
   *         found in the generated SQL.
   */
  public String[] getInserts();

  /**
   * Return the actual SQL for the DatabasePreparedStatement. It must be
   * invoked with the DatabasePreparedStatement object SYNCHRONIZED.
   */
  public String getPreparedStatementSQL();

  /**
   * Return the connection to which the prepared statement refers.
   */
  public DatabaseConnection getConnection();

  /**
   * Return the raw java.sql.PreparedStatement object wrapped inside the
   * DatabasePreparedStatement object. It's very important that this call be
   * followed up with a synchronized query to the PreparedStatement (i.e.,
   * <code>com.lanritec.belvarex.pub.database.Database.unlockDBObject(PreparedStatement)</code>.
   * Return the PreparedStatement directly other than inside a calls to the
   * synchronized methods. Some database drivers place PreparedStatements inside
   * a locking context for a particular connection. That context will be
   * unlocked when the "DBObjectWasUnlocked" method is called.
   * <p>
   * Never synchronize the returned PreparedStatement from a call to this
   * method. Releasing a connection requires an external unlock of a statement
   * inside the connection, and synchronizing a SQL statement will make such
   * calls impossible.
   */
  public PreparedStatement getPreparedStmt();

  /**
   * The jdbcType argument takes a java.sql.Types constant, as required by JDBC setNull.
   */
  public void setNull(int index, int jdbcType)
    throws SQLException;

  /**
   * Set a long parameter into the given index.
   * @param index
   * @param value
   */
  public void setLong(int index, long value)
    throws SQLException;

  /**
   * set a floating point number into a BigDecimal column. The value entered
   * will keep all decimal places, i.e. will not do rounding. The suggested
   * scale of the BigDecimal will be number of decimal places.
   * @param value - the number to be inserted into the column
   */
  public void setBigDecimal(int paramNum, BigDecimal value)
    throws SQLException;

  /**
   * set a floating point number into a Double column.
   *
   * @param value - the number to be inserted into the column
   */
  public void setDouble(int paramNum, Double value)
    throws SQLException;

  /**
   * Set a BLOB parameter into the desired location
   *
   * @param index
   * @param value
   */
  public void setBlob(int index, Blob value)
    throws SQLException;

  /**
   * Binds a raw byte array at the given parameter index.
   */
  public void setBytes(int index, byte[] bytes)
    throws SQLException;

  /**
   * A list form of the values bound for the SQL placeholders; getInserts returns them as an array.
   */
  public List getInsertList();

  /**
   * @return the database operation that has been set for the PreparedStatement
   */
  public String getSQLOperation();

  /**
   * @return the table name associated to the PreparedStatement
   */
  public String getTableName();

  /**
   * Following JDBC, length is the number of bytes to read from the stream.
   */
  public void setBinaryStream(int index, InputStream x, int length)
    throws SQLException;

  /**
   * Unlike the JDBC form, this takes the whole value as a String instead of a Reader and a length.
   */
  public void setCharacterStream(int i, String streamValue)
    throws SQLException;

  /**
   * This overload takes an InputStream, unlike the setBlob that takes a java.sql.Blob.
   */
  public void setBlob(int i, InputStream inputStream)
    throws SQLException;

  /**
   * Set the the number of rows to fetch from the database when more rows are needed
   * @param rows The number of rows to fetch
   */
  public void setFetchSize(int rows) throws SQLException;

  /**
   * Gets the fetch size of the result set generated by the database
   * @return Optimum number of rows to fetch from the database when more rows are needed
   */
  public int getFetchSize() throws SQLException;

  /**
   * Sets the designated parameter to a java.sql.Array value.  The driver converts this
   * to an SQL ARRAY value when it sends it to the database
   *
  * @param i the index position of the column
  * @param array a string value in the array to be persisted
   */
  public void setArray(int i, Array array) throws  SQLException;

  /**
   * Sets the designated parameter to a java.sql.Clob value.  The driver converts this
   * to an SQL CLOB value when it sends it to the database
   *
   * @param i the index position of the column
   * @param clob in String format to be persisted.
   */
  public void setClob(int i, String clob) throws SQLException;
}
