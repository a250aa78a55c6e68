package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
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
 * A helper class for checking database integrity.
 * Compares the values held in the stream of each instance with the values
 * held in the exposed columns of its table.
 */
public final class DatabaseConsistencyCheck
{
    static public final String COPYRIGHT = "Copyright (c) 2005  Acme Corp.";
    static public final String VERSION = ModuleVersion.register("$Id: DatabaseConsistencyCheck.java,v 1.5 2007/04/17 10:24:51 jdoe Exp $");

    private static final LogHelper oLog = new LogHelper(DatabaseConsistencyCheck.class);

    private DatabaseImpl mDB;
    private PrintWriter mWriter = null;
    private final DateFormat mDBDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'.'SSS z");
    private String mHandlePattern = null;

    /**
     * Run from the command line. "-file &lt;name&gt;" writes a CSV report to the
     * named file; "-handlePattern &lt;pattern&gt;" restricts the check to
     * instances whose pzInsKey matches the pattern.
     * Without "-file", results are only written to the log.
     * @param aArgs command line args
     * @throws DatabaseException
     * @throws IOException
     */
    public static void main(String[] aArgs) throws DatabaseException, IOException
    {
        // Order matters: arguments set the output file and filter before the header is written,
        // and the file is closed only after every table has been checked.
        DatabaseConsistencyCheck tester = new DatabaseConsistencyCheck();
        tester.parseArguments(aArgs);
        tester.writeHeader();
        tester.checkDatabase();
        tester.closeFile();
    }

    /**
     * Parse the command line.
     * @param aArgs command line args
     * @throws IOException
     */
    private void parseArguments(String[] aArgs) throws IOException
    {
        // An option flag given as the last argument makes the following index step past the array
        // end, so each flag needs a value after it. Unknown arguments are ignored.
        for (int argIdx = 0; argIdx < aArgs.length; argIdx++) {
            if (aArgs[argIdx].equals("-file")) {
                ++argIdx;
                oLog.infoForced(new StringBuffer().append("Writing output to file ").append(aArgs[argIdx]).toString());
                File file = new File(aArgs[argIdx]);
                // A second "-file" opens a new writer and leaves the earlier one unclosed.
                mWriter = new PrintWriter(new FileWriter(file));
            } else if (aArgs[argIdx].equals("-handlePattern")) {
                ++argIdx;
                mHandlePattern = aArgs[argIdx];
            }
        }
    }

    /**
     * Creates a helper that has access to the default belvaRex database.
     * @throws DatabaseException
     * @throws IOException
     */
    private DatabaseConsistencyCheck() throws DatabaseException, IOException
    {
        // Column timestamps are formatted in the database default time zone, so they line up with
        // the stream values compared in areValuesEqual.
        mDBDateFormat.setTimeZone(DatabaseImpl.oDefaultTimeZone);
        mDB = new DatabaseImpl(null);
    }

    /**
     * Writes the header to the file.
     * @throws IOException
     */
    private void writeHeader() throws IOException
    {
        if (mWriter != null) {
            mWriter.write("Error,pzInsKey,table,property name,Stream Value,Column Value\n");
        }
    }

    /**
     * Close the output file if there is one.
     * All exceptions are ignored for this.
     */
    private void closeFile()
    {
        if (mWriter != null) {
            mWriter.flush();
            mWriter.close();
        }
    }

    /**
     * Does a database consistency check for every entry in the class map
     * that has a relationship to a table.
     * @throws DatabaseException
     * @throws IOException
     */
    private void checkDatabase() throws DatabaseException, IOException
    {
        // Several classes can map to one table; this set keeps each table to one check, relying on
        // DatabaseTableImpl equality over database, catalog, schema and table name.
        Set tablesChecked = new HashSet();
        Set classNames = PREngineProvider.getData().getClassMap().getClassNames();
        Iterator classNameIter = classNames.iterator();
        while (classNameIter.hasNext()) {
            String className = (String) classNameIter.next();
            try {
                DatabaseTableImpl table = (DatabaseTableImpl) PREngineProvider.getData().getClassMap().getTableName(className, mDB);
                if (!tablesChecked.contains(table)) {
                    checkTable(table);
                    // The table is marked only after checkTable returns, so a table that throws a
                    // DatabaseException or IOException stops the whole run.
                    tablesChecked.add(table);
                }
            } catch (BadClassDefinitionException ex) {
                // no table is associated with the class, so skip it
            }
        }
        oLog.infoForced("Finished");
    }

