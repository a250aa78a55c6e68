package com.lanritec.belvarex.data.internal.access;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.store.DataStoreInformation;
import com.lanritec.belvarex.data.internal.store.DataStoreTable;
import com.lanritec.belvarex.data.internal.store.DataStoreTableInformation;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.exec.external.PRExecProvider;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.DatabaseStateToken;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.Types;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * <p>
 * Storage interface for a database table.
 * </p>
 */
public final class DatabaseTableImpl extends DataStoreTable implements EngineDatabaseTable
{
  private static final String VERSION = ModuleVersion.register("$Id: DatabaseTableImpl.java 157150 2015-10-06 14:58:43Z JohnDoe $");
  private static final LogHelper oLog = new LogHelper(DatabaseTableImpl.class);
  private final String mReportDBName;
  private final String mTableName;         // Actual name (in current case, not folded) of the table in the database.
  private final String mCatalogName;

  private final String mConfigSchemaName;
  private final DatabaseStateToken mBelvaRexStateToken; // A link to the PERA RULES database state
  private final String mTableType;
  private final Supplier<PRExecProvider> execProviderSupplier;

  /**
   * Constructor.
   * @param aDBDefPage database definition page stored on the clipboard.
   * @param aBelvaRexToken PERA RULES database state (information about pr database catalog, schema)
   */
  public DatabaseTableImpl(ClipboardPage aDBDefPage, DatabaseStateToken aBelvaRexToken)
  {
    super(aDBDefPage.getString("pyDatabaseName"));
    mReportDBName = aDBDefPage.getString("pyReportDatabaseName");
    ClipboardProperty catalogProperty = aDBDefPage.getIfPresent("pyCatalogName");
    ClipboardProperty schemaProperty = aDBDefPage.getIfPresent("pySchemaName");
    mTableName = aDBDefPage.getString("pyTableName");

    // An absent or empty catalog is stored as null, so getFullyQualifiedTableName() adds no
    // catalog prefix. The value is not trimmed, unlike the schema below.
    if (catalogProperty == null)
    {
      mCatalogName = null;
    }
    else
    {
      final String val = catalogProperty.getStringValue();
      mCatalogName = (val.length() == 0 ? null : val);
    }

    String propSchemaName = null;
    if (schemaProperty != null)
    {
      // The schema is trimmed first, so a blank value such as "   " counts as not configured and
      // is stored as null.
      final String val = schemaProperty.getStringValue().trim();
      propSchemaName = (val.length() == 0 ? null : val);
    }

    if (propSchemaName != null)
    {
      mConfigSchemaName = propSchemaName;
    }
    else
    {
      // The ConfigSchemaName will be fully resolved later, in the getSchemaName() method.
      mConfigSchemaName = null;
    }

    mBelvaRexStateToken = aBelvaRexToken;
    // An empty table type means isTable() and isView() always look up the table metadata instead
    // of answering from this field.
    mTableType = "";
    // Settings for the reporting-database switch come from the engine's exec provider.
    execProviderSupplier = PREngineProvider::getExec;
  }

  /**
   * Constructor.
   * @param aDBName the non-folded name (section label) of the database according to database.xml
   * @param aCatalogName the exact (case-specific) name of the database catalog
   * @param aSchemaName the exact (case-specific) name of the schema in the database
   * @param aTableName the exact (case-specific) name of the table or view in the database
   * @param aBelvaRexToken PERA RULES database state (information about pr database catalog, schema)
   */
  public DatabaseTableImpl( String aDBName, String aReportDBName,
                           String aCatalogName, String aSchemaName,
                           String aTableName, DatabaseStateToken aBelvaRexToken )
  {
    // The empty table type passed here leaves isTable() and isView() to resolve the type from
    // table metadata.
    this(
      aDBName,
      aReportDBName,
      aCatalogName,
      aSchemaName,
      aTableName,
      aBelvaRexToken,
      "");
  }

  /**
   * Constructor.
   * @param aDBName the non-folded name (section label) of the database according to database.xml
   * @param aReportDBName the non-folded name (section label) of the report database according to database.xml
   * @param aCatalogName the exact (case-specific) name of the database catalog to set the connection to; may be null
   * @param aSchemaName the exact (case-specific) name of the schema in the database; may be null
   * @param aTableName the exact (case-specific) name of the table or view in the database
   * @param aBelvaRexToken PERA RULES database state (information about pr database catalog, schema)
   * @param aTableType can be "TABLE" or "VIEW" if it is not an empty string
   */
  DatabaseTableImpl( String aDBName,
                            String aReportDBName,
                           String aCatalogName, String aSchemaName,
                           String aTableName, DatabaseStateToken aBelvaRexToken,
                           String aTableType )
  {
    this( aDBName, aReportDBName, aCatalogName, aSchemaName, aTableName, aBelvaRexToken, aTableType, PREngineProvider::getExec );
  }

