/*
 * Runs two lookups against the Data-Admin-DB-Table class through Database.executeRDB. Each lookup
 * uses a temporary list page on the current PRThread to carry the bind values and to receive the
 * rows. The page's name is embedded in each query's placeholders, and its pyPreparedValues list
 * supplies parameters 1 and 2 in order. The page is removed in a finally block whatever the
 * outcome, and database failures surface as SchemaGenerationException.
 */
package com.lanritec.platform.schemamanagement.internal.dbinfo;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.schemageneration.SchemaGenerationException;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.IntStream;

public class DBQueryHelperImpl implements DBQueryHelper {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Supplier<PRThread> threadSupplier;

  @Inject
  public DBQueryHelperImpl(Supplier<PRThread> threadSupplier) {
    this.threadSupplier = threadSupplier;
  }

  @Override
  public Optional<ClipboardPage> getTableWithUnqualifiedName(Database db, String tableName, String databaseName) throws SchemaGenerationException {
    PRThread thread = threadSupplier.get();
    // Must equal the page name used in the query's placeholders; renaming only one side breaks the
    // parameter references.
    String pageName = "GetTableUnqualifiedPage";
    ClipboardPage listPage = thread.createPage("Code-Pega-List", pageName);
    listPage.putString("pyMaxRecords", "0");

    ClipboardProperty preparedValues = listPage.getProperty("pyPreparedValues");

    // Order matters: databaseName becomes pyPreparedValues(1) and tableName becomes
    // pyPreparedValues(2).
    preparedValues.add(databaseName);
    preparedValues.add(tableName);

    final String query = "select pzPVStream from {class:Data-Admin-DB-Table} where upper(pyDatabaseName) = upper({GetTableUnqualifiedPage.pyPreparedValues(1)}) and upper(pyTableName) = upper({GetTableUnqualifiedPage.pyPreparedValues(2)})";

    try {
      // A row count of zero gives an empty result; otherwise the first row is taken, since
      // pxResults pages are addressed from 1.
      if (db.executeRDB(query, listPage) == 0) {
        return Optional.empty();
      }
      ClipboardProperty results = listPage.getProperty("pxResults");
      return Optional.of(results.getPageValue(1));
    } catch (DatabaseException e) {
      throw new SchemaGenerationException(e);
    } finally {
      // Removing the page even when an exception is thrown keeps repeated calls from leaving pages
      // behind on the thread.
      thread.removePage(listPage);
    }
  }

  @Override
  public Optional<String> getModelTableName(Database db, String tableName, String databaseName) throws SchemaGenerationException {
    PRThread thread = threadSupplier.get();
    String pageName = "GetModelTableNamePage";
    ClipboardPage listPage = thread.createPage("Code-Pega-List", pageName);
    listPage.putString("pyMaxRecords", "0");

    ClipboardProperty preparedValues = listPage.getProperty("pyPreparedValues");
    preparedValues.add(databaseName);
    // The name is upper-cased here because the query compares it with UPPER(pyTableName); the
    // database name is compared exactly as given, so its case must match the stored value.
    preparedValues.add(tableName.toUpperCase());
    //Looks up the model table name recorded for the table; the first non-empty one is returned.
    final String query = "SELECT pzModelTableName AS \"pzModelTableName\" FROM {class:Data-Admin-DB-Table} " +
            "WHERE pxObjClass = 'Data-Admin-DB-Table' and pyDatabaseName = {GetModelTableNamePage.pyPreparedValues(1)} " +
            "AND UPPER(pyTableName) = {GetModelTableNamePage.pyPreparedValues(2)}";

    try {
      if (db.executeRDB(query, listPage) == 0) {
        return Optional.empty();
      }
      ClipboardProperty results = listPage.getProperty("pxResults");
      // Shifts the 0-based range to 1-based page indexes, e.g. three rows give pages 1, 2 and 3;
      // if every row has an empty model name, the result is empty.
      return IntStream.range(0, results.size())
              .map(i -> i + 1)
              .mapToObj(results::getPageValue)
              .map(page -> page.getString("pzModelTableName"))
              .filter(stringScalar -> !stringScalar.isEmpty())
              .findFirst();
    } catch (DatabaseException e) {
      throw new SchemaGenerationException(e);
    } finally {
      thread.removePage(listPage);
    }
  }
}
