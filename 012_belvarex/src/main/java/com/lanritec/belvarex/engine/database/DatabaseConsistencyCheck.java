package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class carries out a basic consistency check of the column values to those
 * in the $PVStream column to verify that they contain the same data.  Any differences
 * will be reported.
 */
public final class DatabaseConsistencyCheck
{

  /** Basic copyright statement. */
  public static final String COPYRIGHT
    = "Copyright (c) 2005  Pegasystems Inc.";

  /** CVS source control version info. */
  public static final String VERSION
    = ModuleVersion.register("$Id: DatabaseConsistencyCheck.java,v 1.3 2006/04/26 21:10:31 devuser Exp $");

  private static final LogHelper oLog = new LogHelper(DatabaseConsistencyCheck.class);

  /**
   * The database we are working against.
   */
  private DatabaseImpl mDB;

  /**
   * A writer to which to write output.
   */
  private PrintWriter mWriter = null;

  /**
   * A date format used to generate timestamps.
   */
  private final DateFormat mDBDateFormat
          = new SimpleDateFormat("yyyyMMdd'T'HHmmss'.'SSS z");

  /**
   * An SQL pattern used to filter by the pzInsKey of the instances to be checked.
   */
  private String mHandlePattern = null;

  /**
   * Standard Java main method.  Parses the command line arguments and checks
   * the tables of the database.
   *
   * @param args     The command line arguments
   */
  public static void main(final String[] args)
    throws DatabaseException, IOException
    {
    // The steps must run in this order: arguments pick the output file, the header must come
    // before any row, and closeFile flushes what was written. An exception thrown before closeFile
    // leaves the file unflushed.
    DatabaseConsistencyCheck tester = new DatabaseConsistencyCheck();
    tester.parseArguments(args);
    tester.writeHeader();
    tester.checkDatabase();
    tester.closeFile();
    }

  /**
   * Parse the command line arguments.
   *
   * @param aArgs    The command line arguments.
   */
  private void parseArguments(final String[] aArgs)
    throws IOException
    {
    for (int argIdx = 0; argIdx < aArgs.length; argIdx++)
      {
      // A trailing "-file" with no value makes argIdx run past the end and throws
      // ArrayIndexOutOfBoundsException; unknown arguments are ignored.
      if (aArgs[argIdx].equals("-file"))
        {
        argIdx++;
        oLog.infoForced("Writing output to file " + aArgs[argIdx]);
        File file = new File(aArgs[argIdx]);
        // The file is opened in parseArguments, so a bad path fails before any database work
        // starts. A later "-file" replaces the writer without closing the earlier one.
        mWriter = new PrintWriter(new FileWriter(file));
        }
      else if (aArgs[argIdx].equals("-handlePattern"))
        {
        // Like "-file", a trailing "-handlePattern" with no value throws on the array access.
        argIdx++;
        mHandlePattern = aArgs[argIdx];
        }
      }
    }

  /**
  * Standard constructor.
  */
  private DatabaseConsistencyCheck()
    throws DatabaseException, IOException
    {
    // The timestamp format uses the same zone as DatabaseImpl, so column timestamps are rendered
    // in the zone the comparison expects.
    mDBDateFormat.setTimeZone(DatabaseImpl.oDefaultTimeZone);
    mDB = new DatabaseImpl(null);
    }

  /**
   * Write the header to the output file (if one was defined on the command line).
   */
  private void writeHeader()
    throws IOException
    {
    if (mWriter != null)
      {
      // The header has six columns, matching the six fields each report method writes.
      mWriter.write("Error,pzInsKey,table,property name,Stream Value,Column Value\n");
      }
    }

  /**
   * Close the output file.
   */
  private void closeFile()
    {
    if (mWriter != null)
      {
      mWriter.flush();
      mWriter.close();
      }
    }

  /**
   * Check the classes in the class map for columnized values that contradict those
   * in $PVStream.
   *
   * @exception DatabaseException Thrown for database errors.
   * @exception IOException Thrown for stream errors.
   */
  private void checkDatabase()
    throws DatabaseException, IOException
    {
    // We're going to need a Set of the tables we've checked, in order to answer
    // the question "have I already checked that table"?  We need this since a
    // single table may have any number of classes associated with it.  If we
    // successfully complete the check on a specific table, we keep track by adding
    // it to this Set.
    Set tablesChecked = new HashSet();

    // Now get all the class names associated with class-based tables, and iterate
    // over them one at a time.  For each one, first see if we have already checked
    // the table associated with that class.  If not, check it now.
    Set classNames = ClassMap.getClassMap().getClassNames();
    Iterator classNameIter = classNames.iterator();
    while (classNameIter.hasNext())
      {
      String className = (String)classNameIter.next();
      try
        {
        DatabaseTableImpl table = ClassMap.getClassMap().getTableName(className, mDB);
        // Tables are compared with contains(), so skipping a table relies on DatabaseTableImpl
        // equality. A table whose check throws is not added and is therefore tried again for the
        // next class that maps to it.
        if (!tablesChecked.contains(table))
          {
          checkTable(table);
          tablesChecked.add(table);
          }
        }
      catch (BadClassDefinitionException ex)
        {
        // Classes without a usable table are skipped.
        }
      }
    oLog.infoForced("Finished");
    }

