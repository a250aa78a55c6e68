/*
 * Moves instance data between database rows and clipboard pages in both directions. Reading starts
 * at createPageFromResultSet, which advances the cursor once and either rebuilds the whole page
 * from a pzPVStream column (populatePageOrStringMapFromStreamColumn, getStreamBytes, decrypt) or
 * copies every exposed column into a string property (populatePageFromExposedColumns,
 * setResultStringFromResultSet, getNormalizedDBObject). Writing goes through the fillIn* methods,
 * which walk a column list in order, bind parameters 1, 2, … of a prepared statement and funnel
 * each value through setStmtInsert for type conversion, truncation and error reporting via
 * setProcessingStatus. Stream columns are produced by getStreamFormOfPage, which optionally
 * deflates and then encrypts behind a "{EN}" marker. Two settings read once at class load control
 * deflation and value trimming.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.crypto.PRCryptoImpl;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.engine.clipboard.PropertyStream;
import com.lanritec.belvarex.engine.clipboard.StorageStream;
import com.lanritec.belvarex.engine.clipboard.StorageStreamCommon;
import com.lanritec.belvarex.engine.clipboard.StreamPageImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.generator.RuleDependencyInformation;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.crypto.IPRCipher;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.Compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Workhorse utility class that does the actual mapping between clipboard pages
 * and their database representations. Used by other classes in this package
 * to do their work.
 */

final class PageDatabaseMapper {

    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    /** the version of this class's source as reported by CVS */
    public static final String VERSION = ModuleVersion.register( "$Id: PageDatabaseMapper.java,v 1.82 2007/04/17 10:24:51 devuser Exp $" );

    // Constants for supported column type. They are taken from
    // java.sql.Types. Add new types below, if necessary.
    static final int [] oSupportedTypes = {
        Types.BIT,
        Types.TINYINT,
        Types.SMALLINT,
        Types.INTEGER,
        Types.BIGINT,
        Types.FLOAT,
        Types.REAL,
        Types.DOUBLE,
        Types.NUMERIC,
        Types.DECIMAL,
        Types.CHAR,
        Types.VARCHAR,
        Types.LONGVARCHAR,
        Types.TIMESTAMP,
        Types.BOOLEAN
    };

    /** key for error message */
    private static final String sBadColumnTypeMsg = "Database-BadTableMapping-UnsupportedColumnType";

    // The truncated column marker is appended to value strings that are
    // truncated to conform to the maximum length of its associated column.
    private static final char oTruncatedColumnMarker = '+';

    // cached class object used for the logger
    static Class pageDatabaseMapperClass;

    // Set up logging
    private static final LogHelper oLog =
        new LogHelper( pageDatabaseMapperClass != null ? pageDatabaseMapperClass
                                                     : (pageDatabaseMapperClass = classForName( "com.lanritec.belvarex.engine.database.PageDatabaseMapper" )) );

    /**
     * Read once when the class loads from "compatibility/deflatestreams", defaulting to true, so
     * changing the setting has no effect until the class is loaded again. Only the write path in
     * getStreamFormOfPage consults it. The read path in populatePageOrStringMapFromStreamColumn
     * calls StorageStreamCommon.inflateStream without looking at this flag.
     */
    private static final boolean deflate = Settings.getAsBoolean( "compatibility/deflatestreams", true );
    static {
        // Static initializers run in textual order, so oLog is already built when this block logs.
        // infoForced writes the chosen mode whatever the log level, which leaves one record of the
        // setting each time the class is loaded.
        if (deflate)
            oLog.infoForced( "DeflateStreams is turned ON." );
        else
            oLog.infoForced( "DeflateStreams is turned OFF." );
    }

    /**
     * Only the first character of the "compatibility/trimPropertyValues" setting counts,
     * upper-cased, with "n" as the default. setStmtInsert trims values when it is 'S' or 'W'. Any
     * other letter, including the default 'N', leaves values untouched before they are bound to a
     * statement.
     */
    private static final char trimSetting = Character.toUpperCase(Settings.getSetting( "compatibility/trimPropertyValues", "n" ).charAt(0));

    // the marker placed in front of encrypted streams
    private static final byte[] enc = {'{', 'E', 'N', '}'};

    /** private constructor to prevent instantiation of this utility class */
    private PageDatabaseMapper() {
    }

    /**
     * Workhorse method that creates a single page from a ResultSet cursor.
     * @param aResultSet cursor, which is advanced to the row we want to populate
     * @param aResultClass class of the page's pxObjClass property, only filled in if all other fields are already filled in
     * @param aTrackChangedProperties true if all properties, even those stored within the blob, are to be reported as being changed; presumably the instance is new
     */

    static ClipboardPage createPageFromResultSet(DatabaseResultSet aResultSet,
                                                 ClassDefinition aResultClass,
                                                 boolean aTrackChangedProperties,
                                                 boolean aStripDeletedColumn,
                                                 DateFormat aDateFormat,
                                                 DatabaseImpl aDB)
        throws SQLException, BadInstanceDataException, DatabaseException {

        // Each call consumes exactly one row because next() moves the cursor before anything is
        // read. A false result means the rows are used up, and the caller gets null instead of a
        // page. Callers loop until they see null.
        if ( ! aResultSet.next() )
            return null;

        // The metadata is fetched after next() so it describes the row now under the cursor. It
        // drives the choice between the stream path and the exposed-column path.
        ResultSetMetaData resultData = aResultSet.getMetaData();

        ClipboardPageAPI page;
        // A table is treated as stream-backed only when its first column is named pzPVStream, in
        // any case. In that branch the page is rebuilt solely from column 1, and the remaining
        // columns, aTrackChangedProperties, aStripDeletedColumn and aDateFormat are not consulted.
        // The three false flags ask for a real page rather than a string map, leave dictionary
        // lookup on and do not force a V6 page. aResultClass only supplies the class name used for
        // blob statistics.
        if ( resultData.getColumnName(1).equalsIgnoreCase("pzPVStream") ) {
            // populate based on the pzPVStream field
            page =(ClipboardPageAPI) populatePageOrStringMapFromStreamColumn( aResultSet,
                                                                    1,
                                                                    resultData.getColumnType(1),
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    (aResultClass == null ? null : aResultClass.getName()) );
        } else {
            // Create the base page.
            ResultSetMetaData resultMetaData = aResultSet.getMetaData();
            int numColumns = resultMetaData.getColumnCount();
            // The page is sized one slot larger than the column count.
            // populatePageFromExposedColumns can add a pxObjClass entry taken from aResultClass
            // when no column carries that property.
            page = (ClipboardPageAPI)ClipboardPageFactory.acquire('D', numColumns + 1);

            // Get the metadata of each exposed column we're going to pass from
            // the result set into the page. Do so only once as it improves the
            // performance dramatically.
            int classColumn = -1;
            // Names are read from metadata once per row rather than once per column access. They
            // are stored zero-based while JDBC counts from 1, and every later call converts with
            // +1. classColumn stays -1 when no column is named pxObjClass. If several columns
            // match, the last one wins.
            String [] columnNames = new String[numColumns];
            for ( int colIdx = 0; colIdx < columnNames.length; ++colIdx ) {
                String columnName = resultMetaData.getColumnName(colIdx + 1);
                if (columnName.equalsIgnoreCase("pxObjClass"))
                    classColumn = colIdx;
                columnNames[colIdx] = columnName;
            }

            // The same zero-based names array and class column index are handed on. The page is
            // passed as a StringMap, but because it is a ClipboardPage the property path with
            // message attachment is used for each column.
            populatePageFromExposedColumns( page, aResultSet, columnNames,
                                            classColumn, aResultClass,
                                            aTrackChangedProperties,
                                            aStripDeletedColumn,
                                            aDateFormat, aDB );
        }

        // Both branches get the current time stamped as the database open time, after population
        // is complete, so a page built from a stream and one built from columns carry the same
        // marker.
        page.setDBOpenTime( new Date() );
        return page;

    } // end of method createPageFromResultSet

