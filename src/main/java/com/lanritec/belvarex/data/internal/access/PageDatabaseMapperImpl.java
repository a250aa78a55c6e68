/*
 * Moves instance data between database rows and clipboard pages or string maps, in both
 * directions. On read, a result-set row becomes a page in one of two ways: the serialized stream
 * in the pzPVStream column is decrypted, inflated and adopted, or each exposed column is copied
 * into a property; Couchbase rows are adopted from their JSON. On write, values are bound to
 * prepared-statement parameters in column order through setStmtInsert, which trims, turns empty
 * values into nulls, truncates or rejects oversized text and converts each value to the column's
 * JDBC type. The pzPVStream column receives the page's stream form, deflated and encrypted per
 * class when configured. Settings read once at class load fix deflation, value trimming and
 * blob-size alerts, and stream reads and writes are recorded as monitoring actions.
 */
package com.lanritec.belvarex.data.internal.access;

import com.couchbase.client.java.document.json.JsonObject;
import com.lanritec.ibm.icu.util.Calendar;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.PageDatabaseMapper;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.clipboard.PropertyStream;
import com.lanritec.belvarex.data.internal.clipboard.StorageStreamCommonImpl;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapImpl;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStorePreparedStatement;
import com.lanritec.belvarex.data.internal.store.DataStoreResultSet;
import com.lanritec.belvarex.data.internal.store.DataStoreResultSetMetaData;
import com.lanritec.belvarex.data.internal.store.DataStoreTableInformation;
import com.lanritec.belvarex.data.internal.store.DataStoreTableKey;
import com.lanritec.belvarex.data.internal.store.DataStoreType;
import com.lanritec.belvarex.data.internal.store.DatabaseCallableStatement;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationImpl;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraBoundStatement;
import com.lanritec.belvarex.data.internal.store.couchbase.CouchbaseResultSetSingleInstance;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.monitor.external.database.IAction;
import com.lanritec.belvarex.monitor.external.database.Reporter;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.crypto.IPRCipher;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.KMSCryptoUtils;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.utils.Base64;

/**
 * Manages mapping of data between the database and the page property value
 * store.
 */
public final class PageDatabaseMapperImpl implements PageDatabaseMapper {
	/**
	 * Registers this class's revision identifier with ModuleVersion when the class is loaded; the
	 * string is otherwise kept only in this constant.
	 */
	private static final String VERSION = ModuleVersion
	    .register("$Id: PageDatabaseMapperImpl.java 195656 2016-06-02 01:53:34Z jdoe $");

	/**
	 * Base list of JDBC column type codes regarded as supported: bit, the integer widths, floating
	 * and decimal numbers, the character types, timestamp and boolean.
	 */
	static final int oSupportedTypes[] = { Types.BIT, Types.TINYINT,
	    Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.FLOAT, Types.REAL,
	    Types.DOUBLE, Types.NUMERIC, Types.DECIMAL, Types.CHAR, Types.VARCHAR,
	    Types.LONGVARCHAR, Types.NVARCHAR, Types.TIMESTAMP, Types.BOOLEAN };

	/**
	 * Further type-code arrays, one array per row index; some rows are empty and several rows
	 * repeat the same codes.
	 */
	protected static final int oPlatformSpecificSupportedTypes[][] = {
	    new int[] { -9 }, new int[] { -9 },
	    new int[] { Types.DATE, Types.CLOB },
	    new int[] { Types.DATE, Types.CLOB }, new int[] { Types.CLOB },
	    new int[0], new int[] { Types.DATE }, new int[0], new int[0],
	    new int[] { 2004 } };

	/**
	 * Message name raised when a column read from a result set has a type that
	 * getNormalizedDBObject cannot map; its parameters are the property, database and table names,
	 * joined with tabs.
	 */
	private static final String BAD_COLUMN_TYPE_MSG = "Database-BadTableMapping-UnsupportedColumnType";
	/**
	 * Appended by truncateValue as the last character of a shortened value, so the stored text
	 * still fits the column while showing that it was cut.
	 */
	private static final char TRUNCATED_COLUMN_MARKER = '+';

	/**
	 * Created eagerly when the class loads; the constructor is private, so callers share this
	 * single instance through getInstance.
	 */
	private static PageDatabaseMapperImpl gSingleton = new PageDatabaseMapperImpl();

	private PageDatabaseMapperImpl() {
	}

	public static PageDatabaseMapperImpl getInstance() {
		return gSingleton;
	}

	private static final LogHelper oLog = new LogHelper(
	    PageDatabaseMapperImpl.class);

	/**
	 * Read once at class load and true unless the setting says otherwise; getStreamFormOfPage
	 * deflates page streams before encrypting them only while this is on.
	 */
	private static final boolean deflate = PREngineProvider.getExec().getSettings()
	    .getAsBoolean("compatibility/deflatestreams", true);

	static {
		// Logs the deflation mode once at class load with infoForced, so the line appears whatever
		// the configured log level.
		if (deflate) {
			oLog.infoForced("DeflateStreams is turned ON.");
		} else {
			oLog.infoForced("DeflateStreams is turned OFF.");
		}
	}

	/**
	 * Turns the blob-read size alert on or off; it is checked only on the page path of the
	 * stream-reading method, not when a StringMap is returned.
	 */
	private static final boolean gAlertBlobSizeReadEnabled = PREngineProvider
	    .getExec().getSettings()
	    .getAsBoolean("alerts/database/blobsizeread/enabled", true);
	/**
	 * The setting is in megabytes and is multiplied by 1,000,000, so the default of 3 gives
	 * 3,000,000 bytes; a read alert fires only when the compressed stream is strictly larger.
	 */
	private static final int gAlertBlobSizeReadMB = PREngineProvider.getExec()
	    .getSettings().getAsInt("alerts/database/blobsizeread/threshold", 3)
	    * 1000000;

	private static final boolean gAlertBlobSizeWrittenEnabled = PREngineProvider
	    .getExec().getSettings()
	    .getAsBoolean("alerts/database/blobsizewritten/enabled", true);
	/**
	 * Same conversion as the read threshold: with the default of 3, a written stream of 3,000,001
	 * bytes or more raises the write alert, while exactly 3,000,000 does not.
	 */
	private static final int gAlertBlobSizeWrittenMB = PREngineProvider.getExec()
	    .getSettings().getAsInt("alerts/database/blobsizewritten/threshold", 3)
	    * 1000000;

	private static final boolean USE_MERGE = DataProviderBridge
			.get().getClassMap().useMerge();

	/**
	 * Only the upper-cased first character of the setting counts. On read, values are trimmed for
	 * 'I' or 'B'; on write, setStmtInsert trims for 'B', 'W' or 'S'. So 'B' trims both ways, 'I'
	 * trims only reads, and the default 'N' never trims.
	 */
	private static final char trimSetting = Character.toUpperCase(PREngineProvider
	    .getExec().getSettings().getSetting("compatibility/trimPropertyValues", "N")
	    .charAt(0));

	/** marker prepended to encrypted blobs */
	private static final byte[] enc = { '{', 'E', 'N', '}' };

	/**
	 * Holds the driver's cursor type code once loadOracleTypes has resolved it by reflection; zero
	 * means not yet resolved, so the lookup runs on the first out-result-set parameter.
	 */
	private static int gOracleTypesCURSOR_dynamicallyLoaded = 0;

	/**
	 * Public entry point that narrows the result set to the internal data-store type and turns any
	 * SQLException from the read into a DatabaseException.
	 */
	@Override
	public ClipboardPage createPageFromDatabaseResultSet(DatabaseResultSetAPI aResultSet, ClassDefinition aResultClass,
			boolean aTrackChangedProperties, boolean aStripDeletedColumn, DateFormat aDateFormat, EngineDatabase aDB)
			throws DatabaseException {
		try {
			return createPageFromResultSet((DataStoreResultSet) aResultSet, aResultClass, aTrackChangedProperties,
					aStripDeletedColumn, aDateFormat, aDB);
		} catch (SQLException sqle) {
			throw new DatabaseException(sqle, "Problems encountered creating page from result set");
		}
	}

	/**
	 * Chooses the reader by result-set type: a Couchbase single-instance result is read as a JSON
	 * document, anything else as relational columns.
	 */
	public ClipboardPage createPageFromResultSet(DataStoreResultSet aResultSet, ClassDefinition aResultClass,
			boolean aTrackChangedProperties, boolean aStripDeletedColumn, DateFormat aDateFormat, EngineDatabase aDB)
			throws SQLException, DatabaseException {
		if (aResultSet instanceof CouchbaseResultSetSingleInstance)
			return createPageFromResultSetNoSql((CouchbaseResultSetSingleInstance) aResultSet, aResultClass,
					aTrackChangedProperties, aStripDeletedColumn, aDateFormat, aDB);
		else
			return createPageFromResultSetDatabase(aResultSet, aResultClass, aTrackChangedProperties,
					aStripDeletedColumn, aDateFormat, aDB);
	}

	/**
	 * returns a ClipboardPage read from the result set.
	 */
	public ClipboardPage createPageFromResultSetDatabase(DataStoreResultSet aResultSet, ClassDefinition aResultClass,
			boolean aTrackChangedProperties, boolean aStripDeletedColumn, DateFormat aDateFormat, EngineDatabase aDB)
			throws SQLException, DatabaseException {
		// Advances the cursor once, so only the current row is read and an empty result gives null
		// rather than a page.
		if (aResultSet.next() == false) {
			return null;
		}

		ClipboardPageAPI page;

		DataStoreResultSetMetaData resultData = aResultSet.getDataStoreMetaData();
		// Only the first column's name picks the path, matched without regard to case. For a
		// stream row, pzTenantId may follow in column 2 and pxCommitDateTime in the next column;
		// for example, selecting pzPVStream, pzTenantId and pxCommitDateTime takes the tenant from
		// column 2 and the commit time from column 3.
		if (resultData.getColumnName(1).equalsIgnoreCase("pzPVStream")) {
			String resultClassName = aResultClass == null ? null : aResultClass.getName();
			// The page comes wholly from the serialized stream in column 1, read as a page (not a
			// StringMap), with dictionary use left on and no redux page forced.
			page = (ClipboardPageAPI) populatePageOrStringMapFromStreamColumn(aResultSet, 1,
					resultData.getColumnType(1), false, false, false, resultClassName);

			// transfer over the pxCommitDateTime if it got fetched
			int commitDateTimeCol = -1;

			if (resultData.getColumnCount() > 1 && "pzTenantId".equalsIgnoreCase(resultData.getColumnName(2))) {
				page.setTenantId(aResultSet.getString(2));
				if (resultData.getColumnCount() > 2 && "pxCommitDateTime".equalsIgnoreCase(resultData.getColumnName(3))) {
					commitDateTimeCol = 3;
				}
			} else {
				if (resultData.getColumnCount() > 1 && "pxCommitDateTime".equalsIgnoreCase(resultData.getColumnName(2))) {
					commitDateTimeCol = 2;
				}
			}

			// The commit time is copied only when a date format is given. getNormalizedDBObject
			// takes a zero-based index, hence the minus one, and values that are neither
			// timestamps nor dates are left off the page.
			if (commitDateTimeCol > 0 && aDateFormat != null) {
				Object commitVal = aResultSet.getObject(commitDateTimeCol);

				commitVal = getNormalizedDBObject(commitVal, aResultSet, commitDateTimeCol - 1);

				if (commitVal instanceof java.sql.Timestamp) {
					// Timestamps are formatted in full with the caller's format, giving the page a
					// text date-time rather than a SQL type.
					page.putString("pxCommitDateTime",
							aDateFormat.format(new java.util.Date(((java.sql.Timestamp) commitVal).getTime())).toString());
				} else if (commitVal instanceof java.sql.Date) {
					// assume that this value was read from a column of type "DATETIME" which can store up to a granularity
					// of DAYS, and return just the first 8 characters of the converted date-time
					// which represent year,month and day of the date-time
					page.putString("pxCommitDateTime", aDateFormat.format(commitVal).substring(0, 8).toString());
				}
			}
		} else {
			DataStoreResultSetMetaData resultMetaData = aResultSet.getDataStoreMetaData();
			int numColumns = resultMetaData.getColumnCount();
			// Without a stream column, an empty page is acquired for the database's thread and
			// filled column by column below.
			page = (ClipboardPageAPI) ClipboardPageFactoryImpl.acquire(aDB.getThread(), false);
			int classColumn = -1;
			String columnNames[] = new String[numColumns];
			// Collects the column names and finds pxObjClass without regard to case; classColumn
			// is zero-based and stays -1 when no such column exists. For columns (pyLabel,
			// pxObjClass) it ends as 1, and with duplicates the last match wins.
			for (int colIdx = 0; colIdx < columnNames.length; colIdx++) {
				String columnName = resultMetaData.getColumnName(colIdx + 1);
				if (columnName.equalsIgnoreCase("pxObjClass")) {
					classColumn = colIdx;
				}
				columnNames[colIdx] = columnName;
			}
			populatePageFromExposedColumns(page, aResultSet, columnNames, classColumn, aResultClass,
					aTrackChangedProperties, aStripDeletedColumn, aDateFormat, aDB);
		}

		// Stamps the page with the time it was read, on both the stream and the column path, after
		// all values are in place.
		page.setDBOpenTime(new java.util.Date());
		return (ClipboardPage) page;
	}

	/**
	 * returns a ClipboardPage read from the result set. NO SQL
	 */
	public ClipboardPage createPageFromResultSetNoSql(CouchbaseResultSetSingleInstance aResultSet, ClassDefinition aResultClass,
			boolean aTrackChangedProperties, boolean aStripDeletedColumn, DateFormat aDateFormat, EngineDatabase aDB)
			throws SQLException, BadInstanceDataException, DatabaseException {

		// As on the relational path, the cursor is advanced once and an empty result gives null.
		if (aResultSet.next() == false) {
			return null;
		}

		JsonObject jsonValue = aResultSet.getResult();

		ClipboardPage page = ClipboardPageFactoryImpl.acquire(aDB.getThread(), false);

		try {
			// The whole JSON document is adopted into the page; a stream parse failure surfaces as
			// an IllegalStateException instead of a database exception.
			page.adoptJSONObject(jsonValue.toString());
		} catch (InvalidStreamError e) {
			throw new IllegalStateException("hit an error", e);
		}

		return page;
	}