  /**
   * Process a single database table.  This entails scanning every row in the table
   * looking for instances whose data in the column doesn't match the data expressed
   * in the $PVStream.  We compare the contents of the column to the contents of the
   * page constructed from $PVStream.
   *
   * @param aTable     The table to process.
   */
  private void checkTable(final DatabaseTableImpl aTable)
    throws DatabaseException, IOException
    {
    oLog.infoForced("Checking table " + aTable.getFullyQualifiedTableName());
    // First get the information about the table.
    TableInformation tableInfo;
    try
      {
      // When table information cannot be read, the table is reported and skipped, so one bad table
      // does not stop the run.
      tableInfo = TableInformationMap.getDBTableMap().get(aTable, mDB);
      }
    catch (DatabaseException ex)
      {
      // If that didn't work, report the problem, and continue.
      reportInaccessibleTable(aTable);
      return;
      }

    // Select every record in the table (optionally filtered by the handle
    // pattern); if the table has a $PVStream column, call checkRecord() once
    // for each record.
    StringBuffer sql
      = new StringBuffer("select * from " + aTable.getFullyQualifiedTableName());

    if (mHandlePattern != null)
      {
      // Single quotes are doubled so the pattern stays inside the SQL literal. For example,
      // O'Neil% becomes O''Neil%. The LIKE wildcards % and _ still apply.
      sql.append(" where pzInsKey like '" + mHandlePattern.replace("'", "''") + "'");
      }

    // Now go get a connection, prepare the SQL, and run it.
    DatabaseConnection connection 
      = ConnectionManager.getInstance().getConnection(aTable.getDBName(),
                                                      mDB.getThread(),
                                                      false);
    try
      {
      DatabasePreparedStatement stmt 
        = connection.prepareStatement(sql.toString(), 
                                      "select", 
                                      aTable.getFullyQualifiedTableName());
      try
        {
        DatabaseResultSet results = stmt.executeQuery();
        try
          {
          // The query still runs for a table without a stream, so an unreadable table is reported
          // even when there is nothing to compare.
          if (tableInfo.hasStream())
            {
            while (results.next())
              {
              checkRecord(tableInfo, results);
              }
            }
          }
        finally
          {
          results.close();
          }
        }
      finally
        {
        stmt.close();
        }
      }
    catch (SQLException ex)
      {
      // An SQL failure during select or iteration abandons only this table. Rows already compared
      // stay reported.
      reportInaccessibleTable(aTable);
      }
    finally
      {
      // The connection is returned in finally, so the pool stays balanced on every path.
      ConnectionManager.getInstance().returnConnection(connection, aTable.getDBName());
      }
    }

  /**
   * Check a single instance, as represented by one row in one result set for
   * one database table, to see whether the data matches what's in the $PVStream
   * on that row.  We check for two conditions:
   *
   * 1) Any non-blank value in the column that is not mirrored in $PVStream
   * 2) Any difference between a value in the column and its corresponding value
   * in $PVStream
   *
   * @param aTableInfo     Information about the table from which this record comes
   * @param aResultSet     The information for the row from the database.
   */
  private void checkRecord(final TableInformation aTableInfo, 
                           final DatabaseResultSet aResultSet)
    throws SQLException, BadInstanceDataException, IOException
    {
    // First prepare the page which will, during the course of this method, hold
    // the contents of $PV.
    ClipboardPageAPI streamPage = (ClipboardPageAPI)ClipboardPageFactory.acquire();

    // Now iterate over every column except for pzDeleted, and if it's pzPVStream,
    // then extract the page data from it.  Otherwise, extract the data as a
    // String.
    StringMap columnPage = new HashStringMap();
    Collection columns = aTableInfo.getColumnList();
    Iterator columnIter = columns.iterator();
    // columnIdx is 1-based because it is incremented before use. The stream mapper is given it as
    // is, while setResultStringFromResultSet is given columnIdx - 1. Keep both offsets if this
    // loop changes.
    int columnIdx = 0;
    while (columnIter.hasNext())
      {
      columnIdx++;
      Column column = (Column)columnIter.next();
      String columnName = column.getName();
      // pzDeleted is skipped entirely, so it is never compared or reported as an extra column.
      if (columnName.equalsIgnoreCase("pzDeleted"))
        {
        }
      else if (columnName.equalsIgnoreCase("pzPVStream"))
        {
        streamPage
          = (ClipboardPageAPI)PageDatabaseMapper.populatePageOrStringMapFromStreamColumn(
               aResultSet, columnIdx, column.getType(), false, true, false);
        }
      else
        {
        PageDatabaseMapper
              .setResultStringFromResultSet(aResultSet, columnIdx - 1, 
                                            columnName, columnPage, 
                                            mDBDateFormat, mDB);
        }
      }

    // Now call a utility method to do the comparisons.
    checkConsistency(streamPage, columnPage, aTableInfo);
    }