    /**
     * Copies every column of the current row into aPage as string values, with pxObjClass handled
     * on its own. When change tracking is on, pxObjClass is written before all other columns;
     * otherwise it is written after them, so the order of puts into the page differs between the
     * two modes. A ClipboardPage gets messages attached to its properties, while a plain StringMap
     * only receives values. aClassColumn is zero-based, or -1 when the row has no pxObjClass
     * column.
     */
    static void populatePageFromExposedColumns( StringMap aPage,
                                                DatabaseResultSet aResultSet,
                                                String [] aColumnNames,
                                                int aClassColumn,
                                                ClassDefinition aResultClass,
                                                boolean aPerformChangeTracking,
                                                boolean aStripDeletedColumn,
                                                DateFormat aDateFormat,
                                                DatabaseImpl aDB )
        throws SQLException {

        // When tracking changes, retrieve and set the pxObjClass column first.
        if (aPerformChangeTracking) {
            // With no pxObjClass column in the row, the class name comes from aResultClass
            // instead. When aResultClass is also null, pxObjClass is simply left unset on the
            // page.
            if (aClassColumn == -1) {
                // Fill in the pxObjClass property with the base-most class that
                // this instance has data for.
                if (aResultClass != null)
                    aPage.putString("pxObjClass", aResultClass.getName());
            } else {
                // Pages go through setResultPropertyFromResultSet so that an unsupported column
                // type becomes a message on the pxObjClass property. A plain StringMap has nowhere
                // to hold such a message, so it only gets the value, or nothing at all when the
                // type is unsupported.
                if (aPage instanceof ClipboardPage) {
                    setResultPropertyFromResultSet(aResultSet, aClassColumn,
                                                   "pxObjClass",
                                                   (ClipboardPage)aPage,
                                                   aDateFormat, aDB);
                } else {
                    setResultStringFromResultSet( aResultSet, aClassColumn,
                                                  "pxObjClass", aPage,
                                                  aDateFormat, aDB );
                }
            }
        }

        // First get all of the database fields that will become properties.
        for ( int columnIdx = 1; columnIdx <= aColumnNames.length; ++columnIdx ) {
            // Each column is read inside its own try, so an SQLException from one column is logged
            // and that column skipped while the rest of the row is still copied. Runtime errors
            // from setResultStringFromResultSet are not caught here and end the whole population.
            try {
                // The class column is written separately before or after this loop, depending on
                // change tracking. Skipping it here keeps it from being written twice.
                if ( columnIdx - 1 == aClassColumn )
                    continue;
                // Columns without a name get an invented one.
                String columnName = aColumnNames[ columnIdx - 1 ];
                boolean invalidColumnName = false;
                // Null or blank names get a position-based name. For example, an unnamed column at
                // zero-based index 3 becomes the property "UNKNOWN_COLUMN_3", and on a
                // ClipboardPage that property also gets a note saying column number 3 has an
                // invalid name.
                if ( columnName == null || columnName.trim().equals( "" ) ) {
                    columnName = new StringBuffer().append( "UNKNOWN_COLUMN_" )
                                                   .append( columnIdx - 1 )
                                                   .toString();
                    invalidColumnName = true;
                }
                // pzDeleted, matched in any case, is dropped only when aStripDeletedColumn is
                // true; otherwise it is copied like any other column. The else below belongs to
                // the inner instanceof test, not to this condition.
                if ( ! aStripDeletedColumn || ! columnName.equalsIgnoreCase("pzDeleted") )
                    if ( aPage instanceof ClipboardPage ) {
                        setResultPropertyFromResultSet( aResultSet, columnIdx-1,
                                                        columnName, (ClipboardPage)aPage,
                                                        aDateFormat, aDB );
                        // The invalid-name note is attached only on the ClipboardPage path. A
                        // plain StringMap gets the value under the invented name with no record
                        // that the name was made up.
                        if ( invalidColumnName )
                            ( (ClipboardPage)aPage ).getProperty( columnName ).addMessage( new StringBuffer().append("Column number ")
                                                                                                             .append(columnIdx - 1)
                                                                                                             .append(" has an invalid name.")
                                                                                                             .toString() );
                    } else
                        setResultStringFromResultSet( aResultSet, columnIdx-1,
                                                      columnName, aPage,
                                                      aDateFormat, aDB );
            } catch ( SQLException dbEx ) {
                // this shouldn't ever happen.
                oLog.warn( "There was a problem accessing a database column; the column will be ignored",
                           dbEx );
            }
        }

        // Without change tracking, pxObjClass is filled in last, using the same
        // column-versus-aResultClass rule as the tracking branch above.
        if ( ! aPerformChangeTracking ) {
            if (aClassColumn == -1) {
                // Fill in the pxObjClass property with the base-most class that
                // this instance has data for.
                if (aResultClass != null)
                    aPage.putString("pxObjClass", aResultClass.getName());
            } else {
                if (aPage instanceof ClipboardPage) {
                    setResultPropertyFromResultSet( aResultSet, aClassColumn,
                                                    "pxObjClass",
                                                    (ClipboardPage)aPage,
                                                    aDateFormat, aDB );
                } else
                    setResultStringFromResultSet( aResultSet, aClassColumn,
                                                  "pxObjClass", aPage,
                                                  aDateFormat, aDB );
            }
        }

    } // populatePageFromExposedColumns

    /** Returns a normalized object that corresponds to a column in a database from
     *  which this page was originally read. Values that already are a String, Boolean,
     *  Timestamp, Byte, Short, BigDecimal, Integer, Long, Float or Double are returned
     *  unchanged; otherwise a String or Timestamp is read according to the column's type.
     *  @param aVal an object whose type, if not one of the types above, must be inferred from the column's type
     *  @param aColumnIdx the zero-based position in the result set
     *  @return the object best representing this object, or null if not possible
     */

    private static Object getNormalizedDBObject( Object aVal,
                                                 DatabaseResultSet aResultSet,
                                                 int aColumnIdx )
        throws SQLException {

        // Values whose Java type is already one of these ten are passed through unchanged, so the
        // driver's own object is used. Anything else, such as a byte array from a binary column or
        // a java.sql.Date, is read again according to the declared column type.
        if ( aVal instanceof String || aVal instanceof Boolean ||
             aVal instanceof Timestamp || aVal instanceof Byte ||
             aVal instanceof Short || aVal instanceof BigDecimal ||
             aVal instanceof Integer || aVal instanceof Long ||
             aVal instanceof Float || aVal instanceof Double )
            return aVal;

        // The zero-based index is converted back to JDBC's 1-based numbering. Note that DATE and
        // TIME do not appear in the cases below, so those column types fall to the default and
        // yield null.
        switch ( aResultSet.getMetaData().getColumnType( aColumnIdx + 1 ) ) {
            // character, binary and numeric types are read as Strings
            case Types.BIT: case Types.TINYINT: case Types.BIGINT: case Types.LONGVARBINARY:
            case Types.VARBINARY: case Types.BINARY: case Types.LONGVARCHAR: case Types.CHAR:
            case Types.NUMERIC: case Types.DECIMAL: case Types.INTEGER: case Types.SMALLINT:
            case Types.FLOAT: case Types.REAL: case Types.DOUBLE: case Types.VARCHAR:
                // For all of these types, getString lets the driver produce the textual form. A
                // binary column therefore reaches the page as whatever string the driver returns
                // for it.
                return aResultSet.getString( aColumnIdx + 1 );

            case Types.TIMESTAMP:
                // TIMESTAMP is the only type read as an object rather than as text.
                // setResultStringFromResultSet later formats it with the caller's DateFormat.
                return aResultSet.getTimestamp( aColumnIdx + 1 );

            // Anything below should never be needed.
            case Types.NULL: case Types.OTHER: case Types.JAVA_OBJECT: case Types.DISTINCT:
            case Types.STRUCT: case Types.ARRAY: case Types.BLOB: case Types.CLOB:
            case Types.REF: default:
                // Null is the signal for an unsupported type. setResultStringFromResultSet reacts
                // by recording a processing status and putting nothing into the page.
                return null;
        }

    } // getNormalizedDBObject