    /**
     * Does a database consistency check for a single table.
     * @param aTable the table to check
     * @throws DatabaseException
     * @throws IOException
     */
    private void checkTable(DatabaseTableImpl aTable) throws DatabaseException, IOException
    {
        oLog.infoForced(new StringBuffer().append("Checking table ").append(aTable.getFullyQualifiedTableName()).toString());
        TableInformation tableInfo;
        try {
            // A failure to read table metadata is reported as an inaccessible table and the table
            // is skipped, not treated as fatal.
            tableInfo = TableInformationMapImpl.getDBTableMap().get(new DatabaseTableKey(aTable), mDB);
        } catch (DatabaseException ex) {
            reportInaccessibleTable(aTable);
            return;
        }
        StringBuffer sql = new StringBuffer(new StringBuffer().append("select * from ").append(aTable.getFullyQualifiedTableName()).toString());
        if (mHandlePattern != null) {
            // Single quotes are doubled so the pattern stays inside the SQL string literal; LIKE
            // wildcards in the pattern still apply.
            sql.append(new StringBuffer().append(" where pzInsKey like '").append(mHandlePattern.replace("'", "''")).append("'").toString());
        }
        // The connection is returned in the finally block on every path, including when preparing
        // the statement fails.
        DatabaseConnection connection = PREngineProvider.getData().getConnectionManager().getConnection(aTable.getDBName(), mDB.getThread(), false);
        try {
            DatabasePreparedStatement stmt = connection.prepareStatement(sql.toString(), null, "select", aTable.getFullyQualifiedTableName());
            try {
                DatabaseResultSet results = (DatabaseResultSet) stmt.executeQuery();
                try {
                    // I can only check tables with stream
                    if (tableInfo.hasStream()) {
                        while (results.next()) {
                            checkRecord(tableInfo, results);
                        }
                    }
                } finally {
                    results.close();
                }
            } finally {
                stmt.close();
            }
        } catch (SQLException ex) {
            reportInaccessibleTable(aTable);
        } finally {
            PREngineProvider.getData().getConnectionManager().returnConnection(connection);
        }
    }

    /**
     * Checks the consistency between the results and the stream information.
     * @param aTableInfo information associated with the table being checked
     * @param aResultSet the current result set being processed
     * @throws SQLException
     * @throws BadInstanceDataException
     * @throws IOException
     */
    private void checkRecord(TableInformation aTableInfo, DatabaseResultSet aResultSet) throws SQLException, BadInstanceDataException, IOException
    {
        // If the table has no pzPVStream column, this empty page is compared and every non-empty
        // column value is reported as a mismatch.
        ClipboardPageAPI streamPage = (ClipboardPageAPI)ClipboardPageFactory.acquire();
        StringMap columnPage = new HashStringMap();
        Collection columns = aTableInfo.getColumnList();
        Iterator columnIter = columns.iterator();
        int columnIdx = 0;
        // columnIdx is 1-based for the stream read, while setResultStringFromResultSet is passed
        // columnIdx - 1; it is the column's position in the result set, since the column list is
        // ordered by name.
        while (columnIter.hasNext()) {
            Column column = (Column)columnIter.next();
            String columnName = column.getName();
            columnIdx = aResultSet.getResultSet().findColumn(columnName);
            // pzDeleted is excluded, so it is never compared or reported as a leftover column.
            if (columnName.equalsIgnoreCase("pzDeleted")) {
                continue;
            } else if (columnName.equalsIgnoreCase("pzPVStream")) {
                streamPage = (ClipboardPageAPI)PageDatabaseMapperImpl.getInstance().populatePageOrStringMapFromStreamColumn(aResultSet, columnIdx, column.getType(), false, true, false, null);
            } else {
                PageDatabaseMapperImpl.getInstance().setResultStringFromResultSet(aResultSet, columnIdx - 1, columnName, columnPage, mDBDateFormat, mDB, false);
            }
        }
        checkConsistency(streamPage, columnPage, aTableInfo);
    }

    /**
     * Compares the values in the stream to the values in the columns.
     * @param aStreamPage stream data as a clipboard page
     * @param aColumnPage column data as a string map
     * @param aTableInfo table information associated with the table being checked
     * @throws IOException
     */
    private void checkConsistency(ClipboardPageAPI aStreamPage, StringMap aColumnPage, TableInformation aTableInfo) throws IOException
    {
        Iterator streamPropertyIter = aStreamPage.values().iterator();
        while (streamPropertyIter.hasNext()) {
            ClipboardProperty streamProperty = (ClipboardProperty)streamPropertyIter.next();
            // I only check scalar properties directly stored as columns.
            if (!streamProperty.isScalar()) {
                continue;
            }
            String propertyName = streamProperty.getName();
            Column column = aTableInfo.getColumn(propertyName);
            // Only stream properties that have a matching exposed column are compared; the rest
            // are ignored.
            if (column != null) {
                String streamVal = streamProperty.getStringValue();
                String columnVal = aColumnPage.getString(column.getName());
                if (!areValuesEqual(columnVal, streamVal, column)) {
                    reportStreamColumnMismatch(aStreamPage.getString("pzInsKey"), propertyName, streamVal, columnVal, aTableInfo.getName());
                }
                // remove the column data because it should now be empty (if there is no inconsistency),
                // or it contains the columns for which there is no property in the stream.
                aColumnPage.remove(column.getName());
            }
        }
        // Leftover columns are reported with an empty stream value, but only when the column holds
        // a non-empty value.
        if (aColumnPage.size() > 0) {
            Iterator columnPropertyIter = aColumnPage.entrySet().iterator();
            while (columnPropertyIter.hasNext()) {
                Map.Entry columnEntry = (Map.Entry)columnPropertyIter.next();
                if (((String)columnEntry.getValue()).length() > 0) {
                    reportStreamColumnMismatch(aStreamPage.getString("pzInsKey"), (String)columnEntry.getKey(), "", (String)columnEntry.getValue(), aTableInfo.getName());
                }
            }
        }
    }

