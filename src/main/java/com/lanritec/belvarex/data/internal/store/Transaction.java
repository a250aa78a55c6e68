/*
 * Defines the contract for a transaction scope that holds database connections keyed by database
 * name and runs updates and queries through them. Most lifecycle calls return a Transaction for
 * the caller to go on with. getParent links a scope to the one enclosing it. Primary connections
 * are obtained and returned through separate calls for managed and auto commit use. Single
 * connections are obtained with getDataStoreConnection and handed back with
 * returnDataStoreConnection.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.ThreadConnectionStore;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.JTAException;
import com.lanritec.belvarex.pub.database.MultipleInstancesWithKeyException;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;
import java.util.Set;

public interface Transaction extends ThreadConnectionStore
{
  /**
   * Interface fields are implicitly public static final, so this registration runs once, when the
   * interface is initialised.
   */
  final String VERSION = ModuleVersion.register("$Id: Transaction.java 207395 2016-08-08 21:50:33Z AlexMorgan $");

  /**
   * The raw Set carries no element type, so implementations cast its members themselves.
   */
  Transaction commit(Set dbNames) throws DatabaseException, InvalidStreamError;

  Transaction rollback() throws DatabaseException;

  Transaction startTransaction(boolean isNested) throws JTAException;

  Transaction startNewTransaction(boolean isNested) throws JTAException;

  /**
   * Set a flag indicating need to get a critical connection for use in all nested transactions
   *
   * @param aFlag A boolean flag
   */
  public void setRequiresCriticalConnection(boolean aFlag);

  /**
   * @return Flag indicating that the transactions connections should be critical
   */
  public boolean isObtainingCriticalConnections();

  /**
   * Each of these lifecycle calls returns a Transaction, so call chains keep working from the
   * returned object.
   */
  Transaction returnPrimaryConnections();

  Transaction getPrimaryConnections(Set<String> aDbNames, boolean aMapIfNecessary) throws DatabaseException;

  public abstract Transaction getPrimaryConnectionsInAuto(Set<String> aDbNames) throws DatabaseException;

  abstract public DataStoreConnection getPrimaryConnection(String dbName) throws DatabaseException;

  Transaction returnPrimaryConnectionsFromAuto();

  long getCommitNestCount();

  abstract public DataStoreConnection getDataStoreConnection(String dbName) throws DatabaseException;
  public void performUpdate(String aDBName,
                            String aClassId64, List aSqlForTypes,
                            StringMap aTokenTable,
                            byte[] aStream,
                            ClassDefinition aClassDef,
                            ClassSQL aClassSQL,
                            DataStoreTableInformation tableInfo, DataStoreConnection aConnection,
                            EngineDatabase aEngDB, boolean isNew)
    throws DatabaseException, InvalidStreamError;
  /**
   * Besides database errors, this can fail with table mapping, bad instance data or
   * multiple-instances-with-key exceptions, which every caller must handle or declare.
   */
  public ClipboardPageAPI performQuery(String aDBName,
                                       EngineClassDefinition.I aClassDef,
                                       String[] aColumns,
                                       ClassSQL aClassSQL,
                                       String aWhereClause,
                                       StringMap aTokenTable,
                                       String aOrdering, ClipboardPageAPI aPage,
                                       DataStoreTableKey dataStoreTable)
    throws DatabaseException, BadTableMappingException, BadInstanceDataException, MultipleInstancesWithKeyException;
  /**
   * Takes the database name alongside the connection, so an implementation can return the
   * connection to that database's holdings.
   */
  public void returnDataStoreConnection(DataStoreConnection aConnection, String dbName);

  /**
   * Gives the enclosing transaction, so nested scopes form a chain that can be walked upward.
   */
  Transaction getParent();
}
