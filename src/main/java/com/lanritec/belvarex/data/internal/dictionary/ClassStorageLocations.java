package com.lanritec.belvarex.data.internal.dictionary;

import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.internal.access.DatabaseTableImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreConfiguration;
import com.lanritec.belvarex.data.internal.store.DataStoreTable;
import com.lanritec.belvarex.data.internal.store.DataStoreType;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraConfiguration;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraTable;
import com.lanritec.belvarex.data.internal.store.couchbase.CouchbaseTable;
import com.lanritec.belvarex.priv.database.DatabaseStateToken;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 *
 * ClassStorageLocations holds the storage location for a class.
 *
 * The location is a Couchbase table, a Cassandra table or a database table,
 * depending on the data store configured for the class's database.
 *
 */
class ClassStorageLocations {
  private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: ClassStorageLocations.java 23001 2012-03-15 20:04:33Z AveryQuinlan $");

  protected static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(ClassStorageLocations.class);
  
  private final DataStoreTable mPrimaryLocation;

  /**
   * Constructor to create a class location object based on table mapping page
   * 
   * @param aTableMapPage
   * @param aBelvaRexToken
   */
  ClassStorageLocations(ClipboardPage aTableMapPage, DatabaseStateToken aBelvaRexToken) {
    // look up the data store configuration for the database named on the page
    
    DataStoreConfiguration dataStoreConfig = null;
    // A DatabaseException here is only logged, leaving the configuration null, so the class falls
    // back to a relational table below instead of failing construction.
    try {
      dataStoreConfig = 
          ((com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager)
              com.lanritec.belvarex.data.internal.DataProviderBridge.get()
              .getConnectionManager(true, true,null))
              .getDataStoreConfig(aTableMapPage.getString("pyDatabaseName"));
    } 
    catch (DatabaseException Ex) {
      oLog.error("Unable to get Data Store configuration for database " + aTableMapPage.getString("pyDatabaseName"), Ex);
    }
    // The type check guards the cast to DatabaseConfigurationImpl below; a configuration of
    // another type, or one without the Couchbase store type, does not take this branch.
    if(dataStoreConfig != null && 
        dataStoreConfig instanceof DatabaseConfiguration && 
            dataStoreConfig.getType() 
                == DataStoreType.COUCHBASE_VIA_URL) { 
      mPrimaryLocation = new CouchbaseTable(aTableMapPage, 
          ((com.lanritec.belvarex.data.internal.store.DatabaseConfigurationImpl)dataStoreConfig).
                getBucketName());
    }
    else if(dataStoreConfig != null && 
        dataStoreConfig instanceof CassandraConfiguration && 
            dataStoreConfig.getType() 
                == DataStoreType.CASSANDRA_VIA_URL) {
      mPrimaryLocation = new CassandraTable(aTableMapPage, 
          ((com.lanritec.belvarex.data.internal.store.cassandra.CassandraConfiguration)dataStoreConfig).
                getKeySpace());      
    }
    else {  
      // Reached for a null configuration, for any other store type, or when the configuration
      // class does not match its store type.
      mPrimaryLocation = new DatabaseTableImpl(aTableMapPage, aBelvaRexToken);
    }
  }

  /**
   * Alternate constructor to create a class location given a data store table
   * 
   * @param aPrimaryTable
   */
  ClassStorageLocations(DataStoreTable aPrimaryTable) {
    // The table is stored as given, with no null check, so toString fails later if it is null.
    mPrimaryLocation = aPrimaryTable;
  }
  /**
   * Returns the primary location for a class of instances
   * 
   * @return The primary location for the class
   */
  DataStoreTable getPrimaryStorageLocation() {
    return mPrimaryLocation;
  }

  /**
   * Returns the storage location for an instance given the current thread.
   * At the moment, this function returns the primary location always.
   * 
   * @param aThread The current thread
   * @return        A data store table object 
   */
  DataStoreTable getStorageLocation(PRThread aThread) {
    // The thread is not consulted, so every caller gets the same table as
    // getPrimaryStorageLocation.
    return mPrimaryLocation;
  }

  /**
   * Returns the string form of the primary location.
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() 
  {
    return mPrimaryLocation.toString();
  }
}
