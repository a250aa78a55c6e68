package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.Properties;

/**
 * A configuration object is a very simple object where access to the
 * configuration settings is public rather than private. The instances of these
 * objects will be compared to see if a given resource is using the "current"
 * database configuration or an older one, implying that the information needs
 * to be updated. This method assumes a lower-level rules database bundle which
 * understands the low-level information it contains.<br>
 * <strong>Lifetime</strong> Several instances of this object may exist
 * simultaneously. During this time there will be one primary configuration
 * object, and several secondary ones. Database resources are always using one
 * of the secondary objects.
 * <p>
 * <strong>Synchronization</strong> the primary database configuration is never
 * modified. During a change of the configuration settings a new secondary
 * DatabaseConfiguration is created and modified.
 * <p>
 * This object is not guaranteed to be thread-safe (synchronized).
 * @deprecated  DB connections are now established based on ClipboardPages, not
 *              on old style DatabaseConfiguration objects.
 */
@Deprecated
public interface DatabaseConfiguration
{
  /**
   * Registered with ModuleVersion when the interface is initialized; it stays available even
   * though the interface is deprecated.
   */
  public static final String VERSION = ModuleVersion.register("$Id: DatabaseConfiguration.java 190652 2016-05-03 18:31:35Z DevB $"); //$NON-NLS-1$

  /**
   * How connections are established: through a data source looked up by JNDI name, or through a
   * JDBC URL.
   */
  public enum ConnectionMechanism { oDataSource, oURL }

  /**
   * Return the human-readable name of this DatabaseConfiguration.
   * @return
   */
  public String getName();

  /**
   * Return the mechanism used to establish a connection. Will return one of
   * four values:
   * <ul>
   * <li> nativeConnMech </li>
   * <li> jndiConnMech </li>
   * <li> dcrsMech </li>
   * <li> offlineMech</li>
   * </ul>
   * @return
   */
  public ConnectionMechanism getConnectionMechanism();

  /**
   * If the JNDI connection mechanism is used then this is the name of the JNDI
   * mapping being used to establish connections.
   * @return
   */
  public String getJNDIName();

  /**
   * Returns the JNDIName for the Admin DataSource if the JNDI connection mechanism is used
   * @return
   */
  public String getAdminJNDIName();

  /**
   * Returns the JNDIName for the Read-Only DataSource if the JNDI connection
   * mechanism is used.
   * @return
   */
  public String getReadOnlyJNDIName();

  /**
   * If the JDBC driver is used then this is the URL used to open the
   * connection. This value can be null if the driver-in-compatible mode is used
   * where the driver establishes the physical connection. If this is the case,
   * this value will be null.
   * @return
   */
  public String getURL();

  /**
   * If a driver is being used, then this is the user name used to connect to
   * the database.
   * @return
   */
  public String getUserName();

  /**
   * If a driver is being used, then this is the password used to connect to the
   * database.
   * @return
   */
  public String getPassword();

  /**
   * Returns the Admin User name for the DB
   * @return
   */
  public String getAdminUserName();

  /**
   * Returns the Admin Password for the DB
   * @return
   */
  public String getAdminPassword();

  /**
   * Returns the Read-Only user name for the DB
   * @return
   */
  public String getReadOnlyUserName();

  /**
   * Returns the Read-Only user password for the DB
   * @return
   */
  public String getReadOnlyPassword();

  /**
   * Minimum number of connections to maintain in the pool. When Rules starts
   * up, this number of connections should be re-instantiated.
   * @return
   */
  public int getMinimumConnectionCount();

  /**
   * Maximum number of connections that Rules may use.
   * @return
   */
  public int getMaximumConnectionCount();

  /**
   * Number of pooled connections to be reserved for startup purposes.
   */
  public int getReservedConnectionCount();

  /**
   * Returns additional JDBC connection properties if any.
   * @return the properties or null if none are provided
   */
  public Properties getJDBCProperties();

