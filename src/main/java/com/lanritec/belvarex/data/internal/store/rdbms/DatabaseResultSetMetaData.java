/*
 * Adapts a JDBC ResultSetMetaData to the DataStoreResultSetMetaData interface. It holds the
 * metadata object passed to its constructor and hands each column-name, column-type and
 * column-count request straight to it. Column indexes are passed on unchanged, so they start at 1
 * as in JDBC. Any SQLException from the underlying metadata reaches the caller as is.
 */
package com.lanritec.belvarex.data.internal.store.rdbms;

import com.lanritec.belvarex.data.internal.store.DataStoreResultSetMetaData;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Wrapper (with optional functionality added) for ResultSetMetaData
 */
public class DatabaseResultSetMetaData implements DataStoreResultSetMetaData
{
   private static final String VERSION = ModuleVersion.register("$Id:$");
   private static final LogHelper oLog = new LogHelper(DatabaseResultSetMetaData.class);

   private ResultSetMetaData resultSetMetaData;

   /**
    * The argument is stored without a check, so a null here only shows up as a
    * NullPointerException on the first accessor call.
    */
   public DatabaseResultSetMetaData(ResultSetMetaData aMetaData)
   {
      resultSetMetaData = aMetaData;
   }

   /* (non-Javadoc)
    * @see com.lanritec.belvarex.data.internal.store.DataStoreResultSetMetaData#getColumnName(int)
    */
   public String getColumnName(int index) throws SQLException
   {
      return resultSetMetaData.getColumnName(index);
   }

   /* (non-Javadoc)
    * @see com.lanritec.belvarex.data.internal.store.DataStoreResultSetMetaData#getColumnType(int)
    */
   public int getColumnType(int index) throws SQLException
   {
      return resultSetMetaData.getColumnType(index);
   }

   /* (non-Javadoc)
    * @see com.lanritec.belvarex.data.internal.store.DataStoreResultSetMetaData#getColumnCount()
    */
   public int getColumnCount() throws SQLException
   {
      return resultSetMetaData.getColumnCount();
   }
}
