package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.DatabaseStateToken;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * The sole operations associated with a database connection; allows
 * acquisition of a PreparedStatement object. Will ensure that the given
 * statement closes automatically when the connection closes, however
 * <strong>will not</strong> cause the connection to close when the statement
 * closes.
 * <p>
 * The object also carries with it information on the last use of the connection
 * as well as the APIs to return the connection back to the pool where it came
 * from, ...
 * <p>
 * It is assumed that two separate threads will never try to access a single
 * DatabaseConnection at the same time. Legal concurrent operation will verify
 * that the object is currently only being accessed by one thread.
 * <p>
 * This is the core concurrent "model" used in the system for allowing access to
 * a given connection. A prepared statement accesses a connection, and cannot
 * guarantee continued access to a connection unless it owns the connection.
 * <br>
 * <strong>Ownership</strong> A lock is put on this object at the time the
 * connection is leased, and is retained for the life of the connection. A lock
 * can only be removed by the creator of the lock.
 * <br>
 * This object and its DatabasePreparedStatements must be synchronized at the
 * time that the object is obtained.
 * <br>
 * <strong>Lifetime</strong> Several instances of this object may exist
 * simultaneously. During this time there will be one primary connection object,
 * and several secondary ones. Database resources are always using one of the
 * secondary objects.
 */
public interface DatabaseConnection
{
  /**
   * Registered with ModuleVersion when the interface is initialized.
   */
  public static final String VERSION = ModuleVersion.register("$Id: DatabaseConnection.java 190652 2016-05-03 18:31:35Z DevB $"); //$NON-NLS-1$

  /**
   * Returns a boolean indicating if this is a reserved connection
   * @return
   */
  public boolean isReservedConnection();

  /**
   * Return a PreparedStatement that is a wrapper for the one from the JDBC
   * driver. Creates one (and caches it, if needed) otherwise.
   * @param queryString
   * @param tableName
   * @param schemaName
   * @param catalogName
   * @return
   */
  public DatabasePreparedStatement prepareStatement(String queryString, String tableName, String schemaName, String catalogName)
    throws SQLException;

  /**
   * The extra int arguments take the java.sql.ResultSet type, concurrency and holdability
   * constants. Unlike the shorter overload, this one may also throw DatabaseException.
   */
  public DatabasePreparedStatement prepareStatement(String queryString, int resultSetType, int resultSetConcurrency, int resultSetHoldability, String tableName,
          String schemaName, String catalogName) throws DatabaseException, SQLException;

  /**
   * Set the connection to use (or not use) auto commit.
   * @param autoCommitSetting
   * @throws SQLException
   */
  public void setAutoCommit(boolean autoCommitSetting)
    throws SQLException;

  /**
   * Get the auto commit setting for the connection.
   * @return
   */
  public boolean getAutoCommit()
    throws SQLException;

  /**
   * Causes all pending updates to the database to be "committed". A SQL
   * exception may be thrown at this point, including ones that indicate
   * constraint violations.
   * @throws SQLException
   */
  public void commit()
    throws SQLException;

  /**
   * Causes all pending updates to the database to be rolled back in case of
   * error. A SQL exception may be thrown at this point, including ones that
   * indicate constraint violations.
   * @throws SQLException
   */
  public void rollback()
    throws SQLException;

  /**
   * Return true if this object has been marked as suspect, which is a sign
   * that the underlying database connection object thinks it is broken or
   * something is wrong with it.
   * @return
   */
  public boolean isSuspect();

  /**
   * Return the date on which the current DatabaseConnection was created.
   * @return
   */
  public long getCreateDate();

  /**
   * Return a unique identifier for the database connection. Represents a
   * name associated with this connection object. Only one connection will
   * ever be created with the given ID (within the current running instance);
   * two connections will never try to use the same name.
   * <p>
   * This value is assigned either automatically or at time of creation, and
   * cannot be changed.
   * @return
   */
  public Long getID();

  /**
   * Returns a boolean indicating if this connection is currently assigned to
   * a thread.
   * @return
   */
  public boolean assignedToThread();

  /**
   * Obtain the requestor ID that is currently associated with the
   * connection. Returns the value of the last-assigned requestorID. Returns a
   * length zero string if no requestor has leased the connection. Returns
   * null for the no-state thread on startup or as a failure mode if the state
   * is corrupted in some way.
   * <p>
   * This value is always the "limited view" value from
   * getJVMRequestorIDLimitedResponse() rather than the real requestor ID.
   * @return
   */
  public String getLastRequestorID();

  /**
   * Get the full list of events that have occurred for this connection. May
   * return null if state information is invalid or not being stored.
   * @return
   */
  public List getHistory();

  /**
   * Return the time at which the connection was last used.
   * @return
   */
  public long getLastUseDate();


  /**
   * Obtain the user (container user) name for the connection.
   * @return the user name, or "" if the connection does not currently have
   *         a user associated with it
   */
  public String getUserName();
  /**
   * Obtain the requestor ID that is currently associated with the
   * connection. Returns null if the connection is not currently leased by
   * any requestor, or if the request has been lost as a result of corruption
   * to the underlying data.
   * <p>
   * This value may represent an actual requestor ID, the ID of a requestor
   * running in a different JVM which triggered the current function, or be a
   * default value indicating the currently running thread because of a lack
   * of control.
   * @return
   */
  public String getRequestorID();

  /**
   * Obtain the number of unique times that the connection has been accessed.
   * This could be any of several distinctly different operations, including
   * create a statement or cause a commit/rollback. This is not the number of
   * times any one query against the connection has been executed.
   * <p>
   * This value is shared for all threads that touch the connection.
   * @return
   */
  public int getConnectionAccessCount();

  /**
   * Object comparison, from comparable. Will return -1 if the current name is
   * less than the other's name, 0 if they are equal, and 1 if the current
   * name is greater than the other's name.
   * @param  other
   * @return
   */
  public int compareTo(Object other);

  /**
   * Return the database name that this connection was created with
   * @return
   */
  @Deprecated
  public String getDBName();

  /**
   * Return the name of the operation currently being performed using this connection.
   * If a String is given back, forgets whatever the previous value was;
   * if null is given back, returns whatever the previous value was. Method
   * returns true if the previous value was null and the new value is not, or
   * if previous value and new value are both not null and they are different.
   * If a statement is in the process of being performed on this Connection, a
   * DatabaseException will be thrown and the call will fail.
   */
  public boolean setCurrentOperatingName(String currentOperatingName);

  /**
   * Return the current state sequence number for the connection. May return
   * null in this case if it is known that state cannot change (like a JNDI or
   * offline connection).
   */
  public DatabaseStateToken getStateToken();

  /**
   * Return the current state sequence token for the connection from an
   * implicit call that may possibly affect data.
   */
  public DatabaseStateToken getBelvaRexStateToken();

  /**
   * Returns a boolean indicating if a State Token is set up for the given
   * Connection. If returns false, the state token has either yet to be set or
   * has been destroyed. If true, a State Token was found.
   */
  public boolean hasState();

  /**
   * Get the raw JDBC Connection held by the object. It should NOT be modified.
   * @return java.sql.Connection
   */
  public Connection getRawConnection();


}
