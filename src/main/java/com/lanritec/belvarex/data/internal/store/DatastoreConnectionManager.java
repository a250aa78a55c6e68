package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Interface for classes capable of managing resources for connections to 
 * datastores
 */
public interface DatastoreConnectionManager
{
  /**
   * Connections obtained from an implementation are handed back through returnConnection on the
   * same implementation.
   */
  static final String VERSION = ModuleVersion.register("$Id$");
  
  /**
   * Gets a DataStoreConnection for a particular database
   * @param aDBName database to connect to
   * @return a DataStoreConnection to the specified database
   */
  public DataStoreConnection getDataStoreConnection(String aDBName, 
                                                    IPRThread aThread,
                                                    boolean aAutoCommit) 
                       throws DatabaseException;

  /**
   * Gets a DataStoreConnection for a particular database
   *
   * @param aDBName  database to connect to
   * @param aRequiresAdminPrivileges If the connection needs admin privileges
   * @return a DataStoreConnection to the specified database
   */
  public DataStoreConnection getDataStoreConnection(String aDBName,
                                                    IPRThread aThread,
                                                    boolean aAutoCommit,
                                                    boolean aRequiresAdminPrivileges,
                                                    boolean aRtfDb)
                       throws DatabaseException;

  /**
   * Returns a connection to this broker
   * @param aConn connection to return
   */
  public void returnConnection(DataStoreConnection aConn);
  
}