    /**
     * Reads the column at zero-based aColumnIdx into aPage under aPropertyName as a string. It
     * returns null on success. For an unsupported column type it puts nothing into the page and
     * instead returns the tab-joined message parameters (property, database name, table name),
     * which setResultPropertyFromResultSet attaches to the property.
     */
    static String setResultStringFromResultSet( DatabaseResultSet aResultSet,
                                                int aColumnIdx,
                                                String aPropertyName,
                                                StringMap aPage,
                                                DateFormat aDateFormat,
                                                DatabaseImpl aDB )
        throws SQLException {

        // The raw driver object is fetched first. Its Java type decides whether
        // getNormalizedDBObject passes it through or reads the column again by its type.
        Object val = aResultSet.getObject( aColumnIdx + 1 );
        // An SQL NULL still creates the key, with an empty string as its value. A NULL column is
        // therefore indistinguishable on the page from an empty text column.
        if ( val == null )
            aPage.putString( aPropertyName, "" );
        else {
            // Rather than assume that the value will correspond to the column
            // type at runtime, just lift the normalized type that corresponds
            // to the column type.
            Object newVal = getNormalizedDBObject( val, aResultSet, aColumnIdx );
            // An unsupported type is reported through setProcessingStatus, which adds it to the
            // thread's step status or logs it. The returned parameter string becomes this method's
            // result. aDB must be non-null here because its thread is taken without a check.
            if ( newVal == null ) {
                String dbName = aResultSet.getStatement().getConnection().getDBName() ;
                String tableName = aResultSet.getStatement().getTableName();
                String msg = setProcessingStatus( aDB.getThread(),
                                                  sBadColumnTypeMsg,
                                                  new String[] { aPropertyName,
                                                                 dbName,
                                                                 tableName }
                                                );
                // These four warnings are forced, so they appear whatever the log level. They name
                // the database, table and column separately, one per line.
                oLog.warnForced( "Encountered a result set that has a column of an unrecognized type" );
                oLog.warnForced( new StringBuffer().append("\tdatabase:\t").append(dbName).toString() );
                oLog.warnForced( new StringBuffer().append("\ttable:\t").append(tableName).toString() );
                oLog.warnForced( new StringBuffer().append("\tcolumn:\t").append(aPropertyName).toString() );
                return msg;
            } else
                val = newVal;

            // Handle all normalized types.
            if ( val instanceof String )
                aPage.putString( aPropertyName, (String)val );
            else if ( val instanceof Boolean )
                aPage.putString( aPropertyName, ( (Boolean)val ).booleanValue() ? "true" : "false" );
            else if ( val instanceof Timestamp )
                aPage.putString( aPropertyName, aDateFormat.format(new Date(((Timestamp)val).getTime())) );
            else if ( val instanceof Byte || val instanceof Short || val instanceof BigDecimal ||
                      val instanceof Integer || val instanceof Long ||
                      val instanceof Float || val instanceof Double )
                aPage.putString( aPropertyName, val.toString() );
            else
                throw new PRRuntimeError( "Logic error" );
        }

        // Null tells setResultPropertyFromResultSet that there is no message to attach. Booleans
        // were written as "true" or "false", timestamps through aDateFormat, and numbers through
        // toString, so a BigDecimal of 12.50 becomes "12.50".
        return null;

    } // end of method setResultStringFromResultSet

    /**
     * Same as setResultStringFromResultSet, plus error reporting on the page. When the column type
     * is unsupported, the returned parameter string is added as a message on the named property of
     * aPage.
     */
    static void setResultPropertyFromResultSet( DatabaseResultSet aResultSet,
                                                int aColumnIdx,
                                                String aPropertyName,
                                                ClipboardPage aPage,
                                                DateFormat aDateFormat,
                                                DatabaseImpl aDB )
        throws SQLException {

        // Retrieve the value of the column from the result set.
        String msg = setResultStringFromResultSet( aResultSet, aColumnIdx,
                                                   aPropertyName, aPage,
                                                   aDateFormat, aDB );
        // A null result means the value was stored normally and there is nothing to attach.
        if( msg != null )
            aPage.getProperty( aPropertyName ).addMessage( msg );

    } // setResultPropertyFromResultSet

    /**
     * Welds property values to a statement. The list should contain Strings or PreparedStatementInserts.
     * @param aStringList list of property values (Strings or PreparedStatementInserts)
     * @param aColumnList list of Columns matching the values; may be null
     * @param aStmt statement which is being inserted into or where blanks are being filled in with properties
     * @param aThread thread of execution; may be null
     */

    static void fillInStatementFromValList( List aStringList,
                                            List aColumnList,
                                            DatabasePreparedStatement aStmt,
                                            PRThreadImpl aThread )
        throws SQLException, BadTableMappingException {

        // When aColumnList is null, every value is bound with no column, which setStmtInsert
        // treats as a nullable CHAR of unlimited length. When a list is given, it must hold at
        // least as many entries as there are values; otherwise columnIter.next() throws
        // NoSuchElementException.
        Iterator columnIter = ( aColumnList == null ? null : aColumnList.iterator() );
        Iterator valIter = aStringList.iterator();
        PreparedStatementInsert insert;
        // The loop is driven by the values, and parameter positions start at 1. Because
        // setStmtInsert gets a null property here, oversized strings are bound in full and never
        // truncated or reported as too big.
        for ( int insertIdx = 1; valIter.hasNext(); ++insertIdx ) {
            Column column = ( aColumnList == null ? null : (Column)columnIter.next() );
            Object val = valIter.next();

            // straight property values get inserted into the statement
            if ( val instanceof String )
                setStmtInsert( (String)val, null, column, aStmt, insertIdx, true,
                               null, null, aThread );

            // the object should be a PreparedStatementInsert object
            else {
                // Any element that is not a String must be a PreparedStatementInsert; anything
                // else fails here with a ClassCastException.
                insert = (PreparedStatementInsert)val;
                // IN and INOUT entries bind their value. INOUT entries also reach the next test,
                // so a single position can carry both an input value and a registered output.
                if ( insert.getType() == PreparedStatementInsert.Type.oIn ||
                     insert.getType() == PreparedStatementInsert.Type.oInOut )
                    setStmtInsert( insert.getVal(), null, column, aStmt,
                                   insertIdx, true, null, null, aThread );
                // OUT and INOUT positions are registered as VARCHAR outputs. This requires aStmt
                // to actually be a DatabaseCallableStatement, or the cast fails.
                if ( insert.getType() == PreparedStatementInsert.Type.oOut ||
                     insert.getType() == PreparedStatementInsert.Type.oInOut )
                    ( (DatabaseCallableStatement)aStmt )
                     .registerOutParameter( insertIdx, Types.VARCHAR );
            }
        }

    } // end of method fillInStatementFromValList

    /**
     * Writes an entire clipboard instance out to a prepared statement,
     * putting in nulls for items not present.
     * @param aInstancePage clipboard instance to interrogate; serves as the property source
     * @param aInstanceStreamForm stream form of this instance; may be null, in which case it is built when a pzPVStream column is filled in
     * @param aInstanceClass top class for the instance; may be null, but if it isn't, its name is used when reporting a key property that is too big
     * @param aColumnList list of Columns corresponding to columns we're filling in; may not be null
     * @param aTableInfo metadata about the table we're filling in; may not be null
     * @param aStmt statement which is being inserted into or where blanks are being filled in with properties; may not be null
     * @param aThread thread of execution; may be null
     */

