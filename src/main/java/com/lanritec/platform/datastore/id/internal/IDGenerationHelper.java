package com.lanritec.platform.datastore.id.internal;

import com.lanritec.belvarex.data.internal.access.ExceptionInformation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.DataStoreException;
import com.lanritec.platform.datastore.DuplicateKeyDataStoreException;
import com.lanritec.platform.datastore.connection.Connection;
import com.lanritec.platform.datastore.connection.jdbc.JdbcDataStoreConnection;
import com.lanritec.platform.datastore.internal.DataStoreImpl;
import com.lanritec.platform.message.Message;
import com.lanritec.platform.message.MessageKey;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Helpers shared by the ID generation services: the keys of a prefix's row in the Unique ID table,
 * the service field check value, auto commit handling and the wrapping of SQL errors.
 */
final class IDGenerationHelper
{
  private static final String VERSION = ModuleVersion.register("$Id$");
  private static final LogHelper oLog = new LogHelper(IDGenerationHelper.class);

  private IDGenerationHelper()
  {
  }

  /**
   * The row's name: the (empty) organization, "!" and the prefix, upper-cased, e.g. "!C-".
   */
  static String getInsName(String aPrefix)
  {
    // A null prefix counts as empty and gives just "!". Upper-casing makes "c-" and "C-" share one
    // row.
    return ("!" + (aPrefix == null ? "" : aPrefix)).toUpperCase();
  }

  /**
   * The row's key: the upper-cased class name, a space and the row's name, e.g. "DATA-UNIQUEID !C-".
   */
  static String getInsKey(String aPrefix)
  {
    return IDGenerationPersistanceServiceImpl.UNIQUE_ID_CLASS_NAME.toUpperCase() + " " + getInsName(aPrefix);
  }

  /**
   * The last reserved ID that a service field stands for: the service field is written as
   * OFFSET_CONST minus the last reserved ID, so this gives it back.
   */
  static long unObfuscate(long aServiceField)
  {
    // Each UPDATE moves both fields by the batch in opposite directions. So a batch of 100 lowers
    // the service field by 100 and raises this result by 100, in step with pyLastReservedID.
    return IDGenerationPersistanceServiceImpl.OFFSET_CONST - aServiceField;
  }

  /**
   * Parses one part of pzAggregatedField; a part that is no number is logged under its field name
   * and read as 0.
   */
  static long convertToLong(String aFieldName, String aValue)
  {
    try
    {
      // Trimmed first, so " 42 " parses to 42.
      return Long.parseLong(aValue.trim());
    }
    catch (NumberFormatException e)
    {
      oLog.error("ID Generation: [" + aFieldName + "] holds no number: [" + aValue + "]", e);
      // A bad part reads as 0 instead of throwing, so whatever the caller compares sees 0.
      return 0;
    }
  }

  static boolean isAutocommitOn(Connection aConnection)
  {
    // The cast is unchecked, so a Connection that is not a JdbcDataStoreConnection throws
    // ClassCastException.
    JdbcDataStoreConnection connection = (JdbcDataStoreConnection) aConnection;
    try
    {
      return connection.rawConnection().getAutoCommit();
    }
    catch (SQLException e)
    {
      // Thrown as a DataStoreException, because these methods declare no SQLException.
      throw createDataStoreExceptionFromSqlException(e, connection);
    }
  }

  static void setAutocommit(boolean aAutoCommit, Connection aConnection)
  {
    JdbcDataStoreConnection connection = (JdbcDataStoreConnection) aConnection;
    try
    {
      connection.rawConnection().setAutoCommit(aAutoCommit);
    }
    catch (SQLException e)
    {
      throw createDataStoreExceptionFromSqlException(e, connection);
    }
  }

  /**
   * A duplicate key gives a DuplicateKeyDataStoreException (a concurrent first insert of the same
   * prefix), any other error a data store exception naming the data source.
   */
  static DataStoreException createDataStoreExceptionFromSqlException(SQLException aException,
      JdbcDataStoreConnection aConnection)
  {
    // String.valueOf gives the text "null" when there is no connection, so the message still gets
    // an insert.
    Serializable insert = String.valueOf(aConnection == null ? null : aConnection.getDataSourceIdentity());
    if (ExceptionInformation.isDuplicateKeyException(aException))
    {
      return new DuplicateKeyDataStoreException(aException, message(DataStoreImpl.MSG_DATABASE_DUPKEY), insert);
    }
    return new IDGenerationDataStoreException(aException, message(DataStoreImpl.MSG_DATABASE_BADCONNECTION), insert);
  }

  private static Message message(String aName)
  {
    // Both messages are looked up by name under the data store base class.
    return DataStoreImpl.messageFinder().get(new MessageKey(DataStoreImpl.CLASS_BASECLASS, aName));
  }

  /**
   * A type of its own separates a non-duplicate SQL failure in ID generation from the
   * duplicate-key case.
   */
  static final class IDGenerationDataStoreException extends DataStoreException
  {
    private static final long serialVersionUID = 1L;

    IDGenerationDataStoreException(Throwable cause, Message message, Serializable... inserts)
    {
      super(cause, message, inserts);
    }
  }
}
