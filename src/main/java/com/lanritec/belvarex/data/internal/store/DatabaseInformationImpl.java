/*
 * Holds the product, driver and identifier-case facts for one named data store, gathered once from
 * JDBC metadata. Most of these facts go to the superclass; the name, identifier case, JDBC version
 * and configuration are kept here. The DBType enum gives each product family an integer id.
 * parseDBTypeStringForInt turns a product name into that id, and getDBTypeEnumFromIntVal turns the
 * id back into the enum. The constructor works out two flags once: batch support, which also needs
 * SQLSelector's approval of this instance, and whether an Oracle driver version matches a listed
 * version. getDefaultSchema is worked out again on each call, so it picks up changes in settings.
 */
package com.lanritec.belvarex.data.internal.store;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.external.access.IDatabaseInformation;
import com.lanritec.belvarex.data.internal.access.SQLSelector;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;

import java.util.Iterator;
import java.util.Set;

/**
 * This class extends DatabaseInformation to provide some basic information
 * about the database we are running against.
 */
public class DatabaseInformationImpl extends DatabaseInformation implements DataStoreInformation
{
  private static final String VERSION = ModuleVersion.register("$Id: DatabaseInformationImpl.java 190652 2016-05-03 18:31:35Z devuser1 $");

  /**
   * The integer id is what the superclass stores as the database type. COUCHBASE (8) and CASSANDRA
   * (9) share the enum with the relational families.
   */
  public static enum DBType implements DataStoreTableInformation.DatabaseType {
    MSSQL(1), DB2UDB(2), DB2ZOS(3), ORACLE(4), APACHE(5), POSTGRES(6), TERADATA(7), GENERIC(0), COUCHBASE(8), CASSANDRA(9);

    private int id;

    DBType(int i) {
      id = i;
    }

    public int getIntegerId() {
      return id;
    }
  }

  /**
   * Version substrings of Oracle drivers that mark an instance as using a bad driver; see
   * isUsingBadDriverVersion.
   */
  private static final Set<String> badOracleDriversSet = ImmutableSet.of("11.1.0.6.0","11.1.0.7.0");

  private int mMajorDriverJDBCVersion;
  private final String mName;
  private final IDatabaseInformation.IdentifierCase mIdentifierCase;
  private final boolean mSupportsBatchUpdates;
  private DBType mDBProductFamilyAsEnum;
  private final DataStoreConfiguration mDBConfig;
  private final boolean mUsingBadDriver;

  public DatabaseInformationImpl(
    String aName,
    IDatabaseInformation.IdentifierCase aIdentifierCase,
    boolean aBatchUpdates,
    String aDBProductName,
    String aProductVersion,
    int aProductMajorVersion,
    int aProductMinorVersion,
    String aDriverName,
    String aDriverVersion,
    DBType aCurrentDBType,
    int aDriverMajorVersion,
    int aDriverMinorVersion,
    int aDriverJDBCMajorVersion,
    String aDelimiter,
    DataStoreConfiguration aDBConfig)
  {
    super(aDBProductName,
      aProductVersion,
      aProductMajorVersion,
      aProductMinorVersion,
      aDriverName,
      aDriverVersion,
      aCurrentDBType.id,
      aDelimiter,
      aDriverMajorVersion,
      aDriverMinorVersion);
    mName = aName;
    mIdentifierCase = aIdentifierCase;
    mDBProductFamilyAsEnum = aCurrentDBType;
    // Runs after super(...) and after the type is set on the line above, so SQLSelector can read
    // product data and the type from this instance. mMajorDriverJDBCVersion and mDBConfig are
    // still unset when it is called.
    mSupportsBatchUpdates = aBatchUpdates && SQLSelector.isBatchEnabled(this);
    mDBProductFamilyAsEnum = aCurrentDBType;
    mMajorDriverJDBCVersion = aDriverJDBCMajorVersion;
    mDBConfig = aDBConfig;
    // Must come after the type is assigned, because the check only applies when the type is
    // ORACLE.
    mUsingBadDriver = isUsingBadDriverVersion();
  }

  @Override
  public boolean supportsBatchUpdates()
  {
    return mSupportsBatchUpdates;
  }

  /** Returns the database type as the enumeration DBType that it falls under. */
  public DBType getDatabaseTypeAsEnum()
  {
    return mDBProductFamilyAsEnum;
  }

  /**
   * Returns the default schema from the settings if one is configured, otherwise
   * the default schema of the connection, formatted with the database's identifier case.
   */
  @Override
  public String getDefaultSchema() {
    String settingSchemaName;
    try {
      // A DatabaseException from the broker lookup is rethrown unchecked, so callers of this
      // getter need not handle it.
      ConnectionBroker broker = (ConnectionBroker) PREngineProvider.getData().getConnectionBroker();
      DatabaseConfiguration dsConfig = (DatabaseConfiguration) broker.getDataStoreConfiguration(mName);
      settingSchemaName = dsConfig.getDefaultSchemaFromSettings();
    } catch (DatabaseException e) {
      throw new IllegalStateException("Encountered error when getting broker", e);
    }
    String schemaName;
    // A schema from settings always wins over the one read from the connection. When neither is
    // set, the value passed on is null.
    if (settingSchemaName != null) {
      schemaName = settingSchemaName;
    } else {
      schemaName = mDefaultSchemaForConnection;
    }
    return formatDBIdentifierWithCorrectCase(schemaName, this.getIdentifierCase());
  }
  