    static void fillInStatementFromPageWithStream( ClipboardPage aInstancePage,
                                                   byte [] aInstanceStreamForm,
                                                   ClassDefinitionImpl aInstanceClass,
                                                   List aColumnList,
                                                   TableInformation aTableInfo,
                                                   DatabasePreparedStatement aStmt,
                                                   PRThreadImpl aThread)
        throws InvalidStreamError, SQLException, BadTableMappingException {

        // Columns are bound in list order, so the i-th column fills statement parameter i. The SQL
        // must therefore list its placeholders in the same order as aColumnList.
        Iterator columnIter = aColumnList.iterator();
        Column column;
        for ( int insertIdx = 1; columnIter.hasNext(); ++insertIdx ) {
            column = (Column)columnIter.next();
            String columnName = column.getName();

            // The stream property is treated specially
            if ( columnName.equalsIgnoreCase("pzPVStream") ) {
                // The stream form is built here only when the caller did not supply one.
                // getStreamFormOfPage then deflates it if configured and encrypts it when the
                // page's class asks for that, so the bytes written are the stored form, not the
                // raw page stream.
                byte [] streamBytes = ( aInstanceStreamForm == null ?
                                        getStreamFormOfPage( aInstancePage, aThread ) :
                                        aInstanceStreamForm );
                // A BLOB column is bound as a binary stream with an explicit length. Every other
                // stream column type is bound with setBytes.
                if ( aTableInfo.getStreamType() == Types.BLOB ) {
                    aStmt.setBinaryStream( insertIdx,
                                           new ByteArrayInputStream(streamBytes),
                                           streamBytes.length );
                    if (oLog.isDebugEnabled())
                        oLog.debug( new StringBuffer().append("Set a blob with length ")
                                                      .append(streamBytes.length).toString() );
                } else
                    aStmt.setBytes( insertIdx, streamBytes );
                
                // Every stream write is recorded as a write-blob action. With no thread, or a
                // thread with no database, a fresh bootstrap Reporter is created; otherwise the
                // database's own reporter is used.
                DatabaseConnection connection = aStmt.getConnection();
                Reporter reporter;
                if ( aThread == null )
                    reporter = new Reporter("bootstrap operation", null, null);
                else {
                    DatabaseImpl db = (DatabaseImpl)aThread.getDatabase();
                    if (db == null)
                        reporter = new Reporter("bootstrap operation", null, null);
                    else
                        reporter = db.getReporter();
                }

                // The buffer comes from a shared pool and is returned in finally, so it goes back
                // even if creating or recording the action throws.
                StringBuffer note = StringBufferFactory.acquire(128);
                try {
                    note.append("Wrote blob to database with size ");
                    note.append(streamBytes.length);
                    // substring copies the note into a new String before the pooled buffer is
                    // released. The size reported is the length of the stored (compressed and
                    // possibly encrypted) bytes.
                    Reporter.Action action = reporter.createAction(connection.getID(), aThread, Reporter.Operation.oWriteBlob, streamBytes.length, aStmt.getPreparedStatementSQL(), aStmt.getSQLOperation(), connection.getDBName(), aStmt.getTableName(), aStmt.getInsertList(), null, note.substring(0, note.length()));
                    action.record();
                }
                finally {
                    StringBufferFactory.release(note);
                }
            }

            // Worry about the one field that we should override --pzDeleted
            else if ( columnName.equalsIgnoreCase("pzDeleted") )
                aStmt.setBoolean( insertIdx, false );

            // Some other column--look to the page for the property value
            else {
                // A null property means the page has no such entry. It is then passed to
                // setStmtInsert as a null value, which binds SQL NULL, an empty string or throws,
                // depending on the column.
                ClipboardProperty property = ((ClipboardPageAPI)aInstancePage).getIfPresent(columnName, true, true);
                // Only non-empty properties are checked for mode. A populated property of any mode
                // other than String, for example a page or a list, stops the whole write with
                // WrongModeException naming its mode.
                if ( property != null && !property.isEmpty() && !((ClipboardPropertyAPI)property).isString() )
                    throw new WrongModeException( new StringBuffer().append("property '")
                                                                           .append(columnName)
                                                                           .append("' is defined as a column but is of mode ")
                                                                           .append(property.getModeName())
                                                                           .append(" instead of required mode String")
                                                                           .toString() );
                // The instance class name is passed only so a key property that is too big can be
                // reported with its class. The table name goes into the unsupported-column error.
                setStmtInsert( (property == null ? null : property.getStringValue()), property, column,
                               aStmt, insertIdx, true,
                               ( aInstanceClass == null ? null : aInstanceClass.getName()),
                               aTableInfo.getName(),
                               aThread );
            }
        }

    } // end of method fillInStatementFromPageWithStream

    /**
     * Produces the bytes stored in a pzPVStream column: the page's stream form, deflated when the
     * deflatestreams setting is on, then encrypted according to the page's pxObjClass.
     */
    static byte [] getStreamFormOfPage( ClipboardPage aInstancePage,
                                        PRThreadImpl aThread )
        throws InvalidStreamError {

        // The output byte counter is looked up only when a thread is present. Without a thread,
        // bytes are not counted.
        PALCount counter = null;
        if (aThread != null) {
            PALImpl pal = (PALImpl)aThread.getPAL();
            counter = (PALCount)pal.getStatVal(PALStatistic.oDBBytesOutput);
        }

        byte [] streamBytes = null;
        if (deflate)
            streamBytes = Compress.deflate(((ClipboardPageAPI)aInstancePage).getStreamForm(), counter);
        else {
            // Without deflation, the counter adds the raw stream length directly. With deflation,
            // the counter is handed to Compress.deflate, which does the counting itself.
            streamBytes = ((ClipboardPageAPI)aInstancePage).getStreamForm();
            if (counter != null)
                counter.add(streamBytes.length);
        }

        // Encryption is applied after compression, so an encrypted stored stream is the "{EN}"
        // marker followed by the ciphertext of the deflated bytes. decrypt removes the marker
        // before StorageStreamCommon.inflateStream runs on read.
        streamBytes = encrypt(streamBytes,
            aInstancePage.getString( "pxObjClass" ), aThread);

        return streamBytes;

   } // end of method getStreamFormOfPage

    /**
     * Binds page values to a save statement for a table without a stream column. Missing
     * properties become typed SQL NULLs and pzDeleted is forced to false. With
     * aComplainIfExtraProperties set, it fails when the page holds keys that no column received.
     */
    static void fillInInternalSaveStatementFromPageWithoutStream( StringMap aInstancePage,
                                                                  List aColumnList,
                                                                  DatabasePreparedStatement aStmt,
                                                                  boolean aComplainIfExtraProperties,
                                                                  DatabaseTableImpl aTable,
                                                                  PRThreadImpl aThread )
        throws SQLException, BadTableMappingException {

        // Counts the columns actually filled from the page. It is compared with the page's size to
        // detect properties that have no column.
        int propertyWrittenCount = 0;

        Iterator columnIter = aColumnList.iterator();
        Column column;
        for ( int insertIdx = 1; columnIter.hasNext(); ++insertIdx ) {
            column = (Column)columnIter.next();
            String columnName = column.getName();

            // Any pzDeleted column, in any case, is written as false whatever the page holds, and
            // it is not counted as a written property.
            if ( columnName.equalsIgnoreCase("pzDeleted") )
                aStmt.setBoolean( insertIdx, false );
            else if ( aInstancePage.containsKey( columnName ) ) {
                String val;
                ClipboardProperty property;
                // For a ClipboardPage, the property object is passed along so oversized text can
                // be truncated with a warning or rejected for key properties. For a plain
                // StringMap the property is null, so setStmtInsert binds long values in full.
                if ( aInstancePage instanceof ClipboardPage ) {
                    ClipboardPage instance = (ClipboardPage)aInstancePage;
                    property = instance.getProperty( columnName );
                    val = property.getStringValue();
                } else {
                    val = aInstancePage.getString( columnName );
                    property = null;
                }

                setStmtInsert( val, property, column, aStmt, insertIdx, true,
                               null,
                               aTable,
                               aThread );
                // Only columns bound from the page count; columns set to NULL because the page
                // lacks them do not.
                ++propertyWrittenCount;

            } else
                aStmt.setNull( insertIdx, column.getType() );
        }

        // If we've included more properties somehow than we've found corresponding
        // columns for, then throw an error signalling that this table isn't a valid
        // persistence model for this instance.
        if ( aComplainIfExtraProperties &&
             propertyWrittenCount < aInstancePage.size() ) {
            // Reached only when fewer properties were written than the page holds. It collects
            // each page key that matches no column name.
            StringBuffer extraPropertyList = new StringBuffer();
            String property;

            Iterator propertyIter = aInstancePage.keySet().iterator();
            PROPERTY_ITERATION:
            while ( propertyIter.hasNext() ) {

                property = (String)propertyIter.next();

                // quick check -- is this property represented within our set
                columnIter = aColumnList.iterator();
                while ( columnIter.hasNext() ) {
                    column = (Column)columnIter.next();
                    // This match is exact and case-sensitive, while the first loop used the page's
                    // own containsKey, so a key that differs from its column only in case can be
                    // listed as extra.
                    if ( property.equals(column.getName()) )
                        continue PROPERTY_ITERATION;
                }

                // Names are joined with ", ", so extra keys A and B give "A, B".
                if ( extraPropertyList.length() == 0)
                    extraPropertyList.append( property );
                else
                    extraPropertyList.append( new StringBuffer().append(", ")
                                                                .append( property )
                                                                .toString() );
            }

            // A null table gives empty strings for the table and database names in the error
            // parameters.
            String tableName = ( aTable == null ? "" :
                                       aTable.getFullyQualifiedTableName() );
            String db = ( aTable == null ? "" : aTable.getDBName() );
            // The parameters are, in order, the page's pxObjClass, the table name, the database
            // name and the comma-separated extra property names.
            throw new BadTableMappingException( null, "Database-BadTableMapping-TooManyProperties",
                                                new String[] { aInstancePage.getString( "pxObjClass" ), tableName, db, extraPropertyList.toString() },
                                                30, null, null  );
        }

    } // end of method fillInInternalSaveStatementFromPageWithoutStream