  /**
   * Do the actual record validation, given the contents of the page extracted
   * from the stream and the contents of the columns.
   *
   * @param aStreamPage  The page data extracted from $PVStream.
   * @param aColumnPage  The value data extracted from the column.
   * @param aTableInfo   The table with  which this record is associated.
   */
  private void checkConsistency(final ClipboardPageAPI aStreamPage,
                                final StringMap aColumnPage,
                                final TableInformation aTableInfo)
    throws IOException
    {
    // We check the page constructed from $PVStream against the string values
    // constructed from the columns one by one to find any inconsistency between
    // those values.
    Iterator streamPropertyIter = aStreamPage.values().iterator();
    while (streamPropertyIter.hasNext())
      {
      ClipboardProperty streamProperty
              = (ClipboardProperty)streamPropertyIter.next();

      // If this is a scalar property, then get the corresponding column.  If there
      // is no column, the property is not columnized and is skipped.  Otherwise, we
      // compare the value of the property to the value in the column.
      if (streamProperty.isScalar())
        {
        String propertyName = streamProperty.getName();
        Column column = aTableInfo.getColumn(propertyName);
        // Non-scalar properties and properties without a column are never compared.
        if (column != null)
          {
          String streamVal = streamProperty.getStringValue();
          String columnVal = aColumnPage.getString(propertyName);
          if (!areValuesEqual(columnVal, streamVal, column))
            {
            // The key is read from the stream page, so a row whose stream lacks pzInsKey is
            // reported with an empty or null key.
            reportStreamColumnMismatch(aStreamPage.getString("pzInsKey"),
                                       propertyName,
                                       streamVal,
                                       columnVal,
                                       aTableInfo.getName());
            }
          // Whether or not there is inconsistency between the column and the
          // $PVStream values, now that we've figured out the results, remove this
          // column from the StringMap since it has been checked already.
          aColumnPage.remove(propertyName);
          }
        }
      }

    // If there are any remaining non-blank values in the column after we've
    // removed the ones we've already checked, then these values represent
    // data in a column that doesn't correspond to a property in the stream,
    // and we will want to report these.
    if (aColumnPage.size() > 0)
      {
      Iterator columnPropertyIter = aColumnPage.entrySet().iterator();
      while (columnPropertyIter.hasNext())
        {
        Map.Entry columnEntry = (Map.Entry)columnPropertyIter.next();
        // A leftover column value counts only when it is non-empty. The cast assumes each value in
        // the map is a String.
        if (((String)columnEntry.getValue()).length() > 0)
          {
          reportStreamColumnMismatch(aStreamPage.getString("pzInsKey"),
                                     (String)columnEntry.getKey(),
                                     "",
                                     (String)columnEntry.getValue(),
                                     aTableInfo.getName());
          }
        }
      }
    }