  /**
   * Object comparison. Return true if the configuration is equivalent to
   * another configuration.
   * @param  other
   * @return
   */
  @Override
  public boolean equals(Object other);

  /**
   * Provide an output form of this database configuration.
   * @return
   */
  @Override
  public String toString();

  /**
   * Get the flag from the DSS that is used to determine whether to generate Postgres UDFs.
   * @return
   */
  public boolean getUDFConfig();

  /**
   * Get the default schema from connection settings, if one is specified.
   * @return the schema name or null if none specified
   */
  public String getDefaultSchemaFromSettings();

  /**
   * Get the batch size
   */
  public int getBatchSize();

  /**
   * Get the Bucket Name
   */
  public String getBucketName();

  /**
   * Get the CB bucket connect timeout
   */
  public String getConnectTimeout();

  /**
   * Get the CB bucket Password
   */
  public String getBucketPassword();

  /**
   * Get the merge Value
   */

  public MergeValue getMerge();

  /**
   * Identifies whether a JDBC driver should skip the database columns that are unmapped (alwaysUseAllColumns=false).
   * 
   * @return true if unmapped columns should be skipped. 
   */
  public boolean skipUnmappedColumns();
 
  /**
   * Identifies whether paging through LOB columns should be implemented using a slower method
   * that uses the result set to work around JDBC driver limitations. Failure to take this 
   * action can result in a failure message indicating column is out of sequence.
   * 
   * @return true if the following result set method call sequence should be used during paging: 
   * getMetadata(), close(), executeQuery().
   */
  @Deprecated
  public boolean useSlowPagingToSupportLobs();

  /**
   * Returns the map of database name configuration values.
   * @return
   */
  public Map<String, String> getDbNameConfigMap();

  /**
   * No contract is given here for a null or empty return, so callers must handle both.
   */
  public String getCustomInfoDataPage();

  /**
   * Gets the max number of retry attempts
   * @return
   */
  public int getMaxRetryAttempts();

  /**
   * Returns the customer specific exceptions to ignore
   * @return String
   */
  public String getExceptionsToIgnore();

  /**
   * Gets the Configuration value of the DB2ZOS Database Name parameter.
   * 
   * @return The Configuration value DB2ZOS Database Name parameter.
   */  
  public String getDb2zosDbName();
  
  /**
   * Gets the Configuration value of the DB2ZOS Lob Buffer Pool parameter.
   * 
   * @return The Configuration value DB2ZOS Lob Buffer Pool parameter.
   */  
  public String getDb2zosLobBufferPool();
  
  /**
   * Gets the Configuration value of the DB2ZOS Lob Storage Group parameter.
   * 
   * @return The Configuration value DB2ZOS Lob Storage Group parameter.
   */  
  public String getDb2zosLobStorageGroup();
  
  /**
   * Gets the Configuration value of the DB2ZOS Lob Lock Size parameter.
   * 
   * @return The Configuration value DB2ZOS Lob Lock Size parameter.
   */  
  public String getDb2zosLobLockSize();
  
  /**
   * Gets the Configuration value of the DB2ZOS Lob Lock Max parameter.
   * 
   * @return The Configuration value DB2ZOS Lob Lock Max parameter.
   */  
  public String getDb2zosLobLockMax();
  
  /**
   * Gets the Configuration value of the DB2ZOS Lob Logging parameter.
   * 
   * @return The Configuration value DB2ZOS Lob Logging parameter.
   */  
  public String getDb2zosLobLogging();
  
  /**
   * Gets the Configuration value of the DB2ZOS Lob Primary Allocation parameter.
   * 
   * @return The Configuration value DB2ZOS Lob Primary Allocation parameter.
   */  
  public String getDb2zosLobPrimaryAllocation();
  
  /**
   * Gets the Configuration value of the DB2ZOS Lob Secondary Allocation parameter.
   * 
   * @return The Configuration value DB2ZOS Lob Secondary Allocation parameter.
   */  
  public String getDb2zosLobSecondaryAllocation();
  