    // Fills in a save statement for an external table. Non-empty pxObjClass and
    // pzInsKey values are written as null; any other page property without a
    // matching column is an error.
    static void fillInExternalSaveStatement( StringMap aInstancePage,
                                             List aColumnList,
                                             DatabasePreparedStatement aStmt,
                                             DatabaseTableImpl aTable,
                                             DatabaseImpl aDB )
        throws SQLException, BadTableMappingException {

        // The set starts with every page key, and keys are removed as their values are actually
        // written. Whatever remains at the end, apart from pzInsKey and pxObjClass, has no column
        // in the external table and causes an exception.
        Set propertiesNotWritten = new HashSet();
        propertiesNotWritten.addAll(aInstancePage.keySet());
        Iterator columnIter = aColumnList.iterator();
        Column column;
        for ( int insertIdx = 1; columnIter.hasNext(); ++insertIdx ) {
            column = (Column)columnIter.next();
            String columnName = column.getName();

            // Get the value
            if ( aInstancePage.containsKey( columnName ) ) {
                String val;
                ClipboardProperty property;
                if ( aInstancePage instanceof ClipboardPage ) {
                    ClipboardPage instance = (ClipboardPage)aInstancePage;
                    property = instance.getProperty( columnName );
                    val = property.getStringValue();
                } else {
                    val = aInstancePage.getString( columnName );
                    property = null;
                }
                // pxObjClass and pzInsKey values are not written; the column is set to null and a status is recorded
                if(( columnName.equalsIgnoreCase("pxObjClass") ||
                     columnName.equalsIgnoreCase("pzInsKey") )  &&
                    val != null && val.length() > 0 ){

                    setProcessingStatus( aDB.getThread(),
                                         "Database-InvalidColumnInExternalTableSetToNull",
                                         new String[]{ aInstancePage.getString( "pzInsKey" ),
                                                       columnName,
                                                       aTable.getDBName(),
                                                       aTable.getFullyQualifiedTableName() } );
                     setStmtInsert( null, property, column, aStmt, insertIdx, true,
                               null,
                               aTable,
                               aDB.getThread() );
                } else{
                    // Ordinary values are bound with aComplainIfCriticalPropertyTruncated false,
                    // so an oversized key-named property in an external table is truncated with a
                    // '+' marker rather than stopping the save.
                    setStmtInsert( val, property, column, aStmt, insertIdx, false,
                               null,
                               aTable,
                               aDB.getThread() );
                    // The key is removed only after a successful bind, so a column whose binding
                    // throws never reaches this line.
                    propertiesNotWritten.remove( columnName );
                }
            } else {
                // Columns the page has no value for are bound as typed NULLs.
                aStmt.setNull( insertIdx, column.getType() );
            }
        }

        // pzInsKey and pxObjClass do not count as unmapped properties.
        propertiesNotWritten.remove("pzInsKey");
        // pxObjClass and pzInsKey are dropped from the leftovers because external tables need not
        // hold them. Example: columns [Name, pxObjClass] and page {pxObjClass="X", Name="a",
        // Extra="b"} leave {pxObjClass, Extra} after the loop, then {Extra}, so the exception
        // lists "Extra".
        propertiesNotWritten.remove("pxObjClass");
        // Any remaining key means the page has data that this external table cannot hold.
        if ( propertiesNotWritten.size() > 0) {
            StringBuffer extraPropertyList = new StringBuffer();
            Iterator propertyIter = propertiesNotWritten.iterator();
            String property;
            while ( propertyIter.hasNext() ) {
                property = (String)propertyIter.next();
                if ( extraPropertyList.length() == 0)
                    extraPropertyList.append( property );
                else
                    extraPropertyList.append( new StringBuffer().append(", ")
                                                                .append( property )
                                                                .toString() );
                }

            String tableName = ( aTable == null ? "" :
                                       aTable.getFullyQualifiedTableName() );
            String db = ( aTable == null ? "" : aTable.getDBName() );
            // The error carries the same parameters as in the internal save: the class, table,
            // database and extra property list.
            throw new BadTableMappingException( null, "Database-BadTableMapping-TooManyProperties",
                                                new String[] { aInstancePage.getString( "pxObjClass" ), tableName, db, extraPropertyList.toString() },
                                                30, null, null  );
        }

    } // end of method fillInExternalSaveStatement

    // Fills in a select statement for an external table, putting in nulls for
    // columns the page has no value for.

    static void fillInExternalTableSelectStatementFromPageWithoutStream( StringMap aInstancePage,
                                                                         List aColumnList,
                                                                         DatabasePreparedStatement aStmt,
                                                                         DatabaseTableImpl aTable,
                                                                         PRThreadImpl aThread )
        throws SQLException, BadTableMappingException {

        // Fills the parameters of a select against an external table. It binds the page values for
        // columns the page has and typed NULLs for the rest, with no pzDeleted override and no
        // extra-property check.
        int propertyWrittenCount = 0;

        Iterator columnIter = aColumnList.iterator();
        Column column;
        for ( int insertIdx = 1; columnIter.hasNext(); ++insertIdx ) {
            column = (Column)columnIter.next();
            String columnName = column.getName();

            // Column names are looked up with the page's own containsKey, so whether the match
            // ignores case depends on the map implementation.
            if ( aInstancePage.containsKey( columnName ) ) {
                String val;
                ClipboardProperty property;
                if ( aInstancePage instanceof ClipboardPage ) {
                    ClipboardPage instance = (ClipboardPage)aInstancePage;
                    property = instance.getProperty( columnName );
                    val = property.getStringValue();
                } else {
                    val = aInstancePage.getString( columnName );
                    property = null;
                }

                setStmtInsert( val, property, column, aStmt, insertIdx, true,
                               null,
                               aTable,
                               aThread );
                ++propertyWrittenCount;

            } else
                aStmt.setNull( insertIdx, column.getType() );
        }

    } // end of method fillInExternalTableSelectStatementFromPageWithoutStream