  /**
   * Compare a pair of values in String format to see if they are logically the
   * same, in the context of the type and length of the database column.
   *
   * @param aColumnVal      The value from the database column
   * @param aStreamVal      The value from the $PVStream column
   * @param aColumn         The Column object that contains type and length information
   *                        from the database.
   * @return                True if the values are logically equal, False otherwise.
   */
  private boolean areValuesEqual(String aColumnVal, 
                                 String aStreamVal,
                                 Column aColumn)
    {

    // The values in the database and stream are maintained as Strings.
    // If one of them is null, we note to test its length as 0.
    if (aColumnVal == null)
      {
      aColumnVal = "";
      }
    if (aStreamVal == null)
      {
      aStreamVal = "";
      }

    // If neither have any length, then we know that they are equal.
    if (aColumnVal.length() == 0 && aStreamVal.length() == 0)
      {
      return true;
      }

    // Grab what kind of database column we're comparing against, and make a
    // determination as to whether the value is consistent.  If we don't know what to
    // do with a particular type, we use the default approach which compares
    // for string equality.
    switch (aColumn.getType())
      {
      // If the value is decimal, then it should be parsed as a double, and value
      // equality should be tested.
      case Types.DECIMAL:
        try
          {
          // A numeric comparison ignores formatting, so "1.50" equals "1.5". Doubles can still
          // lose precision for very long decimals.
          double columnDecimal = Double.parseDouble(aColumnVal);
          double streamDecimal = Double.parseDouble(aStreamVal);
          return (columnDecimal == streamDecimal);
          }
        catch (NumberFormatException ex)
          {
          // An empty or non-numeric value is compared as a plain string.
          return aColumnVal.equals(aStreamVal);
          }

      // A timestamp is treated as equal if the date and hour match.
      case Types.TIMESTAMP:
        // Both values must have at least 15 characters; otherwise the result is unequal, even for
        // identical short strings. When long enough, only the first 11 characters are compared, so
        // later time fields are ignored.
        if ((aColumnVal.length() >= 15) && (aStreamVal.length() >= 15))
          {
          return aColumnVal.substring(0, 11).equals(aStreamVal.substring(0, 11));
          }
        return false;

      default:
      
        if (aColumnVal.equals(aStreamVal))
          {
          return true;
          }
        
        // Leading and trailing whitespace is ignored, which covers padding added by CHAR columns.
        if (aColumnVal.trim().equals(aStreamVal.trim()))
          {
          return true;
          }

        // A column value that fills the column and ends in '+' is taken as
        // truncated; compare only its leading part.
        if ((aColumnVal.length() == aColumn.getLength()) 
            && (aStreamVal.length() > aColumnVal.length()))
          {
          char lastChar = aColumnVal.charAt((aColumnVal.length()) - 1);
          if (lastChar == '+')
            {
            // Two characters are cut from the column length, the '+' and the one before it. For
            // example, with length 10 the first 8 characters are compared. The stream value is
            // longer here, so its substring is in range.
            String trimmedColVal = aColumnVal.substring(0, aColumn.getLength() - 2);
            String trimmedStreamVal = aStreamVal.substring(0, aColumn.getLength() - 2);
            return trimmedColVal.equals(trimmedStreamVal);
            }
          }

        return false;
      }
    }

  /**
   * Report an inconsistency between values received from the column and those
   * received from the $PVStream, and including the approximate location of the
   * problem.
   *
   * @param aInsKey The handle of the problem instance.
   * @param aPropertyName The name of the property in error.
   * @param aStreamValue The value obtained from the $PVStream.
   * @param aColumnValue The value obtained from the column.
   * @param aTable The table that has the problem.
   */
  private void reportStreamColumnMismatch(final String aInsKey,
                                          final String aPropertyName,
                                          final String aStreamValue,
                                          final String aColumnValue,
                                          final DatabaseTableImpl aTable)
    throws IOException
    {
    // The log always gets the mismatch; the CSV row is written only when -file was given.
    oLog.error("Inconsistency with instance " + aInsKey);
    oLog.error("\tproperty:\t" + aPropertyName);
    oLog.error("\tstream value:\t\"" + aStreamValue + "\"");
    oLog.error("\tcolumn value:\t\"" + aColumnValue + "\"");

    if (mWriter != null)
      {
      mWriter.print("stream/column inconsistency,");
      StringUtils.writeEscapedCSVEntry(aInsKey, mWriter);
      mWriter.print(",");
      StringUtils.writeEscapedCSVEntry(aTable.getFullyQualifiedTableName(), mWriter);
      mWriter.print(",");
      StringUtils.writeEscapedCSVEntry(aPropertyName, mWriter);
      mWriter.print(",");
      StringUtils.writeEscapedCSVEntry(aStreamValue, mWriter);
      mWriter.print(",");
      StringUtils.writeEscapedCSVEntry(aColumnValue, mWriter);
      mWriter.print("\n");
      }
    }

  /**
   * Report an inaccessible table to the error log and to the file designated
   * on the command line.
   *
   * @param aTable     The table that is inaccessible
   */
  private void reportInaccessibleTable(final DatabaseTable aTable)
    {
    oLog.error("Cannot access table " + aTable.getFullyQualifiedTableName()
               + " in database " + aTable.getDBName());
    if (mWriter != null)
      {
      // Empty fields keep this row aligned with the six-column header. The table name is written
      // unescaped, unlike in the mismatch report.
      mWriter.print("cannot access table,,");
      mWriter.print(aTable.getFullyQualifiedTableName());
      mWriter.println(",,,");
      }
    }
}