  /**
   * Returns the same value as {@link #getDefaultSchema()}.
   */
  @Override
  @Deprecated
  public String getDefaultSchemaForConnection() {
    return getDefaultSchema();
  }

  /**
   *  Return a string with the identifier name formatted for the given identifier case.
   */
  public static String formatDBIdentifierWithCorrectCase (String aIdentifierName, IDatabaseInformation.IdentifierCase aCase)
  {
    return IDatabaseInformation.formatDBIdentifierWithCorrectCase(aIdentifierName, aCase);
  }
  
  /**
   * @return Returns the mMajorDriverJDBCVersion.
   */
  public int getMajorDriverJDBCVersion() {
    return mMajorDriverJDBCVersion;
  }

  static int parseDBTypeStringForInt(String aDBName) {
    // The checks are exact and case-sensitive, and they run top to bottom. Any name that matches
    // none of them, "Couchbase" included, gives GENERIC (0).
    if(aDBName.compareTo("MS SQL Server") == 0 ||
       aDBName.compareTo("Microsoft SQL Server") == 0)
      return DBType.MSSQL.id;

    // The slash tells the two DB2 families apart: "DB2/NT" gives DB2UDB (2), while a bare "DB2"
    // gives DB2ZOS (3).
    if(aDBName.startsWith("DB2")) {
      if(aDBName.contains("/")) {
        return DBType.DB2UDB.id;
      }
      return DBType.DB2ZOS.id;
    }

    if(aDBName.compareTo("Oracle") == 0)
      return DBType.ORACLE.id;

    if(aDBName.compareTo("Apache Derby") == 0)
      return DBType.APACHE.id;

    if(aDBName.compareTo("PostgreSQL") == 0 ||
       aDBName.compareTo("EnterpriseDB") == 0)
      return DBType.POSTGRES.id;

    if(aDBName.compareTo("Teradata") == 0)
      return DBType.TERADATA.id;
    
    if(aDBName.compareTo("Cassandra") == 0)
      return DBType.CASSANDRA.id;

    return DBType.GENERIC.id;
  }
  
  static DBType getDBTypeEnumFromIntVal(int aDBTypeVal) {
    // Id 8, id 0 and any unknown value all fall through to GENERIC. So parsing a name and then
    // converting it here gives the same family as the name.
    switch(aDBTypeVal) {
      case 1 : return DBType.MSSQL;
      case 2 : return DBType.DB2UDB;
      case 3 : return DBType.DB2ZOS;
      case 4 : return DBType.ORACLE;
      case 5 : return DBType.APACHE;
      case 6 : return DBType.POSTGRES;
      case 7 : return DBType.TERADATA;
      case 9 : return DBType.CASSANDRA;
    }
    
    return DBType.GENERIC;
  }
  
  @Override
  public IDatabaseInformation.IdentifierCase getIdentifierCase() {
    return mIdentifierCase;
  }

  public static Set getBadDriverSetOracle(){
    return badOracleDriversSet;
    
  }
  
  public DatabaseConfiguration getDBConfig() {
    return (DatabaseConfiguration) mDBConfig;
  }

  /**
   * Gets the DataStoreConfiguration
   * @return the storeConfig
   */
  @Override
  public DataStoreConfiguration getDataStoreConfig() {
    return mDBConfig;
  }
  
  /**
   * A version is bad when it contains any listed entry as a substring. For example,
   * "11.1.0.7.0-Production" matches "11.1.0.7.0". The result is always false for types other than
   * ORACLE.
   */
  private boolean isUsingBadDriverVersion(){
    boolean badDriver = false;
    if(mDBProductFamilyAsEnum == DBType.ORACLE){
     //check for bad Oracle driver version
      String driverVersion = this.getDriverVersion();
      //get bad Oracle driver set
      Set<String> badOracleDrivers = getBadDriverSetOracle();
      
      Iterator<String> it = badOracleDrivers.iterator();
      
      //check bad driver version
      while(it.hasNext()){
        String badVersion = it.next();
        if(driverVersion.contains(badVersion)){
          badDriver = true;
        }
      }
    }
    return badDriver;
  }
  
  /**
   * Worked out once in the constructor; a driver change is only seen through a new instance.
   */
  public boolean usingBadDriver(){
    return mUsingBadDriver;
  }

  @Override
  public boolean supportsExplicitSchema(){
    return true;
  }
  
  @Override
  public boolean supportsExportingRecords(){
    return true;
  }
}