  /**
   * Gets the Configuration value of the DB2ZOS Index Buffer Pool parameter.
   * 
   * @return The Configuration value DB2ZOS Index Buffer Pool parameter.
   */  
  public String getDb2zosIndexBufferPool();
  
  /**
   * Gets the Configuration value of the DB2ZOS Index Primary Allocation parameter.
   * 
   * @return The Configuration value DB2ZOS Index Primary Allocation parameter.
   */  
  public String getDb2zosIndexPrimaryAllocation();
  
  /**
   * Gets the Configuration value of the DB2ZOS Index Secondary Allocation parameter.
   * 
   * @return The Configuration value DB2ZOS Index Secondary Allocation parameter.
   */  
  public String getDb2zosIndexSecondaryAllocation();
  
  /**
   * Gets the Configuration value of the DB2ZOS Index Storage Group parameter.
   * 
   * @return The Configuration value DB2ZOS Index Storage Group parameter.
   */  
  public String getDb2zosIndexStorageGroup();
  
  /**
   * Gets the Configuration value of the DB2ZOS TS Lock Size parameter.
   * 
   * @return The Configuration value DB2ZOS TS Lock Size parameter.
   */  
  public String getDb2zosTSLockSize();
  
  /**
   * Gets the Configuration value of the DB2ZOS TS Lock Max parameter.
   * 
   * @return The Configuration value DB2ZOS TS Lock Max parameter.
   */  
  public String getDb2zosTSLockMax();
  
  /**
   * Gets the Configuration value of the DB2ZOS TS Primary Allocation parameter.
   * 
   * @return The Configuration value DB2ZOS TS Primary Allocation parameter.
   */  
  public String getDb2zosTSPrimaryAllocation();
  
  /**
   * Gets the Configuration value of the DB2ZOS TS Secondary Allocation parameter.
   * 
   * @return The Configuration value DB2ZOS TS Secondary Allocation parameter.
   */  
  public String getDb2zosTSSecondaryAllocation();
  
  /**
   * Gets the Configuration value of the DB2ZOS TS Storage Group parameter.
   * 
   * @return The Configuration value DB2ZOS TS Storage Group parameter.
   */  
  public String getDb2zosTSStorageGroup();
  
  /**
   * Gets the Configuration value of the DB2ZOS TS Buffer Pool parameter.
   * 
   * @return The Configuration value DB2ZOS TS Buffer Pool parameter.
   */  
  public String getDb2zosTSBufferPool();
  
  /**
   * Gets the Configuration value of the DB2ZOS Encoding parameter.
   * 
   * @return The Configuration value DB2ZOS Encoding parameter.
   */  
  public String getDb2zosEncoding();
  
  /**
   * Gets the Configuration value of the DB2ZOS DB Owner parameter.
   * 
   * @return The Configuration value DB2ZOS DB Owner parameter.
   */  
  public String getDb2zosDbOwner();
  
  /**
   * Gets the Configuration value of the DB2ZOS DB User parameter.
   * 
   * @return The Configuration value DB2ZOS DB User parameter.
   */  
  public String getDb2zosDbUser();
  
  /**
   * Gets the Configuration value of the DB2ZOS Java WLM parameter.
   * 
   * @return The Configuration value DB2ZOS Java WLM parameter.
   */  
  public String getDb2zosJavaWLM();
  
  /**
   * True if should always use quoted column names
   * 
   * @return boolean
   */
  public boolean useQuotedColumnNames();

  /**
   * Each constant carries a fixed integer id: True is 1, False is 0 and Default is -1, so a value
   * of -1 means no explicit merge setting was chosen.
   */
  static enum MergeValue
  {
    /**
     * The ids are part of the contract read through getIntegerId; reordering the constants leaves
     * them unchanged, but editing the arguments changes what callers receive.
     */
    True(1), False(0), Default(-1);

    /**
     * Set only in the constructor and never reassigned afterwards.
     */
    private int value;

    public int getIntegerId() {return value;}

    private MergeValue(int id)
    {
      value = id;
    }
  }
}
