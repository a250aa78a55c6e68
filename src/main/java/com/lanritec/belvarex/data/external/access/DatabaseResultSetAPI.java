package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * An object representing a selection of data from a database. New instances of
 * this object only should be obtained from a DatabasePreparedStatement.
 * <p>
 * The values set by the get should only be read during the process of reading
 * the DatabaseResultSet. All other operations are illegal and will result in
 * undefined behavior.
 * <p>
 * The object is 'release'ed after the result set is finished being used. After
 * this point, the object does not exist.
 *
 */
public interface DatabaseResultSetAPI extends AutoCloseable
{
  /**
   * Registered with ModuleVersion when the interface is initialized. Because the interface extends
   * AutoCloseable, a result set can be closed by try-with-resources.
   */
  public static final String VERSION = ModuleVersion.register("$Id: DatabaseResultSetAPI.java 203783 2016-07-15 15:42:51Z DevD $"); //$NON-NLS-1$

  /**
   * Get the string value at a given index in the result set.
   * @param  index
   * @return
   * @throws SQLException
   */
  public String getString(int index)
    throws SQLException;

  /**
   * Get the string value for a given column.
   * @param  columnName
   * @return
   * @throws SQLException
   */
  public String getString(String columnName)
    throws SQLException;

  /**
   * Get the value of a timestamp column. Compensates for a GMT
   * difference on the database.
   * @param  index
   * @return
   * @throws SQLException
   */
  public Timestamp getTimestamp(int index)
    throws SQLException;

  /**
   * Get the value of a timestamp column. Compensates for a GMT
   * difference on the database.
   * @param  columnName
   * @return
   * @throws SQLException
   */
  public Timestamp getTimestamp(String columnName)
    throws SQLException;

  /**
   * Get the generic object value at a given index in the result set.
   * @param index
   * @return
   * @throws SQLException
   */
  public Object getObject(int index)
    throws SQLException;

  /**
   * Follows JDBC: a SQL NULL column comes back as 0.0, so wasNull on getResultSet is the only way
   * to tell it apart from a real zero.
   */
  public double getDouble(String columnName) throws SQLException;

  /**
   * Access to the BLOB's used in the database
   *
   * @param index
   * @return
   * @throws SQLException
   */

  public Blob getBlob(int index)
    throws SQLException;

  /**
   * Move to the next object in the result set.
   * @return
   */
  public boolean next() throws SQLException;

  /**
   * Return the meta data for the result set.
   * @return
   */
  public ResultSetMetaData getMetaData()
    throws SQLException;

  /**
   * Close this result set.
   * @throws SQLException
   */
  @Override
  public void close()
    throws SQLException;

  /**
   * Return the corresponding result set for the database result set. This value
   * should be used NON-concurrently by more than one thread at a time.
   * <p>
   * The underlying connection <strong>must be synchronized</strong> in order to call any
   * method on this result set.
   *
   * @return
   */
  public ResultSet getResultSet()
    throws SQLException;
}