  /**
   * Set execProviderSupplier to get settings from
   */
  @VisibleForTesting
  DatabaseTableImpl( String aDBName,
                            String aReportDBName,
                           String aCatalogName,
                           String aSchemaName,
                           String aTableName,
                           DatabaseStateToken aBelvaRexToken,
                           String aTableType,
                           Supplier<PRExecProvider> aExecSettingsSupplier )
  {
    super(aDBName);
    mReportDBName = aReportDBName;
    // The catalog is stored exactly as given, with no trimming and no empty-to-null change. An
    // empty string would therefore still add a "." prefix.
    mCatalogName = aCatalogName;
    // Same blank-to-null rule as the clipboard constructor, so both paths agree on "no configured
    // schema".
    mConfigSchemaName = normalizeName(aSchemaName);
    mTableName = aTableName;
    mBelvaRexStateToken = aBelvaRexToken;
    mTableType = aTableType;
    execProviderSupplier = aExecSettingsSupplier;
  }

  /**
   * Trims name and converts an empty string to a null.
   * @param aName a name to normalize
   * @return normalized name
   */
  private final String normalizeName(String aName)
  {
    // Example: " dbo " becomes "dbo", and "  " or "" becomes null. A null input is returned
    // unchanged.
    if (aName == null) return aName;
    aName = aName.trim();
    if (aName.length() == 0) aName = null;
    return aName;
  }

  /*
   * Returns a stored information about PERA RULES database in which the RULES data resides.
   *
   * @return a stored information about PERA RULES database
   */
  public DatabaseStateToken getBelvaRexToken ()
  {
    return mBelvaRexStateToken;
  }

