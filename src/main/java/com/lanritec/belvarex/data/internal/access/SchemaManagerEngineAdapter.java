/*
 * Adapts the engine to the schema manager interface for one named database. The constructor loads
 * that database's data store configuration through the connection broker and caches its
 * database-name property map. The log methods forward to this class's logger at the matching
 * level, and getDbNameConfigMap hands out a read-only view of the cached map. A failed
 * configuration lookup surfaces from the constructor as an unchecked RuntimeException, so an
 * instance exists only once the lookup has succeeded.
 */
package com.lanritec.belvarex.data.internal.access;

import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.data.ddl.SchemaManagerAdapter;
import com.lanritec.belvarex.data.internal.store.DataStoreConfiguration;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Map;

public class SchemaManagerEngineAdapter implements SchemaManagerAdapter
{
  private static final String  VERSION = ModuleVersion.register("$Id: SchemaManagerEngineAdapter.java 188315 2016-04-19 11:19:13Z AlexRiver $");

  static final LogHelper       oLog    = new LogHelper(SchemaManagerEngineAdapter.class);

  private final String         mDbName;

  private DataStoreConfiguration dbConfig;
  
  protected Map<String, String> mDbNamePropertiesMap;
  protected static String mZosPropertyPrefix = "db2zos";
  

  
  /**
   * Configuration is resolved eagerly here; both checked lookup exceptions become a
   * RuntimeException naming the database, so callers need no checked handling.
   */
  public SchemaManagerEngineAdapter(String aDbName)
  {
    mDbName = aDbName;
    try
    {
      dbConfig = DatabaseImpl.getConnectionBroker().getDataStoreConfiguration(mDbName);
      setDbNamePropertiesMap();
    }
    catch (BadDatabaseDefinitionException e)
    {
      // The caught exception is not chained as the cause; only its message text survives.
      throw new RuntimeException("Unable to retrieve a DatabaseConfiguration for database "+mDbName + ":" + e.getMessage());
    }
    catch (DatabaseException e)
    {
      throw new RuntimeException("Unable to retrieve a DatabaseConfiguration for database "+mDbName + ":" + e.getMessage());
    }
  }

  /**
   * @see com.lanritec.belvarex.data.ddl.SchemaManagerAdapter#logDebug(java.lang.String, java.lang.Throwable)
   */
  @Override
  public void logDebug(String msg, Throwable ex)
  {
    oLog.debug(msg, ex);

  }

  /**
   * @see com.lanritec.belvarex.data.ddl.SchemaManagerAdapter#logError(java.lang.String, java.lang.Throwable)
   */
  @Override
  public void logError(String msg, Throwable ex)
  {
    oLog.error(msg, ex);

  }

  /**
   * @see com.lanritec.belvarex.data.ddl.SchemaManagerAdapter#logInfo(java.lang.String, java.lang.Throwable)
   */
  @Override
  public void logInfo(String msg, Throwable ex)
  {
    oLog.info(msg, ex);

  }

  /**
   * @see com.lanritec.belvarex.data.ddl.SchemaManagerAdapter#logWarning(java.lang.String, java.lang.Throwable)
   */
  @Override
  public void logWarning(String msg, Throwable ex)
  {
    oLog.warn(msg, ex);
  }
  
  

  /**
   * 
   *  Read the database name config properties of the data store into a map.
   * 
   * @throws BadDatabaseDefinitionException
   * @throws DatabaseException
   * 
   */
  private void setDbNamePropertiesMap() throws BadDatabaseDefinitionException, DatabaseException
  {
    // Asks the broker for the configuration again rather than reading dbConfig; the map is filled
    // once at construction.
    mDbNamePropertiesMap = DatabaseImpl.getConnectionBroker().getDataStoreConfiguration(mDbName).getDbNameConfigMap();
  }
  
  @Override
  public Map<String, String> getDbNameConfigMap()
  {
    // Callers receive a read-only view, so any change must go through the protected field rather
    // than the returned map.
    return Collections.unmodifiableMap(mDbNamePropertiesMap);
  }
}