	/**
	 * Populates the specified StringMap or ClipboardPage from the specified ResultSet.
	 * The columns in the ResultSet are translated into properties--it is the responsibility of the caller
	 * to ensure that the column names are determined properly (e.g., in the
	 * case of a join) and that only the columns intended to be returned are
	 * included in the result set.
	 */
	public void populatePageFromExposedColumns(StringMap aPage, DataStoreResultSet aResultSet, String[] aColumnNames,
			int aClassColumn, ClassDefinition aResultClass, boolean aPerformChangeTracking, boolean aStripDeletedColumn,
			DateFormat aDateFormat, EngineDatabase aDB) throws SQLException {
		// Falls back to the thread held by ThreadContainer when the database has none; with no
		// thread at all, change tracking is left untouched.
		IPRThread thread = aDB.getThread();
		if (thread == null) {
			thread = (IPRThread) ThreadContainer.get();
		}
		boolean autoChain = false;
		if (thread != null) {
			// Saves the thread's current change-tracking flag and applies the caller's choice for
			// the duration of the copy; the finally block puts the saved flag back even when a
			// copy throws.
			autoChain = thread.getChangeTrackingEnabled();
			thread.setChangeTrackingEnabled(aPerformChangeTracking);
		}
		try {
			// pxObjClass is written before any other column: from its own column when one was
			// found, otherwise from the result class, and not at all when neither exists.
			if (aClassColumn == -1) {
				if (aResultClass != null) {
					aPage.putString("pxObjClass", aResultClass.getName());
				}
			} else {
				// Clipboard pages go through setResultPropertyFromResultSet so that conversion
				// messages attach to the property; plain string maps only receive values.
				if (aPage instanceof ClipboardPage) {
					setResultPropertyFromResultSet(aResultSet, aClassColumn, "pxObjClass", (ClipboardPage) aPage,
							aDateFormat, aDB);
				} else {
					setResultStringFromResultSet(aResultSet, aClassColumn, "pxObjClass", aPage, aDateFormat, aDB, false);
				}
			}

			// Walks JDBC's one-based column positions while aColumnNames and the setter helpers
			// use zero-based indexes, hence the repeated minus one; the class column is skipped
			// because it was already written.
			for (int columnIdx = 1; columnIdx <= aColumnNames.length; columnIdx++) {
				try {
					if ((columnIdx - 1 != aClassColumn)) {
						String columnName = aColumnNames[columnIdx - 1];
						boolean invalidColumnName = false;
						// A null or blank column name becomes a synthetic property name from its
						// zero-based index, so the third column with a blank name is stored as
						// UNKNOWN_COLUMN_2.
						if (columnName == null || columnName.trim().equals("")) {
							columnName = "UNKNOWN_COLUMN_" + (columnIdx - 1);
							invalidColumnName = true;
						}
						// pzDeleted is dropped only when the caller asks for it, while pzTenantId
						// and pzPVStream are never copied into properties on this path.
						if (!aStripDeletedColumn || !columnName.equalsIgnoreCase("pzDeleted")) {
							if (!columnName.equalsIgnoreCase("pzTenantId") && !columnName.equalsIgnoreCase("pzPVStream")) {
								if (aPage instanceof ClipboardPage) {
									setResultPropertyFromResultSet(aResultSet, columnIdx - 1, columnName, (ClipboardPage) aPage,
											aDateFormat, aDB);
								} else {
									setResultStringFromResultSet(aResultSet, columnIdx - 1, columnName, aPage, aDateFormat, aDB,
											false);
								}
								// Marks a synthesized name on clipboard pages with a tab-separated
								// message carrying the zero-based index, for example
								// pyColumnHasBlankName then a tab then 2.
								if (invalidColumnName && aPage instanceof ClipboardPage) {
									((ClipboardPage) aPage).getProperty(columnName)
											.addMessage("pyColumnHasBlankName" + "\t" + (columnIdx - 1));
								}
							}
						}
					}
				} catch (SQLException dbEx) {
					// A failure on one column is logged and that column is left out, so the
					// remaining columns are still copied.
					oLog.warn("There was a problem accessing a database column; the column will be ignored", dbEx);
				}
			}
		} finally {
			if (thread != null) {
				thread.setChangeTrackingEnabled(autoChain);
			}
		}
	}

	/**
	 * Values already of a plain Java type are returned as they are. Anything else is re-read by
	 * the column's JDBC type using aColumnIdx plus one, and a type with no case here yields null,
	 * which callers report as an unsupported column.
	 */
	private Object getNormalizedDBObject(Object aVal, DataStoreResultSet aResultSet, int aColumnIdx) throws SQLException {
		if (aVal instanceof String || aVal instanceof Boolean || aVal instanceof java.sql.Timestamp
				|| aVal instanceof Byte || aVal instanceof Short || aVal instanceof BigDecimal || aVal instanceof Integer
				|| aVal instanceof Long || aVal instanceof Float || aVal instanceof Double) {
			return aVal;
		}
		int jdbcType = aResultSet.getDataStoreMetaData().getColumnType(aColumnIdx + 1);
		switch (jdbcType) {
		case Types.BIT:
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.FLOAT: // JDBC docs: FLOAT maps to DOUBLE!
		case Types.REAL:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.CHAR:
		case Types.BINARY:
		case Types.VARCHAR:
		case Types.VARBINARY:
		case Types.LONGVARCHAR:
		case Types.LONGVARBINARY:
			// Numeric, character and binary columns whose driver object was not a plain type are
			// re-read through getString, so callers get text they can store directly.
			return aResultSet.getString(aColumnIdx + 1);
		case Types.TIMESTAMP: {
			return aResultSet.getTimestamp(aColumnIdx + 1);
		}
		case Types.DATE: {
			// Copies the date's milliseconds through an ICU Calendar and returns a java.sql.Date
			// for the same instant, which callers then format and cut to the date part.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(aResultSet.getDate(aColumnIdx + 1).getTime());
			java.util.Date d = cal.getTime();
			return new java.sql.Date(d.getTime());
		}
		case Types.CLOB: {
			// CLOB columns return the driver's own object so that callers can read its content
			// with readValueFromCLOB.
			return aResultSet.getObject(aColumnIdx + 1);
		}
		default: {
		}
		}
		return null;
	}

	/**
	 * Assumes the statement's connection is a DatabaseConnectionImpl; the returned type is what
	 * the DATE and CLOB branches of setStmtInsert test.
	 */
	private DatabaseInformationImpl.DBType getDatabaseTypeFromEngine(DatabasePreparedStatement aStmt) {
		return ((DatabaseConnectionImpl) aStmt.getConnection()).getDbType();
	}

	/**
	 * Same lookup reached through the result set's statement; an SQLException is logged and turned
	 * into null instead of being thrown.
	 */
	private DatabaseInformationImpl.DBType getDatabaseTypeFromResultSet(DatabaseResultSet aResultSet) {
		try {
			return ((DatabaseConnectionImpl) aResultSet.getStatement().getConnection()).getDbType();
		} catch (SQLException Ex) {
			oLog.error("Failure to retrieve the name of the database in use ", Ex);
		}
		return null;
	}

	/**
	 * Returns null when the value was stored, or the tab-joined message parameters when the column
	 * type is unsupported, so that setResultPropertyFromResultSet can attach them to the property.
	 * aIsClipboardPage selects the identifier-free put on ClipboardPageAPI over the plain
	 * StringMap put.
	 */
	String setResultStringFromResultSet(DataStoreResultSet aResultSet, int aColumnIdx, String aPropertyName, StringMap aPage,
			DateFormat aDateFormat, EngineDatabase aDB, boolean aIsClipboardPage) throws SQLException {
		Object val = aResultSet.getObject(aColumnIdx + 1);
		// A SQL NULL is stored as an empty string, so the property exists but is empty; the
		// clipboard put passes an extra true flag on this path only.
		if (val == null) {
			if (aIsClipboardPage) {
				((ClipboardPageAPI) aPage).putStringNoIdentifierCheck(aPropertyName, "", true);
			}

			else
				aPage.putString(aPropertyName, "");
		} else {
			val = getNormalizedDBObject(val, aResultSet, aColumnIdx);
			if (val == null) {
				// An unmappable column writes nothing to the page: a step-status message is raised
				// and database, table and column are logged before the message is returned.
				String dbName = aResultSet.getStatement().getConnection().getDBName();
				String tableName = aResultSet.getStatement().getTableName();
				String msg = setProcessingStatus(aDB.getThread(), BAD_COLUMN_TYPE_MSG,
						new String[] { aPropertyName, dbName, tableName });
				oLog.warnForced("Encountered a result set that has a column of an unrecognized type");
				oLog.warnForced("\tdatabase:\t" + dbName);
				oLog.warnForced("\ttable:\t" + tableName);
				oLog.warnForced("\tcolumn:\t" + aPropertyName);
				return msg;
			} else if (val instanceof String) {
				String adjustedValue = (String) val;
				// Read-side trimming applies only under the 'I' and 'B' trim settings; other
				// settings keep surrounding spaces from the database.
				if (trimSetting == 'I' || trimSetting == 'B') {
					adjustedValue = adjustedValue.trim();
				}
				if (aIsClipboardPage) {
					((ClipboardPageAPI) aPage).putStringNoIdentifierCheck(aPropertyName, adjustedValue);
				} else
					aPage.putString(aPropertyName, adjustedValue);
			} else if (val instanceof Boolean) {
				if (aIsClipboardPage) {
					((ClipboardPageAPI) aPage).putStringNoIdentifierCheck(aPropertyName,
							((Boolean) val).booleanValue() ? "true" : "false");
				} else
					aPage.putString(aPropertyName, ((Boolean) val).booleanValue() ? "true" : "false");
			} else if (val instanceof java.sql.Timestamp) {
				// The cast requires aDateFormat to be a SimpleDateFormat, whose pattern is reused
				// for java.time. The timestamp's local date-time is read in the JVM default zone
				// and shifted to GMT, so 10:00 read on a UTC+2 host is formatted as 08:00.
				java.sql.Timestamp valTimestamp = (java.sql.Timestamp) val;
				String pattern = ((SimpleDateFormat) aDateFormat).toPattern();
				DateTimeFormatter format = DateTimeFormatter.ofPattern(pattern);
				ZonedDateTime zdt = valTimestamp.toLocalDateTime().atZone(ZoneId.systemDefault())
						.withZoneSameInstant(ZoneId.of("GMT"));
				// Both puts target the same property, and the value left on the page is the GMT
				// text from the second put.
				if (aIsClipboardPage) {
					((ClipboardPageAPI) aPage).putStringNoIdentifierCheck(aPropertyName,
							aDateFormat.format(new java.util.Date(((java.sql.Timestamp) val).getTime())));
					((ClipboardPageAPI) aPage).putStringNoIdentifierCheck(aPropertyName, format.format(zdt));
				} else {
					aPage.putString(aPropertyName,
							aDateFormat.format(new java.util.Date(((java.sql.Timestamp) val).getTime())));
					aPage.putString(aPropertyName, format.format(zdt));
				}
			} else if (val instanceof java.sql.Date) {
				// The caller's format is replaced by the database's local time-zone format, and
				// only the first eight characters of the result are kept.
				aDateFormat = aDB.getLocalTimeZoneDateFormat();

				// assume that this value was read from a column of type "DATETIME" which can store up to a granularity
				// of DAYS, and return just the first 8 characters of the converted date-time
				// which represent year,month and day of the date-time
				if (aIsClipboardPage) {
					((ClipboardPageAPI) aPage).putStringNoIdentifierCheck(aPropertyName,
							aDateFormat.format(val).substring(0, 8));
				} else
					aPage.putString(aPropertyName, aDateFormat.format(val).substring(0, 8));
			} else if (val instanceof Byte || val instanceof Short || val instanceof BigDecimal || val instanceof Integer
					|| val instanceof Long || val instanceof Float || val instanceof Double) {
				// Numbers are stored through toString, so a BigDecimal keeps its scale as text,
				// for example 12.50 rather than 12.5.
				if (aIsClipboardPage) {
					((ClipboardPageAPI) aPage).putStringNoIdentifierCheck(aPropertyName, val.toString());
				} else
					aPage.putString(aPropertyName, val.toString());
			} else if (val instanceof Clob) {
				// CLOB text is read in full, line by line, before the same read-side trimming as
				// plain strings is applied.
				String adjustedValue = readValueFromCLOB((Clob) val);
				if (trimSetting == 'I' || trimSetting == 'B') {
					adjustedValue = adjustedValue.trim();
				}
				if (aIsClipboardPage) {
					((ClipboardPageAPI) aPage).putStringNoIdentifierCheck(aPropertyName, adjustedValue);
				} else
					aPage.putString(aPropertyName, adjustedValue);
			} else {
				// Reached only when the normalized value is of a type none of the branches above
				// handle.
				throw new PRRuntimeError("Logic error");
			}
		}
		return null;
	}