  /* Two tables are same if both database sections names are same, both tables names are the same,
   * ignoring case, both catalog names are same and both have the same fully qualified table name,
   * ignoring case.
   * @see com.lanritec.belvarex.data.internal.store.DataStoreTable#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object aStorage )
  {
    if (!(aStorage instanceof DatabaseTableImpl))
    {
      return false;
    }
    DatabaseTableImpl storage = (DatabaseTableImpl)aStorage;

    // The catalog is compared case-sensitively, while the table name and the fully qualified name
    // ignore case. Building the fully qualified name can consult the database info map and throw
    // PRRuntimeException.
    if ( mDBName.equals(storage.mDBName) &&
          mTableName.equalsIgnoreCase(storage.mTableName) &&
          ( ( mCatalogName == null && storage.mCatalogName == null ) ||
            ( mCatalogName != null && mCatalogName.equals(storage.mCatalogName) ) ) &&
          getFullyQualifiedTableName().equalsIgnoreCase(
              storage.getFullyQualifiedTableName() )
       )
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    // The table name is upper-cased so tables whose names differ only in case hash alike, matching
    // the case-insensitive comparison in equals().
    return StringUtils.concat( 0, mDBName, mTableName.toUpperCase(), mCatalogName, mConfigSchemaName ).hashCode();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDBName(final boolean aIsReportDb)
  {
    // The main database name is returned whenever the caller did not ask for reporting, reporting
    // is disabled globally, or no report database is set.
    return shouldUseReportingDb(aIsReportDb)
           ? mReportDBName
           : mDBName;
  }

  @Override
  public Optional<String> getReportingDBName()
  {
    // Empty when the report database name is null or "".
    return isReportDbConfigured() ? Optional.of(mReportDBName) : Optional.empty();
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.data.internal.store.DatabaseTable#getTableName()
   */
  @Override
  public String getTableName()
  {
    return mTableName;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.data.internal.store.DatabaseTable#getCatalogName()
   */
  @Override
  public String getCatalogName()
  {
    return mCatalogName;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.data.internal.store.DatabaseTable#getSchemaName()
   */
  @Override
  public String getSchemaName()
  {
    return getSchemaName(true);
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.data.internal.access.EngineDatabaseTable#getSchemaName(boolean)
   */
  @Override
  @Deprecated
  public String getSchemaName( boolean aOnlyCheckTableConfig )
  {
    // A configured schema always wins. The database default is consulted only when the caller
    // allows it.
    if ( mConfigSchemaName != null )
    {
      return mConfigSchemaName;
    }

    if ( !aOnlyCheckTableConfig )
    {
      try
      {
        // Only the main database section is looked up, never the reporting one.
        DataStoreInformation dbInfo = DatabaseInformationMapImpl.getDBInfoMap().getDataStoreInfo(mDBName, null, null);

        // A data store that is not a relational database has no default schema, so null is
        // returned.
        if ( !(dbInfo instanceof DatabaseInformationImpl) )
        {
          return null;
        }

        return ((DatabaseInformationImpl)dbInfo).getDefaultSchema();
      }
      catch ( DatabaseException e )
      {
        // This variant wraps the failure unchecked, whereas getSchemaNameForTable() rethrows it as
        // a DatabaseException.
        throw new PRRuntimeException("Unable to identify default schema for the connection to " + mDBName, e);
      }
    }

    return null;
  }

  /*
   * {@inheritDoc)
   */
  @Override
  public String getSchemaNameForTable() throws DatabaseException
  {
    return getSchemaNameForTable(true);
  }

  /*
   * {@inheritDoc)
   */
  @Override
  public String getSchemaNameForTable( boolean aOnlyCheckTableConfig ) throws DatabaseException
  {
    // Same resolution order as getSchemaName(boolean), but failures surface as a checked
    // exception.
    if ( mConfigSchemaName != null )
    {
      return mConfigSchemaName;
    }

    if ( !aOnlyCheckTableConfig )
    {
      DataStoreInformation dbInfo = null;
      try
      {
        dbInfo = DatabaseInformationMapImpl.getDBInfoMap().getDataStoreInfo(mDBName, null, null);

        if ( !(dbInfo instanceof DatabaseInformationImpl) )
        {
          return null;
        }

        return ((DatabaseInformationImpl)dbInfo).getDefaultSchema();
      }
      catch ( DatabaseException e )
      {
        throw new DatabaseException(e, "Unable to find the schema name for the connection to " + mDBName);
      }
    }

    return null;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.data.internal.store.DatabaseTable#getFullyQualifiedTableName()
   */
  @Override
  public String getFullyQualifiedTableName()
  {
    // The default schema is allowed here. Example: catalog "CAT", schema "data" and table
    // "pc_work" give "CAT.data.pc_work". With no catalog and no schema the result is just
    // "pc_work".
    String schema = getSchemaName(false);
    String catalogPrefix = (mCatalogName == null ? "" : mCatalogName + ".");
    String schemaPrefix = (schema == null ? "" : schema + ".");
    // The pooled builder is handed back by exchangeForString(), so it must not be used after that
    // call.
    StringBuilder name = StringBuilderFactory.acquire(256);
    name
      .append(catalogPrefix)
      .append(schemaPrefix)
      .append(mTableName);

    return StringBuilderFactory.exchangeForString(name);
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.data.internal.store.DatabaseTable#getTableType()
   */
  @Override
  public String getTableType()
  {
    return mTableType;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.data.internal.store.DatabaseTable#isTable()
   */
  @Override
  public boolean isTable() throws ConfigurationException, DatabaseException
  {
    // The type given at construction answers without a lookup. Any other value, including "",
    // falls through to the table metadata for the current thread's database.
    if (mTableType.equals("TABLE"))
    {
      return true;
    }

    DatabaseTableKey thisTableKey = new DatabaseTableKey(this);
    TableInformation ti = TableInformationMapImpl.getDBTableMap().get(thisTableKey, (EngineDatabase) ThreadContainer.get().getDatabase());
    return ti.isTable();
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.data.internal.store.DatabaseTable#isView()
   */
  @Override
  public boolean isView() throws ConfigurationException, DatabaseException
  {
    // Same fast path as isTable(), but for "VIEW".
    if (mTableType.equals("VIEW"))
    {
      return true;
    }

    DatabaseTableKey thisTableKey = new DatabaseTableKey(this);
    TableInformation ti = TableInformationMapImpl.getDBTableMap().get(thisTableKey, (EngineDatabase) ThreadContainer.get().getDatabase());
    return ti.isView();
  }

  /*
   * Returns the string name for a java type.
   *
   * @param aType An integer representing the Java type
   */
  public static String getJavaTypeName( int aType )
  {
    // Maps java.sql.Types codes to display names. Codes not listed, such as BOOLEAN or NCHAR,
    // return null.
    switch ( aType )
    {
      case Types.BIT :
      {
        return "Bit";
      }
      case Types.TINYINT :
      {
        return "Tiny Integer";
      }
      case Types.SMALLINT :
      {
        return "Small Integer";
      }
      case Types.INTEGER :
      {
        return "Integer";
      }
      case Types.BIGINT :
      {
        return "Big Int";
      }
      case Types.FLOAT :
      {
        return "Float";
      }
      case Types.REAL :
      {
        return "Real";
      }
      case Types.DOUBLE :
      {
        return "Double";
      }
      case Types.NUMERIC :
      {
        return "Numeric";
      }
      case Types.DECIMAL :
      {
        return "Decimal";
      }
      case Types.CHAR :
      {
        return "Char";
      }
      case Types.VARCHAR :
      {
        return "Variable Char";
      }
      case Types.LONGVARCHAR :
      {
        return "Long Variable Char";
      }
      case Types.DATE :
      {
        return "Date";
      }
      case Types.TIME :
      {
        return "Time";
      }
      case Types.TIMESTAMP :
      {
        return "Timestamp";
      }
      case Types.BINARY :
      {
        return "Binary";
      }
      case Types.VARBINARY :
      {
        return "Variable Binary";
      }
      case Types.LONGVARBINARY :
      {
        return "Long Variable Binary";
      }
      case Types.NULL :
      {
        return "Null";
      }
      case Types.OTHER :
      {
        return "Other";
      }
      case Types.JAVA_OBJECT :
      {
        return "Java Object";
      }
      case Types.DISTINCT :
      {
        return "Distinct";
      }
      case Types.STRUCT :
      {
        return "Struct";
      }
      case Types.ARRAY :
      {
        return "Array";
      }
      case Types.BLOB :
      {
        return "Blob";
      }
      case Types.CLOB :
      {
        return "Clob";
      }
      case Types.REF :
      {
        return "Reference";
      }
      default :
      {
        return null;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    // This can resolve the default schema and so may throw PRRuntimeException when the database
    // info cannot be read.
    return getFullyQualifiedTableName();
  }

  /**
   * Returns 'true' if the table has a stream definition associated with it.
   *
   * @return 'true' if this table has a stream associated with it.
   * @throws ConfigurationException
   * @throws DatabaseException
   */
  @Override
  public boolean hasStream() throws ConfigurationException, DatabaseException
  {
    // The stream flag always comes from the table metadata of the current thread's database.
    DatabaseTableKey thisKey = new DatabaseTableKey(this);
    TableInformation tableInfo = TableInformationMapImpl.getDBTableMap().get(thisKey, (EngineDatabase) ThreadContainer.get().getDatabase());
    return tableInfo.hasStream();
  }

  /**
   * Returns true if this table's data is actually stored in the base table of the provider,
   * false otherwise.
   * @param aDb
   * @return true if this table's data is stored in the base table
   */

  @Override
  public boolean isBaseTable( EngineDatabase aDb ) throws DatabaseException
  {
    DatabaseTableKey tableKey = new DatabaseTableKey(this);
    boolean connectionAlive = true;
    // The key of the returned info names the table that actually holds the data, which may differ
    // from this table's own name.
    DataStoreTableInformation tableInfo =  TableInformationMapImpl.getDBTableMap().getDataStoreTableInfo(tableKey, aDb, null);
    String tableClassIsStoredIn = tableInfo.getKey().getTableName();

    JdbcConnectionManager connectionManager = (JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(connectionAlive, true, null);
    String baseTableName = connectionManager.getBaseTableName();

    // The comparison is exact and case-sensitive against the provider's base table name.
    if (tableClassIsStoredIn.equals(baseTableName))
    {
      return true;
    }
    return false;
  }

  private boolean shouldUseReportingDb(final boolean useReportingDb)
  {
    // All three conditions must hold. Short-circuiting means the settings are read only when
    // reporting is requested.
    return useReportingDb
      && isGlobalUseReportingDbEnabled()
      && isReportDbConfigured();
  }

  private boolean isGlobalUseReportingDbEnabled()
  {
    // The setting defaults to true, so a configured report database is used unless the setting
    // turns it off.
    return getSettings().getAsBoolean("database/useReportingDatabase", true);
  }

  private Settings getSettings() {
    return execProviderSupplier.get().getSettings();
  }

  private boolean isReportDbConfigured() {
    // Null or "" means not configured. A whitespace-only name counts as configured.
    return org.apache.commons.lang3.StringUtils.isNotEmpty(mReportDBName);
  }

}
