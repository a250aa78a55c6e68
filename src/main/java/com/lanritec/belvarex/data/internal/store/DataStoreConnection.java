/*
 * Abstract base for one data store connection: it holds the numeric ID fixed at construction and
 * reports it through getID, while subclasses supply transaction control, statement preparation,
 * schema selection, thread assignment and the close, deactivate and suspect lifecycle. Callers
 * reach every operation except getID through these abstract methods, so the concrete class decides
 * how each one behaves.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.data.external.access.ConnectionInformation;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.SQLException;
import java.sql.SQLWarning;

public abstract class DataStoreConnection implements ConnectionInformation
{

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Assigned once in the constructor and never changed, so a connection keeps one ID for its whole
   * life.
   */
  protected final long mID;

  public DataStoreConnection(long aID)
  {
    mID = aID;
  }

  public abstract String getDBName();

  public abstract void setAutoCommit(boolean autoCommit) throws SQLException;

  public abstract DataStorePreparedStatement prepareDataStoreStatement(String sql, String schemaName, String tableName, String keyName, String options) throws DatabaseException, SQLException;

  /**
   * The prepareStatement overloads differ in return type: DatabasePreparedStatement here,
   * DatabasePreparedStatementImpl when an EngineDatabase is passed, and DataStorePreparedStatement
   * for the result-set variant.
   */
  public abstract DatabasePreparedStatement prepareStatement(String sql, String schemaName, String tableName, String keyName) throws SQLException;

  public abstract void obtainedFromThreadConnectionStore(String storeName);

  public abstract DatabasePreparedStatementImpl prepareStatement(String sql, String schemaName, String tableName, String keyName, EngineDatabase database) throws DatabaseException, SQLException;

  public abstract DataStoreInformation getDbInfo() throws DatabaseException;

  public abstract void commit() throws SQLException;

  public abstract SQLWarning getWarnings() throws SQLException;

  public abstract void setSuspect(boolean suspect);

  public abstract DataSourceIdentity getDataSourceIdentity();

  public abstract void close() throws SQLException;

  public abstract void close(String reason) throws SQLException;

  public abstract boolean getAutoCommit() throws SQLException;

  public abstract void rollback() throws SQLException;

  public abstract boolean hasState();

  public abstract boolean hasConnection();

  public abstract boolean isReservedConnection();

  public abstract void deactivate() throws SQLException;

  public abstract boolean isClosed() throws SQLException;

  public abstract boolean isSuspect();

  /** Assigns the connection to the thread that uses it, until {@link #unassignToThread()}. */
  public abstract void assignToThread(com.lanritec.belvarex.session.external.mgmt.IPRThread aThread);

  public abstract void unassignToThread();

  public abstract boolean willObtainOnActivation();

  public abstract String setSchemaName(String schemaName) throws DatabaseException;

  public abstract DataStorePreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, String schemaName, String tableName, String keyName)
      throws DatabaseException, SQLException;

  /**
   * Final, so no subclass can change how the ID is reported; the long is boxed into a Long on each
   * call to meet ConnectionInformation.
   */
  @Override
  public final Long getID()
  {
    return mID;
  }

  public abstract PRThread getThread();

}