	/**
	 * Returns an empty string for a null CLOB. Lines are joined with a single newline and readLine
	 * drops the original line endings, so "a\r\nb\n" is read as "a\nb".
	 */
	public static String readValueFromCLOB(Clob aClob) throws SQLException {
		Reader clobReader = null;
		BufferedReader br = null;

		String propValue = "";

		if (aClob == null) {
			return propValue;
		}

		try {
			boolean isFirstLine = true;

			// The builder comes from StringBuilderFactory and is handed back through
			// exchangeForString, which also yields the result.
			clobReader = aClob.getCharacterStream();
			br = new BufferedReader(clobReader); // wraps a reader
			String line;
			StringBuilder sb = StringBuilderFactory.acquire();

			while ((line = br.readLine()) != null) {
				if (isFirstLine) {
					isFirstLine = false;
				} else {
					sb.append('\n');
				}
				sb.append(line);
			}

			propValue = StringBuilderFactory.exchangeForString(sb);

		} catch (IOException e) {
			throw new PRRuntimeError("I/O error reading in CLOB column.", e);

		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (clobReader != null) {
					clobReader.close();
				}
				aClob.free();
			} catch (IOException e) {
				throw new PRRuntimeError("I/O error closing CLOB reader.", e);
			}
		}
		return propValue;
	}

	/**
	 * Writes the value through the string path in clipboard mode, then attaches any returned
	 * unsupported-type message to the target property.
	 */
	void setResultPropertyFromResultSet(DataStoreResultSet aResultSet, int aColumnIdx, String aPropertyName,
			ClipboardPage aPage, DateFormat aDateFormat, EngineDatabase aDB) throws SQLException {
		String msg = setResultStringFromResultSet(aResultSet, aColumnIdx, aPropertyName, aPage, aDateFormat, aDB, true);
		if (msg != null) {
			aPage.getProperty(aPropertyName).addMessage(msg);
		}

	}

	/**
	 * Must only be used for blob storage
	 */
	@Override
	public void fillInStatementFromValListWithBlob(List aStringList, List aColumnList, TableInformation aTableInfo,
			DatabasePreparedStatement aStmt, IPRThread aThread)
					throws SQLException, BadTableMappingException {
		// Walks the value list and the column list side by side, binding parameters from position
		// 1; each value consumes one column, so the column list must hold at least as many entries
		// as the value list.
		Iterator columnIter = (aColumnList == null ? null : aColumnList.iterator());
		Iterator propertyIter = aStringList.iterator();
		int insertIdx = 1;
		while (propertyIter.hasNext()) {
			Column column = (aColumnList == null ? null : (Column) columnIter.next());
			Object insert = propertyIter.next();

			String columnName = column.getName();
			// The stream column expects its value as a byte array; a BLOB-typed stream column is
			// bound as a binary stream with an explicit length, and any other stream type through
			// setBytes.
			if (columnName.equalsIgnoreCase("pzPVStream")) {
				byte[] streamBytes = null;

				try {
					streamBytes = (byte[]) insert;
				} catch (ClassCastException ex) {
					oLog.infoForced("Cast exception on column :" + columnName);
				}

				if (aTableInfo.getStreamType() == java.sql.Types.BLOB) {
					aStmt.setBinaryStream(insertIdx, new ByteArrayInputStream(streamBytes), streamBytes.length);
					if (oLog.isDebugEnabled()) {
						oLog.debug("Set a blob with length " + streamBytes.length);
					}
				} else {
					aStmt.setBytes(insertIdx, streamBytes);
				}
			} else if (insert instanceof String) {
				setStmtInsert((String) insert, null, column, (DataStorePreparedStatement) aStmt, insertIdx, true, null, null,
						aThread, false);
			} else {
				PreparedStatementInsert preparedStmtInsert = (PreparedStatementInsert) insert;
				// oIn binds the value only, oInOut binds it and registers an output, oOut
				// registers an output only, and oOutResultSet registers a cursor output; all out
				// parameters except cursors are registered as VARCHAR here.
				if (preparedStmtInsert.getType() == PreparedStatementInsert.Type.oIn) {
					setStmtInsert(preparedStmtInsert.getVal(), null, column, (DataStorePreparedStatement) aStmt, insertIdx, true,
							null, null, aThread, false);
				} else if (preparedStmtInsert.getType() == PreparedStatementInsert.Type.oInOut) {
					setStmtInsert(preparedStmtInsert.getVal(), null, column, (DataStorePreparedStatement) aStmt, insertIdx, true,
							null, null, aThread, true);
				}

				if (preparedStmtInsert.getType() == PreparedStatementInsert.Type.oOut
						|| preparedStmtInsert.getType() == PreparedStatementInsert.Type.oInOut) {
					((DatabaseCallableStatement) aStmt).registerOutParameter(insertIdx, java.sql.Types.VARCHAR);
				} else if (preparedStmtInsert.getType() == PreparedStatementInsert.Type.oOutResultSet) {
					// The cursor type code is resolved from the driver by reflection on first use
					// and cached in the static field for later calls.
					if (gOracleTypesCURSOR_dynamicallyLoaded == 0) {
						loadOracleTypes();
					}
					((DatabaseCallableStatement) aStmt).registerOutParameter(insertIdx, gOracleTypesCURSOR_dynamicallyLoaded);
				}
			}
			insertIdx++;
		}
	}

	/**
	 * Same walk as the BLOB variant but without stream handling. Out parameters are registered
	 * with the column's own JDBC type, and the positions of cursor outputs are returned, or null
	 * when there are none.
	 */
	public List<Integer> fillInDataStoreStatementFromValList(List aStringList, List aColumnList,
			DataStorePreparedStatement aStmt, IPRThread aThread)
					throws SQLException, BadTableMappingException {
		List resultSetIndexes = null;

		Iterator columnIter = (aColumnList == null ? null : aColumnList.iterator());
		Iterator propertyIter = aStringList.iterator();
		int insertIdx = 1;
		while (propertyIter.hasNext()) {
			Column column = (aColumnList == null ? null : (Column) columnIter.next());
			Object insert = propertyIter.next();

			if (insert instanceof String) {
				setStmtInsert((String) insert, null, column, aStmt, insertIdx, true, null, null, aThread, false);
			} else {
				PreparedStatementInsert preparedStmtInsert = (PreparedStatementInsert) insert;
				if (preparedStmtInsert.getType() == PreparedStatementInsert.Type.oIn) {
					setStmtInsert(preparedStmtInsert.getVal(), null, column, aStmt, insertIdx, true, null, null, aThread,
							false);
				} else if (preparedStmtInsert.getType() == PreparedStatementInsert.Type.oInOut) {
					setStmtInsert(preparedStmtInsert.getVal(), null, column, aStmt, insertIdx, true, null, null, aThread,
							true);
				}
				if (preparedStmtInsert.getType() == PreparedStatementInsert.Type.oOut
						|| preparedStmtInsert.getType() == PreparedStatementInsert.Type.oInOut) {
					((DatabaseCallableStatement) aStmt).registerOutParameter(insertIdx, column.getType());
				} else if (preparedStmtInsert.getType() == PreparedStatementInsert.Type.oOutResultSet) {

					if (gOracleTypesCURSOR_dynamicallyLoaded == 0) {
						loadOracleTypes();
					}
					((DatabaseCallableStatement) aStmt).registerOutParameter(insertIdx, gOracleTypesCURSOR_dynamicallyLoaded);

					// The returned positions are one-based statement indexes; for values (String,
					// oOutResultSet, oIn) the list is [2].
					if (resultSetIndexes == null) {
						resultSetIndexes = new ArrayList<Integer>();
					}
					resultSetIndexes.add(new Integer(insertIdx)); // these are 1-based indices on the Prepared Statement within the database.
				}
			}
			insertIdx++;
		}
		return resultSetIndexes;
	}

	/**
	 * Fills in a statement from a list of insert items.
	 */
	@Override
	public List<Integer> fillInStatementFromValList(List aStringList, List aColumnList, DatabasePreparedStatement aStmt,
			IPRThread aThread)
					throws SQLException, BadTableMappingException {
		// Interface entry point that narrows the statement to the data-store type and returns the
		// cursor positions from that method.
		return fillInDataStoreStatementFromValList(aStringList, aColumnList, (DataStorePreparedStatement) aStmt, aThread);
	}

	// Looks up OracleTypes.CURSOR by reflection.
	private void loadOracleTypes() {
		// Resolves the CURSOR constant of the driver class by name so that the driver is needed
		// only when a cursor is actually registered; every reflection failure is rethrown as
		// PRRuntimeException with the cause attached.
		try {
			Class oraTypes = Class.forName("oracle.jdbc.driver.OracleTypes");
			Field fldCursorConst = oraTypes.getField("CURSOR");
			gOracleTypesCURSOR_dynamicallyLoaded = fldCursorConst.getInt(null);
		} catch (ClassNotFoundException cnf) {
			throw new PRRuntimeException("Error while attempting to resolve OracleTypes.CURSOR dynamically.", cnf);
		} catch (SecurityException e) {
			throw new PRRuntimeException("Error while attempting to resolve OracleTypes.CURSOR dynamically.", e);
		} catch (NoSuchFieldException e) {
			throw new PRRuntimeException("Error while attempting to resolve OracleTypes.CURSOR dynamically.", e);
		} catch (IllegalArgumentException e) {
			throw new PRRuntimeException("Error while attempting to resolve OracleTypes.CURSOR dynamically.", e);
		} catch (IllegalAccessException e) {
			throw new PRRuntimeException("Error while attempting to resolve OracleTypes.CURSOR dynamically.", e);
		}
	}

	/**
	 * Fills in the specifified database statement with the clipboard instance values. The clipboard instance values
	 * are retrieved either directly from the specified StringMap or from the specified byte[] that is the stream form
	 * of the specified page, as indicated by the specified table information.
	 * <p>
	 * @param aInstancePage        the StringMap containing clipboard property values, or null if direct values
	 *                                aren't supplied (e.g., for blob storage)
	 * @param aInstanceStreamForm  the byte[] form of the clipboard values if a byte[] is required, or null if it is
	 *                                not.
	 * @param aInstanceClass       the class of the instance being described, or null if aInstancePage is supplied as a
	 *                                ClipboardPage (and, hence, the class name is known already).
	 * @param aColumnList          the list of column definitions for the statement
	 * @param aTableInfo           the description of the table supporting the database statement
	 * @param aStmt                the statement
	 * @param aThread              the thread kicking off the operation, for error reporting purposes
	 * <p>
	 * @exception InvalidStreamError     if there is problem extracting the page values out of the stream
	 * @exception SQLException           if there are problems invoking statement methods
	 * @exception BadTableMappingException   if there is some problem associated with invalid table metadata of some
	 *                                   kind
	 */
	@Override
	public void fillInStatementFromPageWithStream(ClipboardPage aInstancePage, byte[] aInstanceStreamForm, ClassDefinition aInstanceClass, List<Column> aColumnList, TableInformation aTableInfo, DatabasePreparedStatement aStmt, IPRThread aThread)throws  InvalidStreamError, SQLException, BadTableMappingException {
		// Binds one parameter per column in list order. The stream column gets the page's byte
		// form, pzDeleted is always false and pzTenantId gets the requestor's tenant hash; every
		// other column is matched to a page property of the same name.
		Iterator columnIter = aColumnList.iterator();
		int insertIdx = 1;
		while (columnIter.hasNext()) {
			Column column = (Column) columnIter.next();
			String columnName = column.getName();

			if (columnName.equalsIgnoreCase("pzPVStream")) {
				// A caller-supplied stream is used as given; otherwise the page is serialized
				// here, which also removes pxCommitDateTime from the page and may deflate and
				// encrypt.
				byte[] streamBytes =
						(aInstanceStreamForm == null ? getStreamFormOfPage(aInstancePage, true, aThread) : aInstanceStreamForm);

				if (aTableInfo.getStreamType() == java.sql.Types.BLOB) {
					DatabaseInformationImpl dbInfo = ((TableInformationImpl) aTableInfo).getDBInfo();
					DatabaseConfiguration.MergeValue mergeOverride = dbInfo.getDBConfig().getMerge();
					// An explicit True or False merge setting on the database configuration wins;
					// Default defers to the class map's view of whether this database supports
					// merge.
					boolean mergeSupported = (mergeOverride != DatabaseConfiguration.MergeValue.Default)
							? mergeOverride == DatabaseConfiguration.MergeValue.True
							: DataProviderBridge.get().getClassMap().isMergeSupported(dbInfo);
					boolean hasAreaColumn = ((TableInformationImpl) aTableInfo).hasTenantId();
					boolean useSetBinaryStream = mergeSupported || hasAreaColumn;
					if (useSetBinaryStream) {
						// With merge support or a tenant id column, the stream is set without a length.
						((DatabasePreparedStatementImpl) aStmt).setBinaryStream(insertIdx, new ByteArrayInputStream(streamBytes));
					} else {
						// Without merge support or a tenant column, the stream is bound with its
						// length, for example 2048 for a 2048-byte stream.
						aStmt.setBinaryStream(insertIdx, new ByteArrayInputStream(streamBytes), streamBytes.length);
					}
					if (oLog.isDebugEnabled()) {
						oLog.debug("Set a blob with length " + streamBytes.length);
					}
				} else {
					aStmt.setBytes(insertIdx, streamBytes);
				}

				DataStoreConnection connection = (DataStoreConnection) aStmt.getConnection();
				Reporter reporter;
				// Chooses the reporter: the thread's database reporter when both thread and
				// database exist, otherwise a bootstrap reporter.
				if (aThread == null) {
					reporter = PREngineProvider.getMon().ctorReporter("bootstrap operation", null, null);
				} else {
					EngineDatabase db = (EngineDatabase) aThread.getDatabase();
					if (db == null) {
						reporter = PREngineProvider.getMon().ctorReporter("bootstrap operation", null, null);
					} else {
						reporter = db.getReporter();
					}
				}
				StringBuilder note = StringBuilderFactory.acquire(128);
				try {
					note.append("Wrote blob to database with compressed size ");
					note.append(streamBytes.length);
					// Records the blob write as a monitoring action carrying the compressed size,
					// SQL, operation, database, table, inserts and class name.
					IAction action = reporter.createAction(connection.getID(), aThread,
							PREngineProvider.getMon().opFinder().getWriteBlob(), streamBytes.length, aStmt.getPreparedStatementSQL(),
							aStmt.getSQLOperation(), connection.getDBName(), aStmt.getTableName(),
							aStmt.getInsertList(), aInstanceClass == null ? null : aInstanceClass.getName(),
							note.substring(0, note.length()));
					action.record();
					// The PEGA0040 alert compares the compressed size to the byte threshold; it
					// reads pzInsKey only when aInstancePage is non-null.
					if (gAlertBlobSizeWrittenEnabled && streamBytes.length > gAlertBlobSizeWrittenMB) {
						String insKey = aInstancePage == null ? null : aInstancePage.getStringIfPresent("pzInsKey");
						note.append(". pzInsKey: ").append(insKey);
						oLog.alert("PEGA0040", note.toString(), streamBytes.length, gAlertBlobSizeWrittenMB,
								null, null);
					}
				} finally {
					StringBuilderFactory.release(note);
				}

			} else if (columnName.equalsIgnoreCase("pzDeleted")) {
				aStmt.setBoolean(insertIdx, false);
			} else if (columnName.equalsIgnoreCase("pzTenantId")) {
				// Without a thread the literal tenant "shared" is bound; with one, the requestor's
				// tenant hash.
				String tenantIDHash = aThread == null ? "shared"
						: aThread.getRequestor().getTenantIDHash();
				aStmt.setString(insertIdx, tenantIDHash);
			} else {
				// Looks up the property only if it is already present, so nothing is created on
				// the page; the two true flags are passed through to getIfPresent unchanged.
				ClipboardProperty property = ((ClipboardPageAPI) aInstancePage).getIfPresent(columnName, true, true);

				if (property != null && property.isEmpty() == false) {
					char mode = property.getMode();
					// Single-value mode 's' binds the property's string. Modes 'S', 'G' and 'L'
					// bind a null value, so the column gets SQL NULL, or an empty string if it is
					// a non-nullable text column; any other mode throws WrongModeException.
					if (mode == 's') {
						setStmtInsert((property == null ? null : property.getStringValue()), property, column, (DataStorePreparedStatement) aStmt,
								insertIdx, true, (aInstanceClass == null ? null : aInstanceClass.getName()), ((TableInformationImpl)aTableInfo).getKey(),
								aThread, false);
					} else if (mode == 'S' || mode == 'G' || mode == 'L') {
						setStmtInsert(null, property, column, (DataStorePreparedStatement) aStmt, insertIdx, true,
								aInstanceClass == null ? null : aInstanceClass.getName(), ((TableInformationImpl)aTableInfo).getKey(), aThread,
								false);
					} else {
						throw new WrongModeException("property '" + columnName + "' is defined as a column"
								+ " but is of mode " + property.getModeName() + " instead of required mode String");
					}
				} else {
					// Absent or empty properties still bind a parameter: the string value of an
					// empty property, or null for an absent one, with null and empty both ending
					// up as null inside setStmtInsert.
					setStmtInsert((property == null ? null : property.getStringValue()), property, column, (DataStorePreparedStatement) aStmt,
							insertIdx, true, (aInstanceClass == null ? null : aInstanceClass.getName()), ((TableInformationImpl)aTableInfo).getKey(),
							aThread, false);
				}
			}
			insertIdx++;
		}
	}
	/**
	 * Data-store variant of the previous method: the stream is always bound through setBytes,
	 * there is no tenant-column branch, and property lookup uses the single-argument getIfPresent.
	 */
	public void fillInDataStoreStatementFromPageWithStream(ClipboardPage aInstancePage, byte[] aInstanceStreamForm,
			ClassDefinition aInstanceClass, List<Column> aColumnList, DataStoreTableInformation aTableInfo, DataStorePreparedStatement aStmt,
			IPRThread aThread)
					throws InvalidStreamError, SQLException, BadTableMappingException {
		Iterator columnIter = aColumnList.iterator();
		int insertIdx = 1;
		while (columnIter.hasNext()) {
			Column column = (Column) columnIter.next();
			String columnName = column.getName();

			if (columnName.equalsIgnoreCase("pzPVStream")) {
				byte[] streamBytes =
						(aInstanceStreamForm == null ? getStreamFormOfPage(aInstancePage, true, aThread) : aInstanceStreamForm);

				if (aTableInfo.getStreamType() == java.sql.Types.BLOB) {
					if (oLog.isDebugEnabled()) {
						oLog.debug("Set a blob with length " + streamBytes.length);
					}
				}
				// A null stream leaves this parameter unbound, while the BLOB check above only
				// affects debug logging.
				if (streamBytes != null) {
					aStmt.setBytes(insertIdx, streamBytes);
				}

				DataStoreConnection connection = aStmt.getConnection();
				Reporter reporter;
				if (aThread == null) {
					reporter = PREngineProvider.getMon().ctorReporter("bootstrap operation", null, null);
				} else {
					EngineDatabase db = (EngineDatabase) aThread.getDatabase();
					if (db == null) {
						reporter = PREngineProvider.getMon().ctorReporter("bootstrap operation", null, null);
					} else {
						reporter = db.getReporter();
					}
				}
				StringBuilder note = StringBuilderFactory.acquire(128);
				try {
					note.append("Wrote blob to database with compressed size ");
					note.append(streamBytes.length);
					IAction action = reporter.createAction(connection.getID(), aThread,
							PREngineProvider.getMon().opFinder().getWriteBlob(), streamBytes.length, aStmt.getPreparedStatementSQL(),
							aStmt.getSQLOperation(), connection.getDBName(), aStmt.getTableName(),
							aStmt.getInsertList(), aInstanceClass == null ? null : aInstanceClass.getName(),
							note.substring(0, note.length()));
					action.record();
					if (gAlertBlobSizeWrittenEnabled && streamBytes.length > gAlertBlobSizeWrittenMB) {
						// Unlike the database variant, the page itself is read here for pzInsKey.
						String insKey = aInstancePage.getStringIfPresent("pzInsKey");
						note.append(". pzInsKey: ").append(insKey);
						oLog.alert("PEGA0040", note.toString(), streamBytes.length, gAlertBlobSizeWrittenMB,
								null, null);
					}
				} finally {
					StringBuilderFactory.release(note);
				}

			} else if (columnName.equalsIgnoreCase("pzDeleted")) {
				// pzDeleted is always written as false on save.
				aStmt.setBoolean(insertIdx, false);
			} else {
				ClipboardProperty property = ((ClipboardPageAPI) aInstancePage).getIfPresent(columnName);

				if (property != null && property.isEmpty() == false) {
					char mode = property.getMode();
					if (mode == 's') {
						setStmtInsert((property == null ? null : property.getStringValue()), property, column, aStmt,
								insertIdx, true, (aInstanceClass == null ? null : aInstanceClass.getName()), aTableInfo.getKey(),
								aThread, false);
					} else if (mode == 'S' || mode == 'G' || mode == 'L') {
						setStmtInsert(null, property, column, aStmt, insertIdx, true,
								aInstanceClass == null ? null : aInstanceClass.getName(), aTableInfo.getKey(), aThread, false);
					} else {
						throw new WrongModeException("property '" + columnName + "' is defined as a column"
								+ " but is of mode " + property.getModeName() + " instead of required mode String");
					}
				} else {
					setStmtInsert((property == null ? null : property.getStringValue()), property, column, aStmt, insertIdx, true,
							(aInstanceClass == null ? null : aInstanceClass.getName()), aTableInfo.getKey(), aThread, false);
				}
			}
			insertIdx++;
		}
	}
	
	/**
	 * Removes pxCommitDateTime from the caller's page before serializing, so the commit time never
	 * enters the stored stream; the page is changed as a side effect.
	 */
	byte[] getStreamFormOfPage(ClipboardPage aInstancePage, boolean aCalculateChecksum, IPRThread aThread)
			throws InvalidStreamError {
		aInstancePage.remove("pxCommitDateTime");
		PALCount counter = null;
		// The thread's database-bytes-output counter is handed to the compressor when deflating,
		// or increased by the raw stream length otherwise; without a thread nothing is counted.
		if (aThread != null) {
			IPAL pal = (IPAL) aThread.getPAL();
			counter = (PALCount) pal
					.getStatVal(PREngineProvider.getMon().getPALStatFinder().getDBBytesOutput());
		}
		byte[] streamBytes = null;
		ClipboardPageAPI.GetStreamFormParameter params = new ClipboardPageAPI.GetStreamFormParameter();
		params.mCalculateChecksum = aCalculateChecksum;
		if (deflate) {
			streamBytes = CompressImpl
					.getInstance().deflate(((ClipboardPageAPI) aInstancePage).getStreamForm(params), counter);
		} else {
			streamBytes = ((ClipboardPageAPI) aInstancePage).getStreamForm(params);
			if (counter != null) {
				counter.add(streamBytes.length);
			}
		}
		// Encrypt the stream if the class requires it
		streamBytes = encrypt(streamBytes, aInstancePage.getString("pxObjClass"), aThread);

		return streamBytes;
	}

	/**
	 * Fills in a statement with database values and places on batch of statements to be executed.
	 * The database values are read from the specified StringMap. This method is to be called only for
	 * cases where LOB is NOT a direct column mapping, for instance HelloWorld-Data-Stock,
	 * Data-FeeExpense etc
	 *
	 * @param aInstancePage            the StringMap containing clipboard property values
	 * @param aColumnList              the list of column definitions for the statement
	 * @param aStmt                    the statement in which to fill in values
	 * @param aComplainIfExtraProperties   if true, then throw a BadTableMappingException if there are strings yet to
	 *                                     be bound after every column in the statement has been assigned a value.
	 * @param aTable                   the name of the table containing the database scheme being mapped (used to
	 *                                     generate helpful exception messages, so can be null)
	 * @param aClassSQL                the definition of the class whose properties are to be stored; only used to know
	 *                                     whether pzInsKey and pxObjClass need to be populated before saving
	 * @param aThread                  the thread kicking off the operation, for error reporting purposes
	 * <p>
	 * @exception SQLException           if there are problems invoking statement methods
	 * @exception BadTableMappingException   if there is some problem associated with invalid table metadata of some
	 *                                   kind
	 */
	@Override
	@Deprecated
	public void fillInSaveStatementWithoutStream(StringMap aInstancePage, List aColumnList,
			DatabasePreparedStatement aStmt, boolean aComplainIfExtraProperties, DatabaseTableKey aTable,
			ClassSQL aClassSQL, IPRThread aThread) throws SQLException, DatabaseException {
		// Deprecated entry point that wraps the public table key in a DataStoreTableKey and
		// delegates.
		fillInSaveStatementWithoutStream(aInstancePage, aColumnList, aStmt, aComplainIfExtraProperties,
				new DataStoreTableKey(aTable), aClassSQL, aThread);
	}

	public void fillInSaveStatementWithoutStream(StringMap aInstancePage, List aColumnList,
			DatabasePreparedStatement aStmt, boolean aComplainIfExtraProperties, DataStoreTableKey aTable,
			ClassSQL aClassSQL, IPRThread aThread) throws SQLException, BadTableMappingException {
		// Narrows the statement to the data-store type and delegates to the method that does the
		// binding.
		fillInDataStoreSaveStatementWithoutStream(aInstancePage, aColumnList, (DataStorePreparedStatement) aStmt,
				aComplainIfExtraProperties, aTable, aClassSQL, aThread);
	}

	/**
	 * propertyWrittenCount counts the page entries that this statement accounts for; afterwards it
	 * is compared with the page size to decide whether to look for properties that no column
	 * stores.
	 */
	public void fillInDataStoreSaveStatementWithoutStream(StringMap aInstancePage, List aColumnList,
			DataStorePreparedStatement aStmt, boolean aComplainIfExtraProperties, DataStoreTableKey aTable,
			ClassSQL aClassSQL, IPRThread aThread) throws SQLException, BadTableMappingException {
		boolean hasPxSaveDateTimeColumn = false;
		int propertyWrittenCount = 0;
		Iterator columnIter = aColumnList.iterator();
		int insertIdx = 1;
		while (columnIter.hasNext()) {
			Column column = (Column) columnIter.next();
			String columnName = column.getName();

			// The tenant parameter defaults to the requestor's hash, or "shared" without a thread.
			// The page's own pzTenantId is used only for Data-Rule-ClassAncestor and
			// System-Application-RuleSetIndex pages, and only when the page holds pzTenantId or
			// pxCommitDateTime.
			if (columnName.equalsIgnoreCase("pzTenantId")) {
				String tenantID = aThread == null ? "shared"
						: aThread.getRequestor().getTenantIDHash();
				// Either page entry raises the written count by one, since no column is matched to
				// it by name in the loop.
				if (aInstancePage.getString("pzTenantId") != null || aInstancePage.getString("pxCommitDateTime") != null) {
					propertyWrittenCount++;
					if (aInstancePage.getString("pxObjClass").equals("Data-Rule-ClassAncestor")) {
						tenantID = aInstancePage.getString("pzTenantId");
					}
					if (aInstancePage.getString("pxObjClass").equals("System-Application-RuleSetIndex")) {
						tenantID = aInstancePage.getString("pzTenantId");
					}
				}
				aStmt.setString(insertIdx, tenantID);
			} else if (aInstancePage.containsKey(columnName)) {
				// If any of the values in the data are too big, that should be caught here since we are actually placing
				// data there
				ClipboardProperty property;
				String val;
				if (aInstancePage instanceof ClipboardPage) {
					ClipboardPage instance = (ClipboardPage) aInstancePage;
					property = instance.getProperty(columnName);
					val = property.getStringValue();
				} else {
					property = null;
					val = aInstancePage.getString(columnName);
				}
				// External classes must not store pxObjClass or pzInsKey. A non-empty value raises
				// a step status and binds null instead; an empty value follows the normal path
				// with truncation complaints off.
				if (aClassSQL.isExternal() && (columnName.equalsIgnoreCase("pxObjClass") || columnName.equalsIgnoreCase("pzInsKey"))) {
					if (val != null && val.length() > 0) {
						setProcessingStatus(aThread, "Database-InvalidColumnInExternalTableSetToNull",
								new String[] { aInstancePage.getString("pzInsKey"), columnName, aTable.getDBName(),
										aTable.getFullyQualifiedTableName() });
						setStmtInsert(null, property, column, aStmt, insertIdx, true, null, aTable,
								aThread, false);
					} else {
						setStmtInsert(val, property, column, aStmt, insertIdx, !aClassSQL.isExternal(), null,
								aTable, aThread, false);
					}
				} else {
					// Truncation of key properties is reported as an error only for internal
					// classes; external classes get silently truncated values.
					setStmtInsert(val, property, column, aStmt, insertIdx, !aClassSQL.isExternal(), null, aTable,
							aThread, false);
				}
				// Only columns flagged as instance-page properties count as written entries.
				if(column.getInstancePageProperty())
					propertyWrittenCount++;
				
				if (columnName.equalsIgnoreCase("pxSaveDateTime")) {
					hasPxSaveDateTimeColumn = true;
				}
			} else {
				// Columns with no matching page entry are bound to SQL NULL with the column's
				// type.
				aStmt.setNull(insertIdx, column.getType());
			}
			insertIdx++;
		}
		boolean containspxListSubscript = false;
		// pxListSubscript is never a column but is counted when present, so it cannot trigger the
		// extra-property check by itself.
		if (aInstancePage instanceof ClipboardPageAPI) {
			if (((ClipboardPageAPI) aInstancePage).getIfPresent("pxListSubscript", true, true) != null) {
				containspxListSubscript = true;
			}
		} else {
			if (aInstancePage.containsKey("pxListSubscript")) {
				containspxListSubscript = true;
			}
		}
		if (containspxListSubscript) {
			propertyWrittenCount++;
		}
		// When pxSaveDateTime is on the page but has no column, it is still counted as written.
		if (hasPxSaveDateTimeColumn == false) {
			boolean hasPxSaveDateTimeProperty = false;
			if (aInstancePage instanceof ClipboardPageAPI) {
				if (((ClipboardPageAPI) aInstancePage).getIfPresent("pxSaveDateTime", true, true) != null) {
					hasPxSaveDateTimeProperty = true;
				}
			} else {
				if (aInstancePage.containsKey("pxSaveDateTime")) {
					hasPxSaveDateTimeProperty = true;
				}
			}
			if (hasPxSaveDateTimeProperty) {
				propertyWrittenCount++;
			}
		}

		// Scans only when fewer entries were counted than the page holds. For example, a page of 5
		// entries with 3 matched columns and a pxListSubscript gives a count of 4 below 5, so the
		// page is checked name by name.
		if (aComplainIfExtraProperties && propertyWrittenCount < aInstancePage.size()) {
			DelimitedStrings extraPropertyList = new DelimitedStrings();
			Iterator propertyIter = aInstancePage.keySet().iterator();
			properties: while (propertyIter.hasNext()) {
				String property = (String) propertyIter.next();
				// Well-known bookkeeping names are skipped without regard to case, while the match
				// against column names below is case-sensitive.
				if ("pxListSubscript".equals(property))
					continue; // transient property used for fast list access
				if ("pzTenantId".equalsIgnoreCase(property))
					continue;
				if ("pzTenantIdHash".equalsIgnoreCase(property))
					continue;
				if ("pxUpdateDateTime".equalsIgnoreCase(property))
					continue;
				if ("pxCommitDateTime".equalsIgnoreCase(property))
					continue;
				if ("pxSaveDateTime".equalsIgnoreCase(property))
					continue;
				columnIter = aColumnList.iterator();
				while (columnIter.hasNext()) {
					Column column = (Column) columnIter.next();
					if (property.equals(column.getName())) {
						continue properties;
					}
				}
				// Properties defined as transient, and pzInsKey and pxObjClass of external
				// classes, are allowed to stay unmapped.
				IPRThread currThread = (IPRThread) (aThread == null ? ThreadContainer.get() : aThread);
				if (isTransient(aInstancePage, currThread, property)
						|| (aClassSQL.isExternal() && property.equals("pzInsKey"))
						|| (aClassSQL.isExternal() && property.equals("pxObjClass")))
					continue;

				extraPropertyList.add(property);
			}

			// Any remaining names fail the save with a too-many-properties mapping error naming
			// class, table, database and the collected list.
			if (extraPropertyList.length() != 0) {
				String tableName = aTable == null ? "" : aTable.getFullyQualifiedTableName();
				String db = aTable == null ? "" : aTable.getDBName();
				throw new BadTableMappingException(null, "Database-BadTableMapping-TooManyProperties", new String[] {
						aInstancePage.getString("pxObjClass"), tableName, db, extraPropertyList.toString() },
						30, null, null);
			}
		}
	}

	/**
	 * Fills in a statement from a list of insert items as well as database and values for pzInsKey and
	 * tenant in case there is a thread (tenantIDCriterion). aHandle represents a pzInskey value that we might
	 * want to set on this statement.  For this purposed there is a column withe the table described in
	 * aTableInfo named pzInsKey.
	 *
	 * @param aSQL     controls SQL generation process
	 */
	public void fillInDataStoreSelectStatement(ClassSQL aSQL, StringMap aInstancePage, String aHandle,
			DataStorePreparedStatement aStmt, DataStoreTableKey aTable, EngineDatabase aDB)
					throws SQLException, BadTableMappingException {
		// Binds parameters for the open or delete statement in the column order the class SQL
		// defines, starting at position 1.
		Iterator columnIter = aSQL.getColumnsForOpenOrDelete().iterator();
		int insertIdx = 1;

		while (columnIter.hasNext()) {
			Column column = (Column) columnIter.next();
			String columnName = column.getName();
			if (columnName.equals("pzInsKey") && !aSQL.isExternal()) {
				// The handle fills pzInsKey unless the class is external; unicode handles on
				// relational statements go through the SQL generator's N-string binding.
				if (aSQL.isHandleUnicode() && aStmt instanceof DatabasePreparedStatement) {
					((DatabaseConnectionImpl) aStmt.getConnection()).getSqlGenerator()
							.setNStringOnPreparedStatement((DatabasePreparedStatement) aStmt, insertIdx, aHandle);
				} else
					aStmt.setString(insertIdx, aHandle);
			} else if (columnName.equalsIgnoreCase("pzTenantId") && aSQL.usesTenantIDColumn()) {
				String tenantIDHash;
				// Tenant selection: with no database, the default shared tenant hash; with a
				// database but no thread, its tenant for static content resolution; otherwise the
				// requestor's tenant hash.
				if (aDB == null || aDB.getThread() == null) {
					if (aDB != null)
						tenantIDHash = aDB.getTenantForStaticContentResolution();
					else
						tenantIDHash = TenantIdentifier.oDefaultShared.getTenantHash();
				} else {
					tenantIDHash = aDB.getThread().getRequestor().getTenantIDHash();
				}
				aStmt.setString(insertIdx, tenantIDHash);
			} else {
				ClipboardProperty property;
				String val;
				// Other columns, including pzInsKey of external classes, take their value from the
				// page when present and are otherwise bound to SQL NULL.
				if (aInstancePage.containsKey(columnName)) {
					if (aInstancePage instanceof ClipboardPage) {
						ClipboardPage instance = (ClipboardPage) aInstancePage;
						property = instance.getProperty(columnName);
						val = property.getStringValue();
					} else {
						property = null;
						val = aInstancePage.getString(columnName);
					}
					IPRThread thread = aDB == null ? null : aDB.getThread();
					setStmtInsert(val, property, column, aStmt, insertIdx, true, null, aTable, thread, false);
				} else {
					aStmt.setNull(insertIdx, column.getType());
				}
			}
			insertIdx++;
		}
	}

	/**
	 * Relational entry point that narrows the statement and delegates to the data-store select
	 * method.
	 */
	public void fillInSelectStatement(ClassSQL aSQL, StringMap aInstancePage, String aHandle,
			DatabasePreparedStatement aStmt, DataStoreTableKey aTable, EngineDatabase aDB)
					throws SQLException, BadTableMappingException {
		fillInDataStoreSelectStatement(aSQL, aInstancePage, aHandle, (DataStorePreparedStatement) aStmt, aTable, aDB);
	}

	/**
	 * Snapshot of one column's metadata with defaults already applied by getColumnInfo, so that
	 * setStmtInsert never checks the Column for nulls itself.
	 */
	private class ColumnInformation {
		private String propertyName;
		private int columnType;
		private boolean isColumnNullable;
		private String columnDisplayName;
		private int columnLength;
		private String columnCatalog;
		private String columnSchema;
		private String dbProductColumnTypeName;
	}

	/*
	 * This is full variation.  Note that aTableName is not null when saving an instance and may be null when
	 * performing other operations such as selecting and opening or deleting.
	 */
	private void setStmtInsert(String aPropertyVal, ClipboardProperty aProperty, Column aColumn,
			DataStorePreparedStatement aStmt, int aInsertIdx, boolean aComplainIfCriticalPropertyTruncated,
			String aInstanceClass, DataStoreTableKey aTableName, IPRThread aThread,
			boolean aIsInOutParameter) throws SQLException, BadTableMappingException {

		// Central binding routine. The value is trimmed per setting, blanked if the property is
		// transient, and turned from empty to null; it is then bound as null, as an empty string
		// or as the column's JDBC type, and unsupported column types or unconvertible values throw
		// BadTableMappingException.
		ColumnInformation columnInfo = getColumnInfo(aProperty, aColumn);

		if (aPropertyVal != null) {
			// Write-side trimming applies for 'B', 'W' and 'S'; 'I' trims only on read and 'N'
			// never.
			switch (trimSetting) {
			case 'B':
			case 'W':
				aPropertyVal = aPropertyVal.trim();
				break;
			case 'S':
				aPropertyVal = aPropertyVal.trim();
				break;
			default:
				break;
			}
			// do not store transient attributes
			if (aStmt instanceof DatabasePreparedStatementImpl) {
				String sqlOperation = aStmt.getSQLOperation();
				// The transient check needs a property and runs only for relational insert, update
				// or merge statements; the class falls back to the property's parent page class
				// when none is given.
				if (aProperty != null && (DatabasePreparedStatementImpl.sSQLInsert.equals(sqlOperation)
						|| DatabasePreparedStatementImpl.sSQLUpdate.equals(sqlOperation)
						|| DatabasePreparedStatementImpl.sSQLMerge.equals(sqlOperation))) {
					if (StringUtils.isBlank(aInstanceClass))
						aInstanceClass = aProperty.getParentPage().getClassName();

					IPRThread currThread = (IPRThread) (aThread == null ? ThreadContainer.get() : aThread);
					try {
						// A transient property is never written: its value becomes null and an
						// error is logged. If the dictionary lookup is unsupported, the property
						// is treated as not transient.
						if (isTransient(aInstanceClass, currThread, columnInfo.propertyName)) {
							aPropertyVal = null;
							oLog.error("Ignoring save of transient Property with name, " + aInstanceClass + "-->"
									+ columnInfo.propertyName
									+ ". Transient properties are not expected to be mapped as columns in the database");
						}
					} catch (UnsupportedOperationException ex) {
						oLog.infoForced("Encountered unsupported operation when checking if " + columnInfo.propertyName + " for class "
								+ aInstanceClass + " is transient.  Assuming not transient");
					}
				}
			}

			// An empty string is stored as SQL NULL, so "" and null reach the database the same
			// way.
			if (aPropertyVal != null && aPropertyVal.equals("")) {
				aPropertyVal = null;
			}
		}

		if (aPropertyVal == null) {
			// Set to null only if the column allows it
			if (columnInfo.isColumnNullable) {
				if (oLog.isDebugEnabled()) {
					oLog.debug("Setting insert " + aInsertIdx + " to  null");
				}
				aStmt.setNull(aInsertIdx, columnInfo.columnType);
			} else { // Not nullable, set to empty string if string-like type.
				if (columnTypeIsText(columnInfo.columnType)) {
					aStmt.setString(aInsertIdx, "");
				} else {
					throw new BadTableMappingException(
							"trying to store an empty property " + columnInfo.columnDisplayName + " to a database column "
									+ "that does not accept nulls");
				}
			}
		} else {
			switch (columnInfo.columnType) {
			case Types.CHAR: // Fall through - same as Types.VARCHAR (below)
			case Types.LONGVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.VARCHAR: 
			    {
					int effColumnLength = columnInfo.columnLength;

					String dbName = (aTableName == null ? null : aTableName.getDBName());
					String tableName = (aTableName == null ? null : aTableName.getTableName());

					// Columns of type text or of unbounded length are treated like a CLOB.
					if (isColumnPotentiallyAClob(columnInfo, aStmt)) {
						setPotentialClob(aInsertIdx, aPropertyVal, aStmt, aInstanceClass, columnInfo, effColumnLength, dbName,
								tableName);
					} else {
						// The length check needs a known property name. Oversized values of
						// pxObjClass, pyClassName, pzInsKey, pxIndexPurpose or pxInsName throw
						// when complaints are on, after a tab-separated message is added to the
						// property; any other value is truncated.
						if (columnInfo.propertyName != null && aPropertyVal.length() > effColumnLength) {
							if (aComplainIfCriticalPropertyTruncated && (columnInfo.propertyName.equalsIgnoreCase("pxObjClass")
									|| columnInfo.propertyName.equalsIgnoreCase("pyClassName")
									|| columnInfo.propertyName.equalsIgnoreCase("pzInsKey")
									|| columnInfo.propertyName.equalsIgnoreCase("pxIndexPurpose")
									|| columnInfo.propertyName.equalsIgnoreCase("pxInsName"))) {
								if (aProperty != null) {
									// Issue into property's step status for display in error alert messages:
									StringBuilder message = new StringBuilder("Database-BadTableMapping-KeyPropertyTooBig\t")
											.append(columnInfo.propertyName);
									message.append("\t\t\t" + effColumnLength);
									message.append("\t" + aPropertyVal.length());
									message.append("\t" + aPropertyVal);
									message.append("\t\t");
									aProperty.addMessage(message.toString());
								}
								throw BadTableMappingException.createKeyPropertyTooBigException(dbName, tableName,
										columnInfo.propertyName, effColumnLength, aPropertyVal.length(), aPropertyVal, aInstanceClass,
										"Problem trying to write an instance to the database", aStmt.getPreparedStatementSQL(),
										aStmt.getInserts());
							} else { // Not a key property: truncate the value.
								aPropertyVal = truncateValue(aPropertyVal, effColumnLength, aColumn.isInLikeClause(),
										columnInfo.columnDisplayName, aThread);
							}
						}
						if (oLog.isDebugEnabled()) {
							oLog.debug("Setting insert " + aInsertIdx + " to:\t\"" + aPropertyVal + "\"");
						}
						// National character types are bound through the SQL generator's N-string
						// method; the other text types use setString.
						if (columnInfo.columnType == Types.NVARCHAR || columnInfo.columnType == Types.NCHAR || columnInfo.columnType == Types.LONGNVARCHAR) {
							((DatabaseConnectionImpl) aStmt.getConnection()).getSqlGenerator()
									.setNStringOnPreparedStatement((DatabasePreparedStatement) aStmt, aInsertIdx, aPropertyVal);
						} else {
							aStmt.setString(aInsertIdx, aPropertyVal);
						}
					}
					break;
				}
			case Types.BIT:
				if (oLog.isDebugEnabled()) {
					oLog.debug("Setting insert " + aInsertIdx + " to boolean:\t\"" + aPropertyVal.equals("true") + "\"");
				}
				// Only the exact string "true" binds true, so "TRUE" or "1" is stored as false.
				aStmt.setBoolean(aInsertIdx, aPropertyVal.equals("true"));
				break;

			case Types.BIGINT:
			case Types.TINYINT:
			case Types.INTEGER:
			case Types.SMALLINT:
				try {
					// Integers are parsed as long and bound with setInt when they fit and the
					// column is not BIGINT. For an INTEGER column, "42" uses setInt while
					// "3000000000" exceeds 2147483647 and uses setLong.
					long longVal = Long.parseLong(aPropertyVal);
					if (oLog.isDebugEnabled()) {
						oLog.debug("Setting insert " + aInsertIdx + " to long:\t\"" + longVal + "\"");
					}
					// If the value fits in an int, set it that way to help JDBC/mathcing
					if (longVal <= Integer.MAX_VALUE && longVal >= Integer.MIN_VALUE
							&& columnInfo.columnType != Types.BIGINT)
						aStmt.setInt(aInsertIdx, (int) longVal);
					else
						aStmt.setLong(aInsertIdx, longVal);
				} catch (NumberFormatException numberFormat) {
					throw new BadTableMappingException("Cannot write property " + columnInfo.columnDisplayName
							+ " to a decimal column--its value, \"" + aPropertyVal + "\", is not a decimal");
				}
				break;
			case Types.FLOAT:
			case Types.REAL:
			case Types.DECIMAL:
			case Types.NUMERIC:
			    // Cassandra statements bind numbers directly: a blank value becomes "0" and commas
			    // are removed, so "1,234.50" is bound as 1234.50.
			    if (aStmt instanceof CassandraBoundStatement) {
			    	if (aPropertyVal == null || "".equals(aPropertyVal)) {
			    		aPropertyVal = "0";
			    	}
			    	aStmt.setBigDecimal(aInsertIdx, new BigDecimal(aPropertyVal.replaceAll(",", "")));
			    }
			    else {
				    try {
					// First try treat as BigDecimal:
						BigDecimal doubleVal = convertToBigDecimalConsideringPlatform(aPropertyVal, aColumn, aStmt);
						if (oLog.isDebugEnabled()) {
							oLog.debug("Setting insert " + aInsertIdx + " to big decimal:\t\"" + doubleVal + "\"");
						}
						aStmt.setBigDecimal(aInsertIdx, doubleVal);
				    } catch (NumberFormatException numberFormat) {
					    throw new BadTableMappingException("Cannot write property " + columnInfo.columnDisplayName
							+ " to a decimal column--its value, \"" + aPropertyVal + "\", is not a decimal");
				    }
			    }
				break;

			case Types.DOUBLE:
			     try {
					// Parsed with Double's string constructor, so forms such as "1e3" are accepted
					// and bound as 1000.0.
					Double doubleVal = new Double(aPropertyVal);
					if (oLog.isDebugEnabled()) {
						oLog.debug("Setting insert " + aInsertIdx + " to double:\t\"" + doubleVal + "\"");
					}
					aStmt.setDouble(aInsertIdx, doubleVal.doubleValue());
				 } catch (NumberFormatException numberFormat) {
					throw new BadTableMappingException("Cannot write property " + columnInfo.columnDisplayName
							+ " to a double column--its value, \"" + aPropertyVal + "\", is not a double");
				 }
				break;
			case Types.DATE:
				{ // Only supported on DB2
					// Any other database type fails with a bad-column-type error naming the
					// column. parseInternalLocalDatetoLong signals a failed parse with
					// Long.MIN_VALUE.
					if ((getDatabaseTypeFromEngine((DatabasePreparedStatement) aStmt) != DatabaseInformationImpl.DBType.DB2UDB) &&
							(getDatabaseTypeFromEngine((DatabasePreparedStatement) aStmt) != DatabaseInformationImpl.DBType.DB2ZOS)) {
						throw BadTableMappingException.createBadColumnTypeException(aStmt.getConnection().getDBName(),
								columnInfo.columnCatalog, columnInfo.columnSchema,
								(aTableName==null ? "" : aTableName.getFullyQualifiedTableName()),
								(columnInfo.columnDisplayName.equalsIgnoreCase("<unknown>") ? "" : columnInfo.columnDisplayName),
								"JDBC Type: Date ", columnInfo.dbProductColumnTypeName,
								"Encountered a column type BelvaRex does not support when trying to save an instance to the database", "",
								null);
					} else {
						long parsedDateVal = PRDateFormat.parseInternalLocalDatetoLong(aPropertyVal);
						if (parsedDateVal == Long.MIN_VALUE) { // show the value that "didn't parse"
							throw new BadTableMappingException("cannot parse date \"" + aPropertyVal + "\" in property "
									+ columnInfo.columnDisplayName);
						}
						java.sql.Date dateVal = new java.sql.Date(parsedDateVal);
						if (oLog.isDebugEnabled()) {
							oLog.debug("Setting insert " + aInsertIdx + " to Date:\t\"" + dateVal + "\"");
						}
						aStmt.setDate(aInsertIdx, dateVal);
					}
					break;
				}
			case Types.TIMESTAMP:
				// The value is first parsed as an internal date-time; if that fails, it is parsed
				// with the general date-time parser, reformatted into the internal form and parsed
				// again, and a second failure throws with the reformatted text.
				long parsedTimestampVal = PRDateFormat.parseIDTtoLong(aPropertyVal);
				if (parsedTimestampVal == Long.MIN_VALUE) {
					aPropertyVal = PRDateFormat.formatInternalDateTime(
							PRDateFormat.parseAsDateTime(null, null, null, aPropertyVal));
					parsedTimestampVal = PRDateFormat.parseIDTtoLong(aPropertyVal);
				}

				if (parsedTimestampVal == Long.MIN_VALUE) { // show the value that "didn't parse"
					throw new BadTableMappingException("cannot parse date/time \"" + aPropertyVal + "\" in property "
							+ columnInfo.columnDisplayName);
				}
				// Tables reached through a Cassandra URL bind a java.sql.Date carrying the same
				// milliseconds, and the timestamp binding below is skipped.
				if (aTableName != null && aTableName.getDataStoreType() == DataStoreType.CASSANDRA_VIA_URL) {
					java.sql.Date dateVal = new java.sql.Date(parsedTimestampVal);
					if (oLog.isDebugEnabled()) {
						oLog.debug("Setting insert " + aInsertIdx + " to Date:\t\"" + dateVal + "\"");
					}
					aStmt.setDate(aInsertIdx, dateVal);
					break;
				}
				Timestamp timestampVal = new Timestamp(parsedTimestampVal);
				if (oLog.isDebugEnabled()) {
						oLog.debug("Setting insert " + aInsertIdx + " to timestamp:\t\"" + timestampVal + "\"");
				}				
				// In-out parameters use setTimestamp2, while ordinary parameters pass the
				// database's column type name to the relational setTimestamp.
				if (aIsInOutParameter) {
					((DatabasePreparedStatement) aStmt).setTimestamp2(aInsertIdx, timestampVal);
				} else {
					((DatabasePreparedStatementImpl) aStmt).setTimestamp(aInsertIdx, timestampVal, columnInfo.dbProductColumnTypeName);
				}
				break;
			case Types.CLOB:
				String dbNameForClob = (aTableName == null ? null : aTableName.getDBName());
				String tableNameForClob = (aTableName == null ? null : aTableName.getTableName());
				// The SQL generator decides whether the value is too large for the column, and
				// such values throw. Oracle connections bind through setClob and others through
				// setString.
				if (((DatabaseConnectionImpl) aStmt.getConnection()).getSqlGenerator().isPropertyTooLargeForClobColumn(aPropertyVal,
						columnInfo.propertyName, columnInfo.columnLength)) {
					throw BadTableMappingException.createClobPropertyTooBigException(dbNameForClob, tableNameForClob,
							columnInfo.propertyName, columnInfo.columnLength, aPropertyVal.length(), aPropertyVal, aInstanceClass,
							"Problem trying to write an instance to the database", aStmt.getPreparedStatementSQL(), aStmt.getInserts());
				} else {
					if (oLog.isDebugEnabled()) {
						oLog.debug("Setting insert for CLOB column at index " + aInsertIdx + " to:\t\"" + aPropertyVal + "\"");
					}

					if (getDatabaseTypeFromEngine((DatabasePreparedStatement) aStmt) == DatabaseInformationImpl.DBType.ORACLE) {
						aStmt.setClob(aInsertIdx, aPropertyVal);
					} else {
						aStmt.setString(aInsertIdx, aPropertyVal);
					}
				}
				break;
			default:
				// Any remaining JDBC type, for example a BLOB column mapped to a property, is
				// rejected with the numeric type code in the message.
				throw BadTableMappingException.createBadColumnTypeException(aStmt.getConnection().getDBName(),
						columnInfo.columnCatalog, columnInfo.columnSchema,
						(aTableName == null ? null : aTableName.getFullyQualifiedTableName()),
						columnInfo.columnDisplayName, "JDBC Type " + columnInfo.columnType, columnInfo.dbProductColumnTypeName,
						"Encountered a column type BelvaRex does not support when trying to save an instance to the database", null,
						null);
			}
		}
	}

	/**
	 * Only relational statements can treat a column as a CLOB; other data stores always use the
	 * normal text path with its length check.
	 */
	private boolean isColumnPotentiallyAClob(ColumnInformation aColumnInfo, DataStorePreparedStatement aStmt) {
		if (aStmt instanceof DatabasePreparedStatementImpl) {
			return "text".equals(aColumnInfo.dbProductColumnTypeName) || aColumnInfo.columnLength >= Integer.MAX_VALUE;
		} else {
			return false;
		}
	}

	/**
	 * Rejects values the SQL generator judges too large for the column, then binds the text. On
	 * this path only NVARCHAR uses the N-string binding, while all other types use setString.
	 */
	private void setPotentialClob(int aInsertIdx, String aPropertyVal, DataStorePreparedStatement aStmt,
			String aInstanceClass, ColumnInformation aColumnInfo, int aEffectiveColumnLenth, String aDbName, String aTableName)
					throws BadTableMappingException, SQLException {

		if (((DatabaseConnectionImpl) aStmt.getConnection()).getSqlGenerator().isPropertyTooLargeForClobColumn(aPropertyVal,
				aColumnInfo.propertyName, aEffectiveColumnLenth)) {
			throw BadTableMappingException.createClobPropertyTooBigException(aDbName, aTableName, aColumnInfo.propertyName,
					aEffectiveColumnLenth, aPropertyVal.length(), aPropertyVal, aInstanceClass,
					"Problem trying to write an instance to the database", aStmt.getPreparedStatementSQL(), aStmt.getInserts());
		} else {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Setting insert for CLOB column at index " + aInsertIdx + " to:\t\"" + aPropertyVal + "\"");
			}
		}

		if (aColumnInfo.columnType == Types.NVARCHAR) {
			((DatabaseConnectionImpl) aStmt.getConnection()).getSqlGenerator().setNStringOnPreparedStatement((DatabasePreparedStatement) aStmt,
					aInsertIdx, aPropertyVal);
		} else {
			aStmt.setString(aInsertIdx, aPropertyVal);
		}
	}

	/**
	 * With no Column, defaults allow anything: CHAR type, nullable, unbounded length and
	 * "<unknown>" names. With a Column, a negative length becomes Integer.MAX_VALUE, which also
	 * makes relational text columns count as potential CLOBs.
	 */
	private ColumnInformation getColumnInfo(ClipboardProperty aProperty, Column aColumn) {
		ColumnInformation columnInfo = new ColumnInformation();
		if (aColumn == null) {
			columnInfo.propertyName = (aProperty == null ? null : aProperty.getName());
			columnInfo.columnType = Types.CHAR;
			columnInfo.isColumnNullable = true;
			columnInfo.columnDisplayName = "<unknown>";
			columnInfo.columnLength = Integer.MAX_VALUE; // Needs to be high for key columns, and don't know what "unknown" means at this point.
			columnInfo.columnCatalog = "";
			columnInfo.columnSchema = "";
			columnInfo.dbProductColumnTypeName = "<unknown>";
		} else {
			// The property's own name is preferred over the column name, so checks for key
			// properties and transient properties use the page's spelling.
			columnInfo.propertyName = (aProperty == null ?
					(aColumn.getName() == null ? null : aColumn.getName()) :
					aProperty.getName());
			columnInfo.columnType = aColumn.getType();
			columnInfo.isColumnNullable = aColumn.isNullable();
			columnInfo.columnDisplayName = (aColumn.getName() == null ? "<unknown>" : aColumn.getName());
			columnInfo.columnLength = (aColumn.getLength() < 0 ? Integer.MAX_VALUE :
								aColumn.getLength());
			columnInfo.columnCatalog = (aColumn.getCatalog() == null ? "" : aColumn.getCatalog());
			columnInfo.columnSchema = (aColumn.getSchema() == null ? "" : aColumn.getSchema());
			columnInfo.dbProductColumnTypeName = (aColumn.getDBTypeName() == null ?
					"<unknown>" : aColumn.getDBTypeName());
		}
		return columnInfo;
	}

	/**
	 * Shortens an oversized value to exactly aLength characters. A LIKE value whose only excess is
	 * one trailing '%' just loses it, so "abcde%" for length 5 becomes "abcde". Otherwise a
	 * warning and a step status are raised and the last kept character becomes the marker, so
	 * "abcdefgh" becomes "abcd+".
	 */
	private String truncateValue(String aPropertyVal, int aLength, boolean aInLikeClause, String aColumnName,
			IPRThread aThread) {
		if (aInLikeClause && aPropertyVal.length() == aLength + 1 && aPropertyVal.charAt(aPropertyVal.length() - 1) == '%') {
			// Only the trailing % of a like clause exceeds the column length; drop it instead of truncating.
			return aPropertyVal.substring(0, aLength);
		} else {
			oLog.warn("Trying to store a property value in a column that is too small--it will be truncated; property: "
					+ aColumnName + ", maximum length: " + aLength + ", value: \"" + aPropertyVal + "\".");

			setProcessingStatus(aThread, "Database-ColumnTruncated", new String[] { String.valueOf(aLength),
					String.valueOf(aPropertyVal.length()), aColumnName, aPropertyVal });
			aPropertyVal = aPropertyVal.substring(0, aLength - 1) + TRUNCATED_COLUMN_MARKER;
		}
		return aPropertyVal;
	}

	/**
	 * Decides whether a non-nullable column can take an empty string instead of null; CHAR,
	 * VARCHAR, LONGVARCHAR and NVARCHAR qualify.
	 */
	private boolean columnTypeIsText(int aColumnType) {
		return (aColumnType == Types.CHAR || aColumnType == Types.VARCHAR || aColumnType == Types.LONGVARCHAR
				|| aColumnType == Types.NVARCHAR);
	}

	/**
	 * Joins the parameters with tabs, so {"a","b","c"} gives "a\tb\tc", and adds them at level 20
	 * to the step status of the given or current thread. Without a step status the message is only
	 * logged as a warning, and the joined parameters are returned in either case.
	 */
	private String setProcessingStatus(IPRThread aThread, String aMsgName, String[] aMsgParams) {
		StringBuilder msgParamsBuffer = StringBuilderFactory.acquire(1024);
		for (String aMsgParam : aMsgParams) {
			if (msgParamsBuffer.length() > 0)
				msgParamsBuffer.append("\t");
			msgParamsBuffer.append(aMsgParam);
		}
		String msgParams = StringBuilderFactory.exchangeForString(msgParamsBuffer);

		ProcessingStatus stepStatus = null;
		if (aThread == null) {
			aThread = (IPRThread) ThreadContainer.get();
		}
		if (aThread != null) {
			stepStatus = aThread.getStepStatus();
		}
		if (stepStatus == null) {
			if (aThread == null) {
				oLog.warn(msgParams);
			} else {
				oLog.warn(aMsgName + ":" + msgParams);
			}
		} else {
			stepStatus.add(20, aMsgName, msgParams);
		}
		return msgParams;
	}

	/**
	 * Returns a Page or StringMap read from the specified DatabaseResultSet, given that the column that
	 * contains a blob containing the stream for the page is at the specified position.
	 * <p>
	 * @param aResultSet        DatabaseResultSet from which to extract the resulting page
	 * @param aStreamPosition   position of column containing stream for the page, relative to 1
	 * @param aStreamColumnType the SQL data type of the stream column
	 * @param aReturnStringMap  if true, then the resulting page should be expanded as a StringMap rather than a Page.
	 * @param aDisableDictionaryDuringPopulate
	 *                          if true, then during the process of acquiring the page and populating it from
	 *                             the stream byte[], suppress access to the database by not using the Dictionary.
	 * @param aForceV6ResultsPage
	 *                          kept for backwards compatibility, but has no effect.
	 * @param aObjClass            Class for which page is acquired
	 * <p>
	 * @return the requested object (ClipboardPageAPI or StringMap)
	 *
	 * @exception BadInstanceDataException   if there is a problem creating a page from the retrieved stream
	 * @exception SQLException           if there is a problem retrieving bytes from the result set
	 */
	@Override
	public StringMap populatePageOrStringMapFromStreamColumn(DatabaseResultSetAPI aResultSet, int aStreamPosition,
			int aStreamColumnType, boolean aReturnStringMap, boolean aDisableDictionaryDuringPopulate,
			boolean aForceV6ResultsPage, String aObjClass) throws BadInstanceDataException, SQLException {
		// Interface entry point: narrows to the relational result set; a null or empty stream is
		// an error and no redux page is forced.
		return populatePageOrStringMapFromStreamColumnUsingDataStore((DatabaseResultSet) aResultSet, aStreamPosition,
				aStreamColumnType, aReturnStringMap, aDisableDictionaryDuringPopulate, aForceV6ResultsPage, aObjClass, false,
				false);
	}

	/**
	 * Same read, but the caller can choose to get an empty page back instead of an error when the
	 * stream is null or empty.
	 */
	public StringMap populatePageOrStringMapFromStreamColumn(DatabaseResultSetAPI aResultSet, int aStreamPosition,
			int aStreamColumnType, boolean aReturnStringMap, boolean aDisableDictionaryDuringPopulate,
			boolean aForceV6ResultsPage, String aObjClass, boolean ignoreIfStreamIsNull) throws BadInstanceDataException, SQLException {
		return populatePageOrStringMapFromStreamColumnUsingDataStore((DatabaseResultSet) aResultSet, aStreamPosition,
				aStreamColumnType, aReturnStringMap, aDisableDictionaryDuringPopulate, aForceV6ResultsPage, aObjClass, ignoreIfStreamIsNull,
				false);
	}

	/**
	 * Returns a Redux page read from the specified DatabaseResultSet
	 * <p>
	 * @param aResultSet        DatabaseResultSet from which to extract the resulting page
	 * @param aStreamPosition   position of column containing stream for the page, relative to 1
	 * @param aStreamColumnType the SQL data type of the stream column
	 * @param aDisableDictionaryDuringPopulate
	 *                          if true, then the Dictionary is not used while populating the page
	 * <p>
	 * @return the requested object (Redux Page)
	 *
	 * @exception BadInstanceDataException   if there is a problem creating a page from the retrieved stream
	 * @exception SQLException           if there is a problem retrieving bytes from the result set
	 */
	@Override
	public StringMap populateReduxPageFromStreamColumn(DatabaseResultSetAPI aResultSet, int aStreamPosition,
			int aStreamColumnType, boolean aDisableDictionaryDuringPopulate, String aObjClass)
					throws BadInstanceDataException, SQLException {
		// Always builds a page, never a StringMap, and forces a redux page, passing the dictionary
		// flag through.
		return populatePageOrStringMapFromStreamColumnUsingDataStore((DatabaseResultSet) aResultSet, aStreamPosition,
				aStreamColumnType, false, aDisableDictionaryDuringPopulate, false, aObjClass, false, true);
	}

	/**
	 * Reads the stream, then either expands it into a HashStringMap or adopts it into a page; both
	 * paths record a read-blob monitoring action, and a stream parse error becomes
	 * BadInstanceDataException.
	 */
	private StringMap populatePageOrStringMapFromStreamColumnUsingDataStore(DataStoreResultSet aResultSet,
			int aStreamPosition, int aStreamColumnType, boolean aReturnStringMap, boolean aDisableDictionaryDuringPopulate,
			boolean aForceV6ResultsPage, String aObjClass, boolean ignoreIfStreamIsNull, boolean aForceCreateReduxPage)
					throws BadInstanceDataException, SQLException {
		try {
			byte[] streamBytes = getStreamBytes(aResultSet, aStreamPosition, aStreamColumnType);
			
			// A missing or zero-length stream yields an empty page when ignoreIfStreamIsNull is
			// set; otherwise the SQL and its inserts are logged before the error is thrown.
			if (streamBytes == null || streamBytes.length == 0) {
				if (ignoreIfStreamIsNull)
					return (ClipboardPageAPI) ClipboardPageFactoryImpl.acquire();

				oLog.error("DataStoreResultSet Prepared Statement SQL: " + aResultSet.getStatement().getPreparedStatementSQL());
				oLog.error("DataStoreResultSet Prepared Statement Inserts: " + aResultSet.getStatement().getInsertList());
			
				throw new BadInstanceDataException("Cannot populate page or StringMap from DataStoreResultSet as it has a null"
						+ " or zero length stream (pzPVStream column)");
			}
			// Decryption happens before any inflation, so the size recorded below is of the
			// decrypted but still compressed bytes.
			streamBytes = decrypt(streamBytes, aResultSet);
			DataStorePreparedStatement stmt = aResultSet.getStatement();
			DataStoreConnection connection = stmt.getConnection();
			Reporter reporter;
			PRThread thread = null;
			// The connection's thread is preferred over the current one; that thread selects the
			// reporter and is passed to the stream and page factories.
			thread = connection.getThread();
			if (thread == null) {
				thread = ThreadContainer.get();
			}
			if (thread == null) {
				reporter = PREngineProvider.getMon().ctorReporter("bootstrap operation", null, null);
			} else {
				EngineDatabase db = (EngineDatabase) thread.getDatabase();
				if (db == null) {
					reporter = PREngineProvider.getMon().ctorReporter("bootstrap operation", null, null);
				} else {
					reporter = db.getReporter();
				}
			}
			int compressedStreamBytes = streamBytes.length;
			if (aReturnStringMap) {
				// The StringMap path builds a storage stream from the raw bytes and copies its
				// values into a new HashStringMap, recording both compressed and expanded sizes;
				// no size alert is checked on this path.
				StorageStream psData = StorageStreamCommonImpl.create(streamBytes, true, (IPRThread) thread);
				StringBuilder note = StringBuilderFactory.acquire(128);						
				try {
					note.append("Read blob from database returning as StringMap with compressed size ");
					note.append(compressedStreamBytes);
					note.append(" expanded size ");
					note.append(psData.getLength());
					IAction action = reporter.createAction(connection.getID(), thread,
							PREngineProvider.getMon().opFinder().getReadBlob(), compressedStreamBytes,
							stmt.getPreparedStatementSQL(), stmt.getSQLOperation(), connection.getDBName(),
							stmt.getTableName(), stmt.getInsertList(), aObjClass, note.substring(0, note.length()));
					action.record();
				} finally {
					StringBuilderFactory.release(note);
				}
				
				StringMap stringMap = new HashStringMap();
				psData.applyToStringMap(stringMap);
				return stringMap;
			} else { // return a temporage Page
				// Inflates first so that the stream version can be read from the expanded bytes
				// before the page adopts them.
				streamBytes = StorageStreamCommonImpl.inflateStream(streamBytes, true, (IPRThread) thread);
				char streamVersion = StorageStreamCommonImpl.getStreamVersion(streamBytes);

				ClipboardPageAPI page = (ClipboardPageAPI) ClipboardPageFactoryImpl.acquireAndAdopt(streamBytes,
					aDisableDictionaryDuringPopulate, thread, aForceCreateReduxPage);

				PropertyStream.mTopLevelPagesWithDatabaseStreams++;
				// Per-version read counters move only when a thread with performance data exists:
				// versions '5', '6' and '7' have their own counters and every other version counts
				// as version 4.
				if (thread != null && thread.getPAL() != null) {
					if (streamVersion == '6') {
						StorageStreamCommonImpl.gV6StreamsReadCount++;
					} else if (streamVersion == '5') {
						StorageStreamCommonImpl.gV5StreamsReadCount++;
					} else if (streamVersion == '7') {
						StorageStreamCommonImpl.gV7StreamsReadCount++;
					} else {
						StorageStreamCommonImpl.gV4StreamsReadCount++;
					} 
				}
				StringBuilder note = StringBuilderFactory.acquire();
				try {
					note.append("Read blob from database with compressed size ");
					note.append(compressedStreamBytes);
					note.append(" expanded size ");
					note.append(streamBytes.length);
					IAction action = reporter.createAction(connection.getID(), thread,
							PREngineProvider.getMon().opFinder().getReadBlob(), compressedStreamBytes,
							stmt.getPreparedStatementSQL(), stmt.getSQLOperation(), connection.getDBName(),
							stmt.getTableName(), stmt.getInsertList(), aObjClass, note.substring(0, note.length()));
					action.record();
					// The read alert compares the compressed size with the threshold; with the
					// default 3,000,000 bytes, a 3,200,000-byte stream fires and the message
					// carries the page's pzInsKey.
					if (gAlertBlobSizeReadEnabled && compressedStreamBytes > gAlertBlobSizeReadMB) {
						String insKey = page.getStringIfPresent("pzInsKey");
						note.append(". pzInsKey: ").append(insKey);
						oLog.alert("PEGA0039", note.toString(), compressedStreamBytes, gAlertBlobSizeReadMB,
								null, null);
					}
				} finally {
					StringBuilderFactory.release(note);
				}
				
				return (StringMap) page;
			}
		} catch (InvalidStreamError ex) {
			throw new BadInstanceDataException(ex, "problem creating a page from a stream: " + ex.getMessage());
		}
	}

	/**
	 * A BLOB column is read by length: a null BLOB gives an empty array, lengths above
	 * Integer.MAX_VALUE are rejected, and getBytes starts at position 1 because BLOB offsets are
	 * one-based. The BLOB is freed after copying; other types use getBytes directly.
	 */
	byte[] getStreamBytes(DataStoreResultSet aResultSet, int aStreamPosition, int aStreamColumnType)
			throws BadInstanceDataException, SQLException {
		byte[] streamBytes;
		if (aStreamColumnType == java.sql.Types.BLOB) {
			Blob streamBlob = aResultSet.getBlob(aStreamPosition);
			if (streamBlob == null) {
				return new byte[0];
			}
			long streamLength = streamBlob.length();
			if (streamLength > Integer.MAX_VALUE) {
				throw new BadInstanceDataException("this instance has a stream larger than the maximum allowed length ("
						+ Integer.MAX_VALUE + " bytes)");
			}
			streamBytes = streamBlob.getBytes(1, (int) streamLength);
			streamBlob.free();
		} else {
			streamBytes = aResultSet.getBytes(aStreamPosition);
		}
		return streamBytes;
	}

	/**
	 * Puts the property name in the table's identifier case before comparing, so with upper-case
	 * identifiers "pyLabel" matches the column "PYLABEL".
	 */
	boolean propertyCorrespondsToColumn(String aPropertyName, String aColumnName, DataStoreTableInformation aTableInfo) {
		return DatabaseInformationImpl.formatDBIdentifierWithCorrectCase(aPropertyName, aTableInfo.getIdentifierCase())
				.equals(aColumnName);
	}

	/**
	 * Encrypts the stream, prefixed with the encryption marker, when the class is marked for BLOB encryption.
	 */
	byte[] encrypt(byte[] stream, String aClassName, IPRThread aThread) {
		// Returns the input unchanged when the class has no definition or is not marked for BLOB
		// encryption. A keystore-based type encrypts the Base64 text of the stream, otherwise the
		// site cipher encrypts the raw bytes, and the four marker bytes are prepended to the
		// result.
		byte[] encStream = stream;
		// find out if this blob should be encrypted
		EngineClassDefinition.I classDef = DataProviderBridge.get().getClassMap().getDefOrNull(aClassName);
		if (classDef == null) {
			return encStream;
		}
		boolean bEnc = classDef.encryptBLOB();
		if (bEnc) {
			byte[] ba = null;
			
			String type = getDataEncryptionType(aThread);
			IPRCrypto prCrypto = PREngineProvider.getExec().getCrypto();
			
			if (prCrypto.isValidKeyStoreKMSType(type)) {
				
				PALDuration timer = startPALTimer(aThread);
				
				String encryptedBlob = null;
				try {
					// does not check whether the current key has expired
					encryptedBlob = prCrypto.encryptUsingKeyStoreDoNotCheckCurrentKeyExpiry(Base64.encode(stream));
				} finally {
					if (timer != null) {
						timer.stopTiming();
					}
				}
				// When neither encryption path produced bytes, for example with no site cipher
				// configured, the stream is returned unencrypted and without the marker.
				if (encryptedBlob != null) {
					try {
						ba = encryptedBlob.getBytes();
					} catch (Exception e) {
						throw new PRRuntimeException("An error occurred during blob encryption");
					}
				}
				
			} else {
				IPRCipher cipher = PREngineProvider.getExec().getCrypto().getSiteCipher();

				if (cipher != null) {
					PALDuration timer = startPALTimer(aThread);

					try {
						ba = cipher.encrypt(stream);
					} finally {
						if (timer != null) {
							timer.stopTiming();
						}
					}
				}
			}
			if (ba != null) {
				// A 100-byte ciphertext yields a 104-byte stream, which decrypt recognizes by its
				// first four bytes.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(ba.length + enc.length);
				baos.write(enc, 0, enc.length);
				baos.write(ba, 0, ba.length);
				encStream = baos.toByteArray();
			}
		}
		return encStream;
	}

	/**
	 * Increases the thread's encryption count and starts its encryption timer, returning the timer
	 * for the caller to stop in a finally block; without a thread it returns null.
	 */
	private PALDuration startPALTimer(PRThread aThread) {
		PALDuration timer = null;
		if (aThread != null) {
			IPAL pal = (IPAL) aThread.getPAL();
			PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();

			timer = (PALDuration) pal.getStatVal(psf.getEncryptTime());
			((PALCount) pal.getStatVal(psf.getEncryptCount())).increment();

			timer.startTiming();
		}
		return timer;
	}

	/**
	 * Decrypts the stream if it starts with the encryption marker; otherwise returns it unchanged.
	 */
	private byte[] decrypt(byte[] stream, DataStoreResultSet aResultSet) throws SQLException {
		// optimization to get out early if it can't possibly be an encrypted record
		if (stream.length < 4)
			return stream;
		// Streams shorter than four bytes or without the marker are returned as read. Marked
		// streams lose the marker, and the rest is read as text in the platform's default charset
		// to pick the decryption path.
		byte[] decStream = stream;
		boolean bEnc = stream[0] == enc[0] && stream[1] == enc[1] && stream[2] == enc[2] && stream[3] == enc[3];
		if (bEnc) {
			// need to decrypt this now
			ByteArrayOutputStream baos = new ByteArrayOutputStream(stream.length - enc.length);
			baos.write(stream, enc.length, stream.length - enc.length);
			byte[] ba = baos.toByteArray();
			String text = new String(ba);
			IPRCrypto prCrypto = PREngineProvider.getExec().getCrypto();
			// Text with a crypto prefix other than the site-specific one is decrypted through the
			// keystore and Base64-decoded back to bytes; everything else goes to the site cipher.
			if (IPRCrypto.CryptoPrefix.isEncrypted(text) && !text.startsWith(IPRCrypto.CryptoPrefix.SITE_SPECIFIC.getPrefix())) {
				String decryptedText = prCrypto.decryptUsingKeyStore(text);
				try {
					decStream = Base64.decode(decryptedText.getBytes());
				} catch (Base64DecodingException e) {
					oLog.error("An error occurred when decoding decrypted text");
					throw new PRRuntimeException("An error occurred during decryption");
				}
			} else {
				IPRCipher cipher = PREngineProvider.getExec().getCrypto().getSiteCipher();
				// Without a site cipher, the stream is returned still carrying its marker bytes.
				if (cipher != null) {
					DataStorePreparedStatement stmt = aResultSet.getStatement();
					DataStoreConnection connection = stmt.getConnection();
					PRThread thread = null;
					thread = connection.getThread();
					if (thread == null) {
						thread = ThreadContainer.get();
					}
					PALDuration timer = null;
					// Decrypt time and count are charged to the connection's thread or the current
					// thread; with neither, the cipher still runs but no performance data is
					// recorded.
					if (thread != null) {
						IPAL pal = (IPAL) thread.getPAL();
						PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
						timer = (PALDuration) pal.getStatVal(psf.getDecryptTime());
						((PALCount) pal.getStatVal(psf.getDecryptCount())).increment();

						timer.startTiming();
					} else {
						oLog.info("Could not get a thread for decryption, skipping PAL");
					}
					try {
						decStream = cipher.decrypt(ba);
					} finally {
						if (timer != null) {
							timer.stopTiming();
						}
					}

				}
			}
		}
		return decStream;
	}

	/**
	 * Returns null when no thread is current, the empty string when the lookup fails or yields
	 * null, and otherwise the KMS encryption type from the thread's public API.
	 */
	private String getDataEncryptionType(PRThread prThread) {
		oLog.debug("Getting data encryption type set at the landing page");
		if (ThreadContainer.get() == null) {
			oLog.debug("ThreadContainer.get() is null");
			return null;
		}
		String encryptionType = "";
		try {
			KMSCryptoUtils kmsCryptoUtils = ((PegaAPI) prThread.getPublicAPI()).getKMSCryptoUtils();
			encryptionType = kmsCryptoUtils.getEncryptionType();
			if (oLog.isDebugEnabled()) {
				oLog.debug("encryptionType = " + encryptionType);
			}
		} catch (Exception ex) {
			oLog.error("Failed to get encryption type", ex);
		}

		return (encryptionType != null ? encryptionType : "");
	}

	/**
	 * Get the tenant from the resultSet
	 * 
	 * @param aResultSet
	 * @param aColumnIdx
	 * @param aPropertyName
	 * @param aDateFormat
	 * @param aDB
	 * @return return var is expected to be a String unless there is an error, in which case a message is returned.
	 * @throws SQLException
	 */
	public Object getTenantStringFromResultSet(DataStoreResultSet aResultSet, int aColumnIdx, String aPropertyName, DateFormat aDateFormat,
			EngineDatabase aDB) throws SQLException {
		// Converts the column like setResultStringFromResultSet but returns the text instead of
		// storing it: SQL NULL gives "", timestamps use the internal date-time format, dates keep
		// the first eight characters of aDateFormat's output, and unsupported types return the
		// status message parameters.
		Object val = aResultSet.getObject(aColumnIdx + 1);
		if (val == null) {
			return "";
		} else {
			val = getNormalizedDBObject(val, aResultSet, aColumnIdx);
			if (val == null) {
				String dbName = aResultSet.getStatement().getConnection().getDBName();
				String tableName = aResultSet.getStatement().getTableName();
				String msg = setProcessingStatus(aDB.getThread(), BAD_COLUMN_TYPE_MSG,
						new String[] { aPropertyName, dbName, tableName });
				oLog.warnForced("Encountered a result set that has a column of an unrecognized type");
				oLog.warnForced("\tdatabase:\t" + dbName);
				oLog.warnForced("\ttable:\t" + tableName);
				oLog.warnForced("\tcolumn:\t" + aPropertyName);
				return msg;
			} else if (val instanceof String) {
				String adjustedValue = (String) val;
				if (trimSetting == 'I' || trimSetting == 'B') {
					adjustedValue = adjustedValue.trim();
				}
				return adjustedValue;
			} else if (val instanceof Boolean) {
				return ((Boolean) val).booleanValue() ? "true" : "false";
			} else if (val instanceof java.sql.Timestamp) {
				return PRDateFormat.formatIDT(((java.sql.Timestamp) val).getTime());
			} else if (val instanceof java.sql.Date) {
				return (aDateFormat.format(val)).substring(0, 8);
			} else if (val instanceof Byte || val instanceof Short || val instanceof BigDecimal || val instanceof Integer
					|| val instanceof Long || val instanceof Float || val instanceof Double) {
				return val.toString();
			} else {
				throw new PRRuntimeError("Logic error");
			}
		}
	}

	/*
	 * Utility method to test whether a property is defined as transient to the instance class on a clipboard page.
	 * 
	 * This logic looks at the pyClassName property to define the class of the instance.  If that does not
	 * exist, then it checks the class of the clipboard page to get the class of the instance.
	 * 
	 * @param aInstancePage A StringMap representing a clipboard page
	 * @param aThread  The thread to retrieve the Dictionary properties
	 * @param property The name of the Property to check if it is Transient
	 * @return Whether a Property is Transient
	 */
	private boolean isTransient(StringMap aInstancePage, IPRThread aThread, String property) {
		// pyClassName takes precedence. When it is blank, the page's own class is used, and for a
		// plain StringMap no class is known, so the property counts as not transient.
		String instanceClass = aInstancePage.getString("pyClassName");
		instanceClass = StringUtils.isBlank(instanceClass)
				? (aInstancePage instanceof ClipboardPage) ? ((ClipboardPage)aInstancePage).getClassName() : null
				: instanceClass;
		return isTransient(instanceClass, aThread, property);
	}

	/*
	 * Utility method to test whether a property is defined as transient to the specified class.
	 * 
	 * @param aInstanceClass The class of the instance of the clipboard page
	 * @param aThread  The thread to retrieve the Dictionary properties
	 * @param property The name of the Property to check if it is Transient
	 * @return Whether a Property is Transient
	 */
	private boolean isTransient(String aInstanceClass, IPRThread aThread, String property) {
		// Blank class or property names count as not transient. The thread's dictionary is
		// preferred over the global one, and only the exact definition value "true" for
		// pyIsTransient marks a property transient.
		if (! StringUtils.isBlank(aInstanceClass) && ! StringUtils.isBlank(property)) {
			// Get the Dictionary I to fetch the definition of the property
			EngineDictionary.I dictionary = aThread == null ? 
					DictionaryImpl.getDictionary() : aThread.getDictionary();

			// Look up the property definition in the dictionary
			String isTransient = dictionary.fromDefinition(aInstanceClass, property, "pyIsTransient");
			return Boolean.TRUE.toString().equals(isTransient);
		}
		return false;
	}
	
	/**
	 * Convert to Big Decimal with platform consideration.
	 * For database connections the SQL generator of the platform performs the conversion,
	 * otherwise the value is converted directly.
	 * @param aPropertyVal
	 * @param aColumn
	 * @param aStmt
	 * @return the converted value
	 */
	private BigDecimal convertToBigDecimalConsideringPlatform(String aPropertyVal, Column aColumn, DataStorePreparedStatement aStmt) {
		// Relational connections convert through their SQL generator, which also receives the
		// column. Other stores use BigDecimal's string constructor, which throws
		// NumberFormatException for text such as "12a".
		if (aStmt.getConnection() instanceof DatabaseConnectionImpl) {
			SQLGenerator generator = ((DatabaseConnectionImpl) aStmt.getConnection()).getSqlGenerator();
			return generator.getBigDecimalForValue(aColumn, aPropertyVal);
		}
		return new BigDecimal(aPropertyVal);		
	}
	
	   /**
     * Returns a byte[] stream value for the "pzPVStream" component of the row represented in the result
     * set, decrypted if it was stored encrypted.
     * <p>
     * @param aResultSet        DatabaseResultSet from which to extract the resulting page
     * @param aStreamPosition   position of column containing stream for the page, relative to 1
     * @param aStreamColumnType the SQL data type of the stream column
     * <p>
     * @return the decrypted stream bytes
     *
     * @exception BadInstanceDataException   if the stream is larger than the maximum allowed length
     * @exception SQLException           if there is a problem retrieving bytes from the result set
     */
    byte[] getStreamBytesWithDecrypt(DataStoreResultSet aResultSet, int aStreamPosition, int aStreamColumnType)
			throws BadInstanceDataException, SQLException {

		byte[] streamBytes;

		// Reads the stream column exactly as getStreamBytes does, including the empty array for a
		// null BLOB and the Integer.MAX_VALUE limit.
		if (aStreamColumnType == java.sql.Types.BLOB) {
			Blob streamBlob = aResultSet.getBlob(aStreamPosition);

			if (streamBlob == null) {
				return new byte[0];
			}

			long streamLength = streamBlob.length();

			if (streamLength > Integer.MAX_VALUE) {
				throw new BadInstanceDataException("this instance has a stream larger than the maximum allowed length ("
						+ Integer.MAX_VALUE + " bytes)");
			}

			streamBytes = streamBlob.getBytes(1, (int) streamLength);
			streamBlob.free();
		} else {
			streamBytes = aResultSet.getBytes(aStreamPosition);
		}

		// A zero-length stream passes through decrypt unchanged because it is shorter than the
		// four-byte marker.
		byte[] decryptedStream = decrypt(streamBytes, aResultSet);

		return decryptedStream;
	}
}
