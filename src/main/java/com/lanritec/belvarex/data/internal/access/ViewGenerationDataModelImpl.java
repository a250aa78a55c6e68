/*
 * Supplies the database facts needed to generate views: schema prefixes, database information,
 * table keys, a database's declared dependencies and the users involved in schema changes. It
 * wraps one EngineDatabase and must be built on a thread registered in ThreadContainer. Table
 * lookups go through the shared table map with the current thread, and most other lookups are
 * delegated to SchemaChangeUtils.
 */
package com.lanritec.belvarex.data.internal.access;

import com.google.common.base.Strings;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.schema.ViewGenerationDataModel;
import com.lanritec.belvarex.data.internal.store.DataStoreTableKey;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.pub.database.NonexistentTableException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewGenerationDataModelImpl implements ViewGenerationDataModel {
	
  private final static LogHelper oLog = new LogHelper(ViewGenerationDataModelImpl.class);

  /**
	 * <p>Object fingerprint, based on ID, maintained by the version control system.</p>
	 */
	@SuppressWarnings("unused")
	private final static String VERSION = ModuleVersion.register("$Id: ViewGenerationDataModelImpl.java 157150 2015-10-06 14:58:43Z DevUserC $");
  
  private final EngineDatabase mDB;
  
  /**
   * Throws IllegalStateException when no thread is registered in ThreadContainer; db is stored
   * before that check.
   */
  public ViewGenerationDataModelImpl(EngineDatabase db)
  {
    mDB = db;
    if(ThreadContainer.get() == null) {
      throw new IllegalStateException("This class can only be instanciated from within a PRThread context");
    }
  }
  
  public String generateSchemaPrefix(String databaseName, String schemaName)
  {
    return SchemaChangeUtils.generateSchemaPrefix(databaseName, schemaName, mDB);
  }
  
  public DatabaseInformation getDatabaseInformation(String databaseName) throws DatabaseException
  {
    return mDB.getDBInfo(databaseName);
  }

  /**
   * Returns null when the table is not found or the lookup fails, and both cases are only logged.
   * Double quotes are stripped from the name first, so a quoted "Orders" is looked up as Orders.
   */
  public DataStoreTableKey getDatabaseTableKey(String aDatabaseName, String aTableName) {
    DataStoreTableKey key = null;
    IPRThread thread = null;
    try {
      thread = (IPRThread) ThreadContainer.get();
      key = TableInformationMapImpl.getDBTableMap().getTableWithUnqualifiedName(aDatabaseName, aTableName.replaceAll("\"", ""), DatabaseImpl.getConnectionManager(), thread, true);
    } catch (NonexistentTableException nte) {
      oLog.info("Unable to find " + aTableName + " in " + aDatabaseName);
      oLog.debug(nte);
      // After a missing table, any step status on the thread is cleared; the general
      // DatabaseException case leaves the status as it is.
      if (thread != null){
        if (thread.getStepStatus() !=null) {
          thread.getStepStatus().clear();
        }
      }
    } catch (DatabaseException de) {
      oLog.error("Unable to find " + aTableName + " in " + aDatabaseName, de);
    } finally {
      // The thread read at the start is put back into ThreadContainer whatever the outcome.
      ThreadContainer.put(thread);
    }
    return key;
  }
  
  /**
   * Reads the database's Data-Admin-DB-Name instance and returns the pyName of every page in its
   * pyDependencies list; for example, dbName mydb opens the key "DATA-ADMIN-DB-NAME MYDB". A
   * failed open or a missing instance yields an empty list, and a null or empty dbName throws
   * IllegalArgumentException.
   */
  public List<String> getDependencies(String dbName) {
    if(Strings.isNullOrEmpty(dbName)) {
      throw new IllegalArgumentException("Must provide a dbName when calling getDBNameDependencies");
    }

    List<String> dependencies = new ArrayList<>();
    ClipboardPage page;
    try {
      page = mDB.open("DATA-ADMIN-DB-NAME " + dbName.toUpperCase(), false);
    } catch (DatabaseException e) {
      oLog.error("Exception caught opening " + dbName, e);
      return dependencies;
    }

    if(page == null) {
      return dependencies;
    }

    Iterator<ClipboardProperty> iter = page.getProperty("pyDependencies").iterator();
    while(iter.hasNext()) {
      dependencies.add(iter.next().getPageValue().getString("pyName"));
    }
    
    return dependencies;
  }

  public String getBaseUser(String dbName) {
    return SchemaChangeUtils.getDBUserName(dbName, false);
  }
  
  public String getUserThatExcecutesSchema(String dbName) {
    return SchemaChangeUtils.getUserThatExecutesSchemaChanges(dbName);
  }
  
}