    /**
     * Compares the values from the stream to the columns.
     * @param aColumnVal value from the column
     * @param aStreamVal value within the stream
     * @param aColumn the column
     * @return true if the values are considered equal.
     */
    private boolean areValuesEqual(String aColumnVal, String aStreamVal, Column aColumn)
    {
        if (aColumnVal == null) aColumnVal = "";
        if (aStreamVal == null) aStreamVal = "";
        // Null and empty count as equal, so a missing value on one side matches an empty value on
        // the other.
        if (aColumnVal.length() == 0 && aStreamVal.length() == 0) {
            return true;
        }
        switch (aColumn.getType()) {
            case Types.DECIMAL : {
                // Decimal values compare numerically, so "1.50" equals "1.5". A non-empty value
                // that is not a number throws NumberFormatException, and so does an empty value
                // when the other side is not empty.
                double columnDecimal = Double.parseDouble(aColumnVal);
                double streamDecimal = Double.parseDouble(aStreamVal);
                return columnDecimal == streamDecimal;
            }
            case Types.TIMESTAMP : {
                // Timestamps need at least 15 characters on each side, and only the first 11
                // characters are compared; for example "20070417T10..." matches on "20070417T10",
                // so the date and hour must agree.
                if (aColumnVal.length() >= 15 && aStreamVal.length() >= 15) {
                    return aColumnVal.substring(0, 11).equals(aStreamVal.substring(0, 11));
                } else {
                    return false;
                }
            }
            default : {
                if (aColumnVal.equals(aStreamVal)) {
                    return true;
                } else if (aColumnVal.trim().equals(aStreamVal.trim())) {
                    return true;
                } else if (aColumnVal.length() == aColumn.getLength() &&
                           aStreamVal.length() > aColumnVal.length() &&
                           aColumnVal.charAt(aColumnVal.length() - 1) == '+' &&
                           aColumnVal.substring(0, aColumn.getLength() - 2).equals(aStreamVal.substring(0, aColumn.getLength() - 2))) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Writes a stream/column mismatch entry to the file and log
     * @param aHandle pzInsKey
     * @param aPropertyName name of the property causing the mismatch
     * @param aStreamVal property value from the stream
     * @param aColumnVal column value from the database
     * @param aTable table being checked
     * @throws IOException
     */
    private void reportStreamColumnMismatch(String aHandle, String aPropertyName, String aStreamVal, String aColumnVal, DatabaseTableKey aTable) throws IOException
    {
        // Every mismatch is logged even without an output file; the file only adds a CSV row.
        oLog.error(new StringBuffer().append("Inconsistency with instance ").append(aHandle).toString());
        oLog.error(new StringBuffer().append("\tproperty:\t").append(aPropertyName).toString());
        oLog.error(new StringBuffer().append("\tstream value:\t\"").append(aStreamVal).append("\"").toString());
        oLog.error(new StringBuffer().append("\tcolumn value:\t\"").append(aColumnVal).append("\"").toString());
        if (mWriter != null) {
            mWriter.print("stream/column inconsistency,");
            StringUtils.writeEscapedCSVEntry(aHandle, mWriter);
            mWriter.print(",");
            StringUtils.writeEscapedCSVEntry(aTable.getFullyQualifiedTableName(), mWriter);
            mWriter.print(",");
            StringUtils.writeEscapedCSVEntry(aPropertyName, mWriter);
            mWriter.print(",");
            StringUtils.writeEscapedCSVEntry(aStreamVal, mWriter);
            mWriter.print(",");
            StringUtils.writeEscapedCSVEntry(aColumnVal, mWriter);
            mWriter.print("\n");
        }
    }

    /**
     * Reports that the table is no longer accessible - this probably means that
     * it has been deleted.
     * @param aTable the table being checked
     */
    private void reportInaccessibleTable(DatabaseTable aTable)
    {
        oLog.error(new StringBuffer().append("Cannot access table ").append(aTable.getFullyQualifiedTableName()).append(" in database ").append(aTable.getDBName()).toString());
        if (mWriter != null) {
            // The row keeps the six-column header layout, with only the error and table fields
            // filled. The table name is written without CSV escaping.
            mWriter.print("cannot access table,,");
            mWriter.print(aTable.getFullyQualifiedTableName());
            mWriter.println(",,,");
        }
    }
}
