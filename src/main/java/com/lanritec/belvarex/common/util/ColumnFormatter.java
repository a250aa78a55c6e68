/*
 * Decides per database whether a column name is quoted or case-adjusted: getFormattedColumn reads
 * the quoting setting through useQuotedColumnsForDB, then either wraps the name in quotes or
 * strips them and applies the identifier case; the class-based overload first finds the database
 * from the class's table.
 */
package com.lanritec.belvarex.common.util;

import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.external.access.IDatabaseInformation;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Writes column names into SQL: quoted (with the case kept as it is) when the database's
 * configuration asks for quoted column names, else in the identifier case of the database.
 */
public final class ColumnFormatter
{
  private static final LogHelper oLog = new LogHelper(ColumnFormatter.class);

  private static final char QUOTE = '"';

  private ColumnFormatter()
  {
  }

  /** Whether the database's configuration asks for quoted column names (quoting when it cannot be read). */
  public static boolean useQuotedColumnsForDB(String aDBName)
  {
    try
    {
      // The configuration is read anew on each call; it must be a DatabaseConfiguration, else the
      // cast throws ClassCastException.
      DatabaseConfiguration config = (DatabaseConfiguration) DatabaseImpl.getConnectionBroker().getDataStoreConfiguration(aDBName);
      return config.useQuotedColumnNames();
    }
    catch (BadDatabaseDefinitionException e)
    {
      oLog.error("Failed to retrieve quoted columns setting for " + aDBName, e);
      // On a failed lookup the error is logged and quoting is chosen.
      return true;
    }
    catch (DatabaseException e)
    {
      oLog.error("Failed to retrieve quoted columns setting for " + aDBName, e);
      return true;
    }
  }

  /** The name in double quotes; a name already quoted is returned as it is. */
  public static String getQuotedColumName(String aColumnName)
  {
    // Null is returned as null. Example: emp_id gives "emp_id", while "emp_id" is left alone.
    if (aColumnName == null || isQuoted(aColumnName))
      return aColumnName;
    return QUOTE + aColumnName + QUOTE;
  }

  /** The name without the double quotes around it, if it has them. */
  public static String removeQuotesIfPresent(String aColumnName)
  {
    // Example: "Emp" gives Emp; Emp and a lone quote character come back unchanged.
    if (aColumnName != null && isQuoted(aColumnName))
      return aColumnName.substring(1, aColumnName.length() - 1);
    return aColumnName;
  }

  private static boolean isQuoted(String aName)
  {
    // The length check keeps a single quote character from counting as both opening and closing
    // quote.
    return aName.length() >= 2 && aName.charAt(0) == QUOTE && aName.charAt(aName.length() - 1) == QUOTE;
  }

  /**
   * The column as it is written into SQL for the database: quoted when its configuration asks
   * for it, else in the database's identifier case.
   */
  public static String getFormattedColumn(String aColumnName, IDatabaseInformation.IdentifierCase aCase, String aDBName)
    throws DatabaseException
  {
    if (aColumnName == null)
      return null;
    // Quoted names keep their case; only unquoted names go through the identifier case, after any
    // quotes are stripped.
    if (useQuotedColumnsForDB(aDBName))
      return getQuotedColumName(aColumnName);
    return IDatabaseInformation.formatDBIdentifierWithCorrectCase(removeQuotesIfPresent(aColumnName), aCase);
  }

  /** The column of a property of the class, formatted for the database that holds the class's table. */
  public static String getFormattedColumn(String aColumnName, String aClassName, IDatabaseInformation.IdentifierCase aCase, Database aDatabase)
    throws DatabaseException
  {
    // Needs the class definition and its table to exist in the given database.
    String dbName = aDatabase.getClassDef(aClassName).getTable().getDBName();
    return getFormattedColumn(aColumnName, aCase, dbName);
  }
}