    /**
     * Converts one string value to the column's JDBC type and binds it at aInsertIdx. It handles
     * trimming, empty values and nullability, numeric and timestamp parsing, and text truncation
     * to the column length. Values that cannot be stored raise BadTableMappingException.
     * aTableName is the table object, used only in error details.
     */
    private static void setStmtInsert( String aPropertyVal,
                                       ClipboardProperty aProperty,
                                       Column aColumn,
                                       DatabasePreparedStatement aStmt,
                                       int aInsertIdx,
                                       boolean aComplainIfCriticalPropertyTruncated,
                                       String aInstanceClass,
                                       DatabaseTableImpl aTableName,
                                       PRThreadImpl aThread )
        throws SQLException, BadTableMappingException {
        int columnType;
        boolean isColumnNullable;
        String columnDisplayName;
        int columnLength;
        String columnCatalog, columnSchema, dbProductColumnTypeName;
        // Without column metadata, the value is treated as a nullable CHAR of unlimited length: an
        // empty value binds NULL and text is never truncated.
        if (aColumn == null) {
            columnType = Types.CHAR;
            isColumnNullable = true;
            columnDisplayName = "<unknown>";
            columnLength = Integer.MAX_VALUE;
            columnCatalog = "";
            columnSchema = "";
            dbProductColumnTypeName = "<unknown>";
        } else {
            columnType = aColumn.getType();
            isColumnNullable = aColumn.isNullable();
            columnDisplayName = (aColumn.getName() == null ? "<unknown>" : aColumn.getName());
            // A negative reported length is taken to mean unlimited, so no truncation happens for
            // that column.
            columnLength = (aColumn.getLength() < 0 ? Integer.MAX_VALUE : aColumn.getLength());
            columnCatalog = (aColumn.getCatalog() == null ? "" : aColumn.getCatalog());
            columnSchema = (aColumn.getSchema() == null ? "" : aColumn.getSchema());
            dbProductColumnTypeName = (aColumn.getDBTypeName() == null ? "<unknown>" : aColumn.getDBTypeName());
        }
        BigDecimal doubleVal;
        Double doubleObjectVal;
        String dateFormatErrorMsg;
        long longVal;
        Timestamp timestampVal;

        // Trimming happens before the empty check, so with the setting 'S' or 'W' a value of "   "
        // becomes "" and is then handled as null. With any other setting it is bound as three
        // spaces.
        if ( aPropertyVal != null )
            switch (trimSetting) {
            case 'S':
                aPropertyVal = aPropertyVal.trim();
                break;
            case 'W': // whitespace
                aPropertyVal = aPropertyVal.trim();
                break;
            default: // none
                break;
            }

        // Empty strings and nulls are treated alike from here on. A page cannot store an empty
        // string distinct from NULL in a nullable column.
        if ( aPropertyVal != null && aPropertyVal.equals("") )
            aPropertyVal = null;
        if ( aPropertyVal == null ) {
            // Nullable columns receive a NULL typed by the column's JDBC type.
            if ( isColumnNullable ) {
                if (oLog.isDebugEnabled())
                    oLog.debug(new StringBuffer().append("Setting insert ").append(aInsertIdx).append(" to  null").toString());
                aStmt.setNull( aInsertIdx, columnType );
            }
            else if (columnType == Types.VARCHAR || columnType == Types.CHAR || columnType == Types.LONGVARCHAR) {
                // Non-nullable text columns receive an empty string instead of NULL. Non-nullable
                // columns of any other type cannot take an empty value and raise the exception
                // below.
                aStmt.setString(aInsertIdx, "");
            }
            else
                throw new BadTableMappingException( new StringBuffer().append("trying to store an empty property ")
                                                             .append(columnDisplayName)
                                                             .append(" to a database column that does not accept nulls")
                                                             .toString() );
        } else {
            // The branch is chosen by the declared JDBC type, not by the value's content. The same
            // string "1" becomes a long, a BigDecimal, a double or text depending on the column.
            switch ( columnType ) {
                case Types.BIT:
                    if (oLog.isDebugEnabled())
                        oLog.debug(new StringBuffer().append("Setting insert ").append(aInsertIdx).append(" to boolean:\t\"").append(aPropertyVal.equals("true")).append("\"").toString());
                    // Only the exact lower-case string "true" binds true. "TRUE", "1" or "yes" all
                    // bind false without error.
                    aStmt.setBoolean( aInsertIdx, aPropertyVal.equals("true") );
                    break;
                case Types.TINYINT: case Types.BIGINT: case Types.SMALLINT: case Types.INTEGER:
                    try {
                        // Integer-family columns are parsed as a long. "42" binds 42, while
                        // "42.0", "1e3" or any value outside the long range throws
                        // NumberFormatException, which is reported as a BadTableMappingException.
                        longVal = Long.parseLong( aPropertyVal );
                        if (oLog.isDebugEnabled())
                            oLog.debug(new StringBuffer().append("Setting insert ").append(aInsertIdx).append(" to long:\t\"").append(longVal).append("\"").toString());
                        aStmt.setLong( aInsertIdx, longVal );
                    } catch( NumberFormatException numberFormat ) {
                        throw new BadTableMappingException( new StringBuffer().append("Cannot write property ")
                                                                     .append(columnDisplayName)
                                                                     .append(" to a decimal column--its value, \"")
                                                                     .append(aPropertyVal)
                                                                     .append("\", is not a decimal")
                                                                     .toString() );
                    }
                    break;
                case Types.LONGVARBINARY: case Types.VARBINARY: case Types.BINARY:
                    if (oLog.isDebugEnabled())
                        oLog.debug(new StringBuffer().append("Setting insert ").append(aInsertIdx).append(" to:\t\"").append(aPropertyVal.equals("true")).append("\"").toString());
                    // Binary columns are bound through setString, leaving the driver to convert
                    // the text to bytes.
                    aStmt.setString( aInsertIdx, aPropertyVal );
                    break;
                case Types.DECIMAL: case Types.FLOAT: case Types.REAL: case Types.NUMERIC:
                    try {
                        // BigDecimal keeps the exact decimal text, so "12.50" keeps its scale.
                        // Exponent forms such as "1E+3" are accepted, while "abc" or "1,000" fail.
                        doubleVal = new BigDecimal(aPropertyVal);
                      if (oLog.isDebugEnabled())
                        oLog.debug(new StringBuffer().append("Setting insert ").append(aInsertIdx).append(" to big decimal:\t\"").append(doubleVal).append("\"").toString());
                        aStmt.setBigDecimal( aInsertIdx, doubleVal);
                    } catch( NumberFormatException numberFormat ) {
                        throw new BadTableMappingException( new StringBuffer().append("Cannot write property ")
                                                                     .append(columnDisplayName)
                                                                     .append(" to a decimal column--its value, \"")
                                                                     .append(aPropertyVal)
                                                                     .append("\", is not a decimal")
                                                                     .toString() );
                    }
                    break;
                case Types.DOUBLE:
                    try {
                        // Double parsing accepts forms such as "1e3", "NaN" and "Infinity". Any
                        // other unparsable text becomes a BadTableMappingException.
                        doubleObjectVal = new Double( aPropertyVal );
                        if (oLog.isDebugEnabled())
                            oLog.debug(new StringBuffer().append("Setting insert ").append(aInsertIdx).append(" to double:\t\"").append(doubleObjectVal).append("\"").toString());
                        aStmt.setDouble( aInsertIdx, doubleObjectVal.doubleValue() );
                    } catch( NumberFormatException numberFormat ) {
                        throw new BadTableMappingException( new StringBuffer().append("Cannot write property ")
                                                                     .append(columnDisplayName)
                                                                     .append(" to a double column--its value, \"")
                                                                     .append(aPropertyVal)
                                                                     .append("\", is not a double")
                                                                     .toString() );
                    }
                    break;
                case Types.TIMESTAMP:
                    long parsedTimestampVal = PRDateFormat.parseIDTtoLong(aPropertyVal);
                    // parseIDTtoLong signals an unparsable date/time by returning Long.MIN_VALUE.
                    // Any other result is taken as epoch milliseconds for the Timestamp.
                    if ( parsedTimestampVal == Long.MIN_VALUE ) {
                        dateFormatErrorMsg = "cannot parse date/time ";
                      throw new BadTableMappingException( new StringBuffer().append(dateFormatErrorMsg).append("\"").append(aPropertyVal).append("\" in property ").append(columnDisplayName).toString() );
                    }
                    timestampVal = new Timestamp(parsedTimestampVal);
                    if (oLog.isDebugEnabled())
                        oLog.debug(new StringBuffer().append("Setting insert ").append(aInsertIdx).append(" to timestamp:\t\"").append(timestampVal).append("\"").toString());
                      aStmt.setTimestamp( aInsertIdx,  timestampVal);
                    break;
                case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR:
                    // Truncation and key-size checks run only when a property object is available
                    // and the value is longer than the column. Values from plain maps or value
                    // lists are bound at full length and left to the database.
                    if ((aProperty != null) && (aPropertyVal.length() > columnLength)) {
                        // pxObjClass, pyClassName, pzInsKey and pxInsName, in any case, are never
                        // silently shortened while the complain flag is on. An oversized value
                        // instead adds a message to the property and aborts the write.
                        if ( ( aComplainIfCriticalPropertyTruncated &&
                               ( aProperty.getName().equalsIgnoreCase("pxObjClass") ||
                                 aProperty.getName().equalsIgnoreCase("pyClassName") ||
                                 aProperty.getName().equalsIgnoreCase("pzInsKey") ||
                                 aProperty.getName().equalsIgnoreCase("pxInsName") ) ) ) {
                            // The message is tab-separated: message name, property name, empty
                            // fields, column length, value length and the value, in that order.
                            StringBuffer message = new StringBuffer("Database-BadTableMapping-KeyPropertyTooBig\t")
                                                          .append( aProperty.getName() );
                            message.append( new StringBuffer().append("\t\t\t")
                                                              .append(columnLength)
                                                              .toString() );
                            message.append( new StringBuffer().append("\t")
                                                              .append( aPropertyVal.length() )
                                                              .toString() );
                            message.append( new StringBuffer().append("\t")
                                                              .append(aPropertyVal)
                                                              .toString() );
                            message.append( "\t\t" );
                            aProperty.addMessage( message.toString() );

                            String dbName = ( aTableName == null ? null : aTableName.getDBName() );
                            String tableName = ( aTableName == null ? null : aTableName.getTableName() );

                            // The exception carries the database and table names when a table is
                            // known, plus the limit, the actual length, the value, the instance
                            // class, and the statement SQL with its inserts.
                            throw BadTableMappingException.createKeyPropertyTooBigException(
                                dbName,
                                tableName,
                                aProperty.getName(),
                                columnLength,
                                aPropertyVal.length(),
                                aPropertyVal,
                                aInstanceClass,
                                "Problem trying to write an instance to the database",
                                aStmt.getPreparedStatementSQL(),
                                aStmt.getInserts() );
                        }

                        oLog.warn( new StringBuffer().append("Trying to store a property value in a column that is too small--it will be truncated; ")
                                                     .append("property: ")
                                                     .append(columnDisplayName)
                                                     .append(", maximum length: ")
                                                     .append(columnLength)
                                                     .append(", value: \"")
                                                     .append(aPropertyVal)
                                                     .append("\".")
                                                     .toString() );

                        // Besides the log warning, a status with the column length, value length
                        // and value is recorded so the truncation is visible on the thread.
                        setProcessingStatus( aThread,
                                             "Database-ColumnTruncated",
                                             new String[] { String.valueOf(columnLength), String.valueOf(aPropertyVal.length()), aPropertyVal } );

                        // The value is cut to one character less than the limit and the '+' marker
                        // is appended, so the result exactly fills the column. For example, a
                        // 12-character "ABCDEFGHIJKL" in a 10-character column becomes
                        // "ABCDEFGHI+".
                        aPropertyVal = new StringBuffer().append(aPropertyVal.substring(0, columnLength - 1))
                                                         .append(oTruncatedColumnMarker)
                                                         .toString();
                    }
                    if (oLog.isDebugEnabled())
                        oLog.debug(new StringBuffer().append("Setting insert ").append(aInsertIdx).append(" to:\t\"").append(aPropertyVal).append("\"").toString());
                    aStmt.setString( aInsertIdx, aPropertyVal );
                    break;

                default:
                    // Every column type not handled above, DATE for example, stops the write. The
                    // error names the database, catalog, schema, table, column, the JDBC type
                    // number and the database's own type name.
                    throw BadTableMappingException.createBadColumnTypeException(
                                                aStmt.getConnection().getDBName(),
                                                columnCatalog,
                                                columnSchema,
                                                (aTableName == null ? null :
                                                 aTableName.getFullyQualifiedTableName()),
                                                columnDisplayName,
                                                (new StringBuffer("JDBC Type ").append(columnType).toString()),
                                                dbProductColumnTypeName,
                                                "Encountered a column type BelvaRex does not support when trying to save an instance to the database",
                                                null, null);
            }
        }

    } // end of method setStmtInsert

