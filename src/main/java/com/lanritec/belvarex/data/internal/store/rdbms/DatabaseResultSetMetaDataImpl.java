package com.lanritec.belvarex.data.internal.store.rdbms;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/*
 * Extends ResultSetMetaData.
 */
public class DatabaseResultSetMetaDataImpl implements ResultSetMetaData
{
  private static final String VERSION = ModuleVersion.register("$Id$");
  private ResultSetMetaData mResultSetMetaData;
  private String mDatabaseProductName;

  /**
   * Constructor
   * @param aResultSetMetaData : ResultSetMetaData for a query 
   * @param adatabaseProductName : DatabaseProductName indicating what database product this belongs to 
   * */
  public DatabaseResultSetMetaDataImpl(ResultSetMetaData aResultSetMetaData, String adatabaseProductName)
  {  
    this.mResultSetMetaData = aResultSetMetaData;
    this.mDatabaseProductName = adatabaseProductName;
  }

  /**
   * Get the number of columns in the result set associated with the metadata
   * @return Column Count
   */
  public int getColumnCount() throws SQLException
  {
    return mResultSetMetaData.getColumnCount();
  }

  /**
   * Returns true if the field in the column is auto incremented. 
   * @param column
   * @return
   * @throws SQLException
   */
  public boolean isAutoIncrement(int column) throws SQLException
  {
    return mResultSetMetaData.isAutoIncrement(column);
  }

  /**
   * Returns true if the specified column is case sensitive.
   * @param column
   * @return
   * @throws SQLException
   */
  public boolean isCaseSensitive(int column) throws SQLException
  {
    return mResultSetMetaData.isCaseSensitive(column);
  }

  /**
   * Returns true if the specified column can be used in a where clause.
   * @param column
   * @return
   * @throws SQLException
   */
  public boolean isSearchable(int column) throws SQLException
  {
    return mResultSetMetaData.isSearchable(column);
  }

  /**
   * Returns true if the specified field has a currency type. 
   * @param column
   * @return
   * @throws SQLException
   */
  public boolean isCurrency(int column) throws SQLException
  {
    return mResultSetMetaData.isCurrency(column);
  }

  /**
   * Returns the nullability of the values stored in the specified field.
   * @param column
   * @return
   * @throws SQLException
   */
  public int isNullable(int column) throws SQLException
  {
    return mResultSetMetaData.isNullable(column);
  }

  /**
   * Returns true if the specified field stores signed data.
   * @param column
   * @return
   * @throws SQLException
   */
  public boolean isSigned(int column) throws SQLException
  {
    return mResultSetMetaData.isSigned(column);
  }

  /**
   * Returns the number of characters to display the contents of the field..
   * @param column
   * @return
   * @throws SQLException
   */
  public int getColumnDisplaySize(int column) throws SQLException
  {
    return mResultSetMetaData.getColumnDisplaySize(column);
  }

  /**
   * Returns the label of the specified column.
   * @param column
   * @return
   * @throws SQLException
   */
  public String getColumnLabel(int column) throws SQLException
  {
    return mResultSetMetaData.getColumnLabel(column);
  }

  /**
   * If the product name starts with DB2, it calls a special function
   * that compares the column name with the column label.
   * 
   * @param column
   * @return
   * @throws SQLException
   */
  public String getColumnName(int column) throws SQLException
  {
    // A null product name skips the DB2 check and falls through to the driver's plain column name.
    if (mDatabaseProductName != null)
    {
      // The match is a case-sensitive prefix test, so "DB2/LINUX" matches but "db2" does not.
      if (mDatabaseProductName.startsWith("DB2"))
        return getColumnNameForDb2(column);
    }
    return mResultSetMetaData.getColumnName(column);
  }

  /**
   * Returns the name of the database schema to which the specified column belongs. 
   * @param column
   * @return
   * @throws SQLException
   */
  public String getSchemaName(int column) throws SQLException
  {
    return mResultSetMetaData.getSchemaName(column);
  }

