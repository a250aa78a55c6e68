/*
 * Decides whether a class named on a clipboard page can take part in schema export, and turns a
 * class's property-to-column map into ExternalMapping records. The checks run in order: the class
 * must exist, its data store must support explicit schemas, and, for a class mapped to an external
 * table, every column type must be supported for the page's database. Any failure is logged and
 * yields false rather than an exception.
 */
package com.lanritec.platform.schemamanagement.internal.export;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.logging.SLF4JLog;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.schemabuilder.classmetadata.ExternalMapping;
import com.lanritec.platform.schemamanagement.export.ExportUtils;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportUtilsImpl implements ExportUtils {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final Logger slf4jLog =
          LoggerFactory.getLogger(ExportUtilsImpl.class);

  @Override
  public boolean isSuitableForSchemaMigration(ClipboardPage aPage, EngineDatabase db) {
    final String className = aPage.getString("pyClassName");
    // pyClassName selects the definition; a null result means the class is unknown to this
    // database.
    final ClassDefinition cd = db.getClassDef(className);
    if (cd == null) {
      slf4jLog.error("{} Class does not exist. Skipping schema export for this class",
                     className);
      return false;
    } else {
      try {
        // The cast requires the definition to implement EngineClassDefinition.I.
        if (!((EngineClassDefinition.I) cd).getDataStoreInformation(db).supportsExplicitSchema()) {
          slf4jLog.warn(SLF4JLog.FORCE_LOGGING_MARKER,"The data store for class {} does not " +
                   "support explicit schemas", className);
          return false;
        }
      } catch (DatabaseException ex) {
        slf4jLog.error(("Unable to determine whether class " + className + " is " +
                 "mapped to a data store that supports explicit schemas -- schema " +
                 "metadata export may not function as expected: "), ex);
        return false;
      }
    }

    boolean external;
    try {
      // Reaching here means the class exists and its store supports explicit schemas; only
      // externally mapped classes get the column check below.
      external = cd.isMappedToExternalTable();
    } catch (DatabaseException de) {
      slf4jLog.error(("Unable to determine whether class " + className + " is " +
               "mapped to an external table -- schema metadata export may not function " +
               "as expected: "), de);
      return false;
    }
    if (external) {
      // test columns for known-unsupported types
      Collection<Column> cols ;
      try {
        // Columns are read only for external tables, and a failure to read them also excludes the
        // class.
        cols = ((EngineClassDefinition.I) cd).getColumnsInTable();
      } catch (DatabaseException de) {
        slf4jLog.error(("Unable to examine column metadata for externally-mapped class " +
                 className + " -- schema metadata may not work as expected."));
        return false;
      }
      // Tracks whether the header warning was already written, so the header appears once while
      // every unsupported column is still listed.
      boolean bContainsUnsupportedTypes = false;
      final String dbName = aPage.getString("pyDatabaseName");
      for (Column col : cols) {
        final int jdbcType = col.getType();
        // Support is judged per JDBC type code, for the database named on the page under
        // pyDatabaseName.
        if (!db.isColumnTypeSupported(jdbcType, dbName)) {
          if (!bContainsUnsupportedTypes) {
            bContainsUnsupportedTypes = true;
            slf4jLog.warn(SLF4JLog.FORCE_LOGGING_MARKER,("Database table {} (mapped to class {}) contains the following " +
                     "columns which have unsupported types:"),
                     aPage.getString("pyTableName"), className);
          }
          slf4jLog.warn(SLF4JLog.FORCE_LOGGING_MARKER,"\t{} ({})", col.getName(), col.getDBTypeName());
        }
      }
      // A single unsupported column is enough to exclude the class.
      if (bContainsUnsupportedTypes) {
        slf4jLog.warn(SLF4JLog.FORCE_LOGGING_MARKER,("You may want to consider moving these tables by another " +
                "means as their datatype(s) may not be correctly handled on import."));
        return false;
      }
    }
    return true;
  }

  //returns an array containing a mapping between each column name and mapped property
  //for a specific class which is mapped to an external table
  @Override
  public ExternalMapping[] readExternalMappingsForClass(final ClassDefinition classDef) {
    // Keys are property names and values are column names; entries with a blank key or a blank
    // value are dropped.
    Map<String, String> externalMappingsFromEngine = classDef.getPropertyToColumnMap();

    ExternalMapping[] result = externalMappingsFromEngine.entrySet().stream()
      .filter(entry -> StringUtils.isNotBlank(entry.getKey()) && StringUtils.isNotBlank(entry.getValue()))
      .map(entry -> {
        String columnName = entry.getValue();
        String propRef = entry.getKey();
        // Property references start with a dot
        if (!propRef.startsWith(".")) {
          // For example, property pyID becomes .pyID, while .pyID is kept as it is.
          propRef = "." + propRef;
        }
        return new ExternalMapping(columnName, propRef);
      })
      .toArray(ExternalMapping[]::new);

    return result;
  }
}