    /**
     * Joins the message parameters with tabs and records them under aMsgName. The record goes to
     * the thread's step status when there is one; otherwise it is written to the log. The joined
     * parameter string is returned.
     */
    private static String setProcessingStatus( PRThreadImpl aThread,
                                               String aMsgName,
                                               String [] aMsgParams ) {

        StringBuffer msgParamsBuffer = StringBufferFactory.acquire(1024);
        // Parameters are tab-joined with no leading tab, so {"10", "12", "abc"} becomes
        // "10\t12\tabc".
        for ( int paramIdx = 0; paramIdx < aMsgParams.length; ++paramIdx ) {
            if ( msgParamsBuffer.length() > 0 )
                msgParamsBuffer.append( "\t" );
            msgParamsBuffer.append( aMsgParams[paramIdx] );
        }
        String msgParams = StringBufferFactory.exchangeForString(msgParamsBuffer);

        ProcessingStatus stepStatus = null;
        // When no thread is passed in, the thread bound to the current context is used.
        if ( aThread == null )
            aThread = (PRThreadImpl)ThreadContainer.get();
        if ( aThread != null )
            stepStatus = aThread.getStepStatus();
        // With no step status, the event is logged instead. Without a thread only the raw
        // parameters are logged; with a thread the message is resolved from its name and
        // parameters before logging.
        if ( stepStatus == null ) {
            if ( aThread == null )
                oLog.warn( msgParams );
            else
                oLog.warn(aThread.getMessageEvaluator().getRuleMessage(new StringBuffer().append(aMsgName).append("\t").append(msgParams).toString(), (RuleDependencyInformation)null));
        } else
            stepStatus.add( 20, aMsgName, msgParams );

        // The raw parameter string is returned, not the resolved message text. That string is what
        // setResultPropertyFromResultSet attaches to a property.
        return msgParams;

    }

    /** Populates a page from a blob. The blob must be at the stream position given by its
     *  second argument. The position must be at the row position specified by the
     *  result set's cursor. Returns a StringMap containing no dictionary loading if
     *  aReturnStringMap is true.
     *  @param aResultSet result set positioned at the row with the stream we want
     *  @param aStreamPosition the stream column's position
     *  @param aStreamColumnType the stream column's JDBC column type
     *  @param aDisableDictionaryDuringPopulate true if dictionary use is to be disabled during load, presumably because new dictionaries are on the way
     *  @param aForceV6ResultsPage true if the stream form needs to be rendered into a V6 page even if populated with a V4 stream
     *  @param clazz Pega class corresponding to the base-most class being populated by this stream; used for BLOB statistics
     */

    static StringMap populatePageOrStringMapFromStreamColumn
                         ( DatabaseResultSet aResultSet,
                           int aStreamPosition,
                           int aStreamColumnType,
                           boolean aReturnStringMap,
                           boolean aDisableDictionaryDuringPopulate,
                           boolean aForceV6ResultsPage,
                           String clazz )
        throws BadInstanceDataException, SQLException {

        // Turns one stored stream into a ClipboardPage or, when aReturnStringMap is set, into a
        // plain HashStringMap. The bytes come from getStreamBytes, which handles BLOB versus
        // binary columns and removes encryption. Every read is reported as a read-blob action.
        // Stream errors are rethrown as BadInstanceDataException.
        try {
            // The bytes returned are already decrypted but may still be compressed. The blob size
            // reported below is therefore the decrypted length, not the length stored in the
            // database.
            byte [] streamBytes = getStreamBytes( aResultSet,
                                                  aStreamPosition,
                                                  aStreamColumnType );
            // A row whose stream column is SQL NULL cannot be turned into an instance, so it is
            // rejected instead of producing an empty page.
            if ( streamBytes == null )
                throw new BadInstanceDataException( "Encountered a database record with a null stream (pzPVStream column)" );

            DatabasePreparedStatement stmt = aResultSet.getStatement();
            DatabaseConnection connection = stmt.getConnection();
            PRThread thread = null;
            // The connection's own thread is preferred, and the thread bound to the current
            // context is the fallback. Both may be null during bootstrap, and that case is handled
            // just below.
            thread = connection.getThread();
            if (thread == null)
                thread = ThreadContainer.get();

            // The same reporter choice as on the write path: a fresh bootstrap Reporter when there
            // is no thread or no database, otherwise the database's reporter.
            Reporter reporter;
            if (thread == null)
                reporter = new Reporter("bootstrap operation", null, null);
            else {
                DatabaseImpl db = (DatabaseImpl)thread.getDatabase();
                if (db == null)
                    reporter = new Reporter("bootstrap operation", null, null);
                else
                    reporter = db.getReporter();
            }

            StringBuffer note = StringBufferFactory.acquire(128);
            try {
                note.append("Read blob from database with size ");
                note.append(streamBytes.length);
                // The action records the connection, statement SQL, operation, database, table,
                // inserts and the base class name, so blob reads can be attributed to a class.
                Reporter.Action action = reporter.createAction(connection.getID(), thread, Reporter.Operation.oReadBlob, streamBytes.length, stmt.getPreparedStatementSQL(), stmt.getSQLOperation(), connection.getDBName(), stmt.getTableName(), stmt.getInsertList(), clazz, note.substring(0, note.length()));
                action.record();
            }
            finally
            {
                StringBufferFactory.release(note);
            }

            // The string map path hands the stored bytes straight to StorageStreamCommon.create.
            // It skips page creation and the stream-version counters below.
            if (aReturnStringMap) {
                StorageStream psData = StorageStreamCommon.create(streamBytes, true, (PRThreadImpl)thread);
                StringMap stringMap = new HashStringMap();
                psData.applyToStringMap(stringMap);
                return stringMap;
            }
            streamBytes = StorageStreamCommon.inflateStream( streamBytes, true,
                                                             (PRThreadImpl)thread);
            // The version character is read after inflation, so it reflects the real stream format
            // rather than its compressed wrapper.
            char streamVersion = StorageStreamCommon.getStreamVersion(streamBytes);
            ClipboardPageAPI page;
            // Forcing V6 creates an empty V6 page and adopts the stream into it. Dictionary lookup
            // has to be switched off before adoption, otherwise the adoption would already have
            // used the dictionary.
            if ( aForceV6ResultsPage ) {
                page = (ClipboardPageAPI)ClipboardPageFactory.acquire('6');
                if (aDisableDictionaryDuringPopulate)
                    page.setUseDictionaryLookup(false);
                ((StreamPageImpl)page).adoptStreamForm(streamBytes, true);
            } else
                page =(ClipboardPageAPI) ClipboardPageFactory.acquireAndAdopt( streamBytes,
                                                                     aDisableDictionaryDuringPopulate,
                                                                     true );
            // This static counter is bumped for every page built from a database stream, with or
            // without a thread.
            ++PropertyStream.mTopLevelPagesWithDatabaseStreams;
            // Per-version counters are updated only when a thread with statistics is present.
            // Versions '6' and '5' have their own counters, and any other version character is
            // counted as V4.
            if (thread != null && thread.getPAL() != null)
            {
                if (streamVersion == '6')
                    ++StorageStreamCommon.gV6StreamsReadCount;
                else if (streamVersion == '5')
                    ++StorageStreamCommon.gV5StreamsReadCount;
                else
                    ++StorageStreamCommon.gV4StreamsReadCount;
            }

            return page;

        } catch ( InvalidStreamError ex ) {
            // Stream format problems are rethrown as BadInstanceDataException, keeping the
            // original error as the cause and its message in the text.
            throw new BadInstanceDataException( ex,
                new StringBuffer().append("problem creating a page from a stream: ").append(ex.getMessage())
                                  .toString() );
        }

    } // end of method populatePageOrStringMapFromStreamColumn