  /**
   * Returns the defined precision of the specified column, which is different than the defined size of the column. 
   * The precision value only applies to character and numeric types and has no meaning on other data types.
   * @param column
   * @return
   * @throws SQLException
   */
  public int getPrecision(int column) throws SQLException
  {
    return mResultSetMetaData.getPrecision(column);
  }

  /**
   * Returns the number of digits of that exist to the right of a decimal separator. 
   * @param column
   * @return
   * @throws SQLException
   */
  public int getScale(int column) throws SQLException
  {
    return mResultSetMetaData.getScale(column);
  }

  /**
   * Returns the table name of the specified column. 
   * @param column
   * @return
   * @throws SQLException
   */
  public String getTableName(int column) throws SQLException
  {
    return mResultSetMetaData.getTableName(column);
  }

  /**
   * Returns the catalog name of the specified column.
   * @param column
   * @return
   * @throws SQLException
   */
  public String getCatalogName(int column) throws SQLException
  {
    return mResultSetMetaData.getCatalogName(column);
  }

  /**
   * Returns the column type, typically as an integral value that maps to constants 
   * defined in java.sql.Types. 
   * @param column
   * @return
   * @throws SQLException
   */
  public int getColumnType(int column) throws SQLException
  {
    return mResultSetMetaData.getColumnType(column);
  }

  /**
   * Retrieves the database-specific type name of the specified column,
   * for example INT. 
   * @param column
   * @return
   * @throws SQLException
   */
  public String getColumnTypeName(int column) throws SQLException
  {
    return mResultSetMetaData.getColumnTypeName(column);
  }

  /**
   * Returns true if this column is known to be read-only. 
   * @param column
   * @return
   * @throws SQLException
   */
  public boolean isReadOnly(int column) throws SQLException
  {
    return mResultSetMetaData.isReadOnly(column);
  }

  /**
   * Returns true if this column is known to be writable. 
   * @param column
   * @return
   * @throws SQLException
   */
  public boolean isWritable(int column) throws SQLException
  {
    return mResultSetMetaData.isWritable(column);
  }

  /**
   * Returns true if the column is known to be definitely writable.
   * @param column
   * @return
   * @throws SQLException
   */
  public boolean isDefinitelyWritable(int column) throws SQLException
  {
    return mResultSetMetaData.isDefinitelyWritable(column);
  }

  /**
   * Returns the fully qualified name of the Java class to which a value from the column maps. 
   * @param column
   * @return
   * @throws SQLException
   */
  public String getColumnClassName(int column) throws SQLException
  {
    return mResultSetMetaData.getColumnClassName(column);
  }

  /**
   * 
   * Returns an object that implements the given interface to allow access to non-standard methods, 
   * or standard methods not exposed by the proxy.
   * @param <T>
   * @param iface
   * @return
   * @throws SQLException
   */
  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    return mResultSetMetaData.unwrap(iface);
  }

  /**
   * Returns true if this wrapper object allows access to non-standard methods, 
   * or standard methods not exposed by the proxy.
   * @param iface
   * @return
   * @throws SQLException
   */
  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    return mResultSetMetaData.isWrapperFor(iface);
  }

  /**
   * Get the column name for DB2 by comparing the column name and column label
   * if they are same return the column name, else return column label
   * @param column
   * @return String: This String represents the column name
   * @throws SQLException
   */
  private String getColumnNameForDb2(int column) throws SQLException
  {
    // With DB2 the label can carry an alias the name lacks; the name is returned only when both
    // agree, otherwise the label wins. A null column name here would throw.
    if (mResultSetMetaData.getColumnName(column).equals(mResultSetMetaData.getColumnLabel(column)))
      return mResultSetMetaData.getColumnName(column);
    return mResultSetMetaData.getColumnLabel(column);
  }
}