    /** Fetches the stream bytes of a given row from a result set. */

    static byte [] getStreamBytes( DatabaseResultSet aResultSet,
                                   int aStreamPosition,
                                   int aStreamColumnType )
        throws BadInstanceDataException, SQLException {

        // Returns the raw stored bytes of the stream column, with encryption removed. A NULL
        // column yields null. aStreamPosition is JDBC's 1-based column index.
        byte [] streamBytes;
        if ( aStreamColumnType == Types.BLOB ) {
            Blob streamBlob = aResultSet.getBlob( aStreamPosition );
            if ( streamBlob == null )
                streamBytes = null;
            else {
                long streamLength = streamBlob.length();
                // A Java byte array is indexed by int, so a blob longer than Integer.MAX_VALUE
                // bytes cannot be read into one and the instance is rejected.
                if ( streamLength > Integer.MAX_VALUE )
                    throw new BadInstanceDataException( new StringBuffer().append("this instance has a stream larger than the maximum allowed length (")
                                                                                                         .append(Integer.MAX_VALUE)
                                                                                                         .append(" bytes)")
                                                                                                         .toString() );
                // Blob positions start at 1, so this reads the whole blob in one call.
                streamBytes = streamBlob.getBytes( 1, (int)streamLength );
            }
        } else
            streamBytes = aResultSet.getBytes( aStreamPosition );
        // Decryption is attempted on every stream. Unmarked or null streams pass through
        // unchanged, which lets plain and encrypted rows sit in the same table.
        return decrypt(streamBytes, aResultSet);

   } // end of method getStreamBytes

  /**
     * @param aPropertyName property name parameter
     * @param aColumnName column name parameter
     * @param aTableInfo table information
     * @return true if a property corresponds to a column, taking into account
     *         the case-sensitivity of the database
     */
    static boolean propertyCorrespondsToColumn ( String aPropertyName,
                                                 String aColumnName,
                                                 TableInformation aTableInfo ) {

        // When the table reports upper-case column names, the property is upper-cased before
        // comparing. For example, "pyLabel" then matches "PYLABEL". Otherwise the match is exact
        // and case-sensitive.
        if ( aTableInfo.storesColumnNamesInUpperCase() )
            return StringUtils.toUpperCase(null, aPropertyName).equals(aColumnName);
        else
            return aPropertyName.equals(aColumnName);

    } // end of method propertyCorrespondsToColumn

    // encrypt the stream based on class properties and service configuration
    private static byte[] encrypt( byte[] stream, String aClassName,
                                   PRThreadImpl aThread ) {
        // is encryption appropriate?
        byte[] encStream = stream;
        // Encryption depends on the class named by the page's pxObjClass. A class that cannot be
        // resolved leaves the stream unencrypted instead of failing the write.
        ClassDefinitionImpl classDef;
        try {
            classDef = ClassMap.getClassMap().getDef(aClassName);
        } catch(BadClassDefinitionException ex) {
            return encStream;
        }
        //bEnc set true if class encrypts BLOBs
        boolean bEnc = classDef.encryptBLOB();
        // Only classes whose definition says to encrypt BLOBs are encrypted.
        if(bEnc) {
            //The cipher supports the encryption
            IPRCipher cipher = PRCryptoImpl.getInstance().getSiteCipher();
            // With no site cipher configured, the stream is stored unencrypted even for classes
            // that ask for encryption.
            if(cipher != null) {
                //encrypt stream
                PALDuration timer = null;
                // With a thread, the encryption count and time statistics are updated. The timer
                // brackets only the cipher call.
                if (aThread != null) {
                    PALImpl pal = (PALImpl)aThread.getPAL();
                    timer = (PALDuration)pal.getStatVal(PALStatistic.oEncryptTime);
                    PALCount counter = (PALCount)pal.getStatVal(PALStatistic.oEncryptCount);
                    counter.increment();
                    timer.startTiming();
                }
                byte [] ba = cipher.encrypt(stream);
                if (timer != null)
                    timer.stopTiming();
                //prefix {EN}
                ByteArrayOutputStream baos =new ByteArrayOutputStream(ba.length+enc.length);
                baos.write(enc, 0, enc.length);
                baos.write(ba, 0, ba.length);
                encStream = baos.toByteArray();
            }
        }
        return encStream;
    }

    //If the stream is encrypted, decrypt it
    private static byte[] decrypt( byte[] stream, DatabaseResultSet aResultSet)
    throws SQLException
    {
        // Streams without the marker, or shorter than it, are returned as they are. This covers
        // null, unencrypted and compressed-only streams.
        byte [] decStream = stream;
        //check for start marker

        boolean bEnc = stream != null &&
            stream.length >= enc.length &&
            stream[0] == enc[0] &&
            stream[1] == enc[1] &&
            stream[2] == enc[2] &&
            stream[3] == enc[3];

        // A marked stream is decrypted only when a site cipher exists. Without one, the bytes are
        // returned still carrying the marker.
        if(bEnc) {
            //The cipher supports the encryption
            IPRCipher cipher = PRCryptoImpl.getInstance().getSiteCipher();
            if(cipher != null) {
               //decrypt stream
               ByteArrayOutputStream baos =new ByteArrayOutputStream(stream.length-enc.length);
               // Only the bytes after the four-byte marker are handed to the cipher.
               baos.write(stream, enc.length, stream.length-enc.length);
               DatabasePreparedStatement stmt = aResultSet.getStatement();
               DatabaseConnection connection = stmt.getConnection();
               PRThread thread = null;
               // The thread is found the same way as in populatePageOrStringMapFromStreamColumn:
               // the connection's thread first, then the one bound to the current context. Its
               // statistics record the decryption count and time.
               thread = connection.getThread();
               if (thread == null)
                   thread = ThreadContainer.get();
               PALImpl pal = (PALImpl)thread.getPAL();
               PALDuration timer = (PALDuration)pal.getStatVal(PALStatistic.oDecryptTime);
               PALCount counter = (PALCount)pal.getStatVal(PALStatistic.oDecryptCount);
               counter.increment();
               timer.startTiming();
               // The timer brackets only the cipher call. The decrypted bytes replace the stored
               // form and go on to inflation and page adoption.
               decStream = cipher.decrypt(baos.toByteArray());
               timer.stopTiming();
            }
        }
        return decStream;
     }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, which is unchecked.
     * That lets the call sit inside the static field initializer for oLog.
     */
    static Class classForName( String className ) {

        try {
            return Class.forName( className );
        } catch ( ClassNotFoundException ex ) {
            throw new NoClassDefFoundError( ex.getMessage() );
        }

    } // end of method classForName

}
