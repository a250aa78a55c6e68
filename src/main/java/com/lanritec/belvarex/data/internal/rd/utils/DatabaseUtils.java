package com.lanritec.belvarex.data.internal.rd.utils;

import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.PreparedStatementInsert;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapImpl;
import com.lanritec.belvarex.data.internal.rd.resolve.UnexpectedResolveReportException;
import com.lanritec.belvarex.data.internal.store.DataStoreTableInformation;
import com.lanritec.belvarex.data.internal.store.DataStoreTableKey;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * DatabaseUtils will contain utility methods which obtains database related
 * information like databasetype in data module
 */
public class DatabaseUtils {

	private static final String VERSION = ModuleVersion
			.register("$Id: DatabaseUtils.java 191861 2016-05-10 08:51:47Z devuser $");
	static final LogHelper oLog = new LogHelper(DatabaseUtils.class);
	/**
	 * Shared template columns carry only a JDBC type; all other attributes are empty or -1.
	 */
	private static final Column oColumnInteger = new Column(null, null, null, null, null, -1, Types.INTEGER,
			null, false, null, -1, true);

	private static final Column oColumnDateTime = new Column(null, null, null, null, null, -1, Types.TIMESTAMP,
			null, false, null, -1, true);

	private static final Column oColumnDouble = new Column(null, null, null, null, null, -1, Types.DOUBLE,
			null, false, null, -1, true);

	private static final Column oColumnDecimal = new Column(null, null, null, null, null, -1, Types.DECIMAL,
			null, false, null, -1, true);

	private static final Column oColumnDate = new Column(null, null, null, null, null, -1, Types.DATE, null,
			false, null, -1, true);

	// Static, read-only mapping of pega type to database specific column types
	private static final Map<DatabaseType, Map<PropertyType, ColumnType>> propColTypeMap;

	static {
		// Several database types share a single inner map instance, so no inner map may be
		// modified after this block.
		Map<DatabaseType, Map<PropertyType, ColumnType>> aPropColTypeMap = new HashMap<DatabaseType, Map<PropertyType, ColumnType>>();
		Map<PropertyType, ColumnType> oTypeMap;

		// DB2, DERBY, TERADATA and GENERIC mapping
		oTypeMap = new HashMap<PropertyType, ColumnType>();
		oTypeMap.put(PropertyType.TEXT, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.IDENTIFIER, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.PASSWORD, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.TEXTENCRYPTED, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.TRUEFALSE, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.STRING, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.DATETIME, ColumnType.TIMESTAMP);
		oTypeMap.put(PropertyType.DATE, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.INTEGER, ColumnType.INTEGER);
		oTypeMap.put(PropertyType.DOUBLE, ColumnType.DECIMAL);
		oTypeMap.put(PropertyType.DECIMAL, ColumnType.DECIMAL);
		oTypeMap.put(PropertyType.TIMEOFDAY, ColumnType.VARCHAR);
		aPropColTypeMap.put(DatabaseType.DB2UDB, oTypeMap);
		aPropColTypeMap.put(DatabaseType.DB2ZOS, oTypeMap);
		aPropColTypeMap.put(DatabaseType.DERBY, oTypeMap);
		aPropColTypeMap.put(DatabaseType.TERADATA, oTypeMap);
		aPropColTypeMap.put(DatabaseType.GENERIC, oTypeMap);

		// Oracle mapping
		oTypeMap = new HashMap<PropertyType, ColumnType>();
		oTypeMap.put(PropertyType.TEXT, ColumnType.VARCHAR2);
		oTypeMap.put(PropertyType.IDENTIFIER, ColumnType.VARCHAR2);
		oTypeMap.put(PropertyType.PASSWORD, ColumnType.VARCHAR2);
		oTypeMap.put(PropertyType.TEXTENCRYPTED, ColumnType.VARCHAR2);
		oTypeMap.put(PropertyType.TRUEFALSE, ColumnType.VARCHAR2);
		oTypeMap.put(PropertyType.STRING, ColumnType.VARCHAR2);
		oTypeMap.put(PropertyType.DATETIME, ColumnType.DATE);
		oTypeMap.put(PropertyType.DATE, ColumnType.VARCHAR2);
		oTypeMap.put(PropertyType.INTEGER, ColumnType.INTEGER);
		oTypeMap.put(PropertyType.DOUBLE, ColumnType.NUMBER);
		oTypeMap.put(PropertyType.DECIMAL, ColumnType.NUMBER);
		oTypeMap.put(PropertyType.TIMEOFDAY, ColumnType.VARCHAR2);
		aPropColTypeMap.put(DatabaseType.ORACLE, oTypeMap);

		// Microsoft SQL Server mapping
		oTypeMap = new HashMap<PropertyType, ColumnType>();
		oTypeMap.put(PropertyType.TEXT, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.IDENTIFIER, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.PASSWORD, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.TEXTENCRYPTED, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.TRUEFALSE, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.STRING, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.DATETIME, ColumnType.DATETIME);
		oTypeMap.put(PropertyType.DATE, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.INTEGER, ColumnType.INTEGER);
		oTypeMap.put(PropertyType.DOUBLE, ColumnType.DECIMAL);
		oTypeMap.put(PropertyType.DECIMAL, ColumnType.DECIMAL);
		oTypeMap.put(PropertyType.TIMEOFDAY, ColumnType.VARCHAR);
		aPropColTypeMap.put(DatabaseType.SQLSERVER, oTypeMap);

		// PostgreSQL Server mapping
		oTypeMap = new HashMap<PropertyType, ColumnType>();
		oTypeMap.put(PropertyType.TEXT, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.IDENTIFIER, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.PASSWORD, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.TEXTENCRYPTED, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.TRUEFALSE, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.STRING, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.DATETIME, ColumnType.TIMESTAMP);
		oTypeMap.put(PropertyType.DATE, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.INTEGER, ColumnType.INT4);
		oTypeMap.put(PropertyType.DOUBLE, ColumnType.DECIMAL);
		oTypeMap.put(PropertyType.DECIMAL, ColumnType.DECIMAL);
		oTypeMap.put(PropertyType.TIMEOFDAY, ColumnType.VARCHAR);
		aPropColTypeMap.put(DatabaseType.POSTGRESQL, oTypeMap);

		// Couchbase and Cassandra mapping
		oTypeMap = new HashMap<PropertyType, ColumnType>();
		oTypeMap.put(PropertyType.TEXT, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.IDENTIFIER, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.PASSWORD, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.TEXTENCRYPTED, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.TRUEFALSE, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.STRING, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.DATETIME, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.DATE, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.INTEGER, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.DOUBLE, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.DECIMAL, ColumnType.VARCHAR);
		oTypeMap.put(PropertyType.TIMEOFDAY, ColumnType.VARCHAR);
		aPropColTypeMap.put(DatabaseType.COUCHBASE, oTypeMap);
		aPropColTypeMap.put(DatabaseType.CASSANDRA, oTypeMap);

		// This is shallow-but-unmodifiable
		propColTypeMap = Collections.unmodifiableMap(aPropColTypeMap);
	}

	/**
	 * Get the column type that should be used in a table create for the given
	 * property type (any one of PropertyType enums), given the database type
	 * (one of DatabaseType enums, e.g. ORACLE). Eg. if the property type is
	 * "Decimal", and the database type is ORACLE, then "NUMBER" will be
	 * returned.
	 */
	public static ColumnType getColumnTypeForPegaType(DatabaseType iDatabaseType, PropertyType iPegaPropertyType) {
		Map<PropertyType, ColumnType> pcTypeMap = null;
		if (null == iDatabaseType) {
			return null;
		}
		switch (iDatabaseType) {
		case ORACLE:
			pcTypeMap = propColTypeMap.get(DatabaseType.ORACLE);
			break;
		// DB2ZOS is read from the DB2UDB entry, which holds the same map instance anyway.
		case DB2UDB:
		case DB2ZOS:
			pcTypeMap = propColTypeMap.get(DatabaseType.DB2UDB);
			break;
		case SQLSERVER:
			pcTypeMap = propColTypeMap.get(DatabaseType.SQLSERVER);
			break;
		case DERBY:
			pcTypeMap = propColTypeMap.get(DatabaseType.DERBY);
			break;
		case POSTGRESQL:
			pcTypeMap = propColTypeMap.get(DatabaseType.POSTGRESQL);
			break;
		case TERADATA:
			pcTypeMap = propColTypeMap.get(DatabaseType.TERADATA);
			break;
		case COUCHBASE:
			pcTypeMap = propColTypeMap.get(DatabaseType.COUCHBASE);
			break;
		case CASSANDRA:
			pcTypeMap = propColTypeMap.get(DatabaseType.CASSANDRA);
			break;
		case GENERIC:
			pcTypeMap = propColTypeMap.get(DatabaseType.GENERIC);
			break;
		// Returns null for a null database type. A type with no entry here throws an exception. A
		// property type absent from the inner map gives null.
		default:
			throw new UnexpectedResolveReportException("Invalid database type specified: " + iDatabaseType);
		}

		ColumnType returnColType = pcTypeMap.get(iPegaPropertyType);

		return returnColType;
	}

	// To determine the database type for a given class name
	public static DatabaseType getDatabaseTypeForClass(String iClassName, PRThread iThread) throws DatabaseException {
		ClassDefinition oClassDef = null;
		int dbTypeNum;
		String databaseName;
		oClassDef = iThread.getDatabase().getClassDef(iClassName);

		databaseName = oClassDef.getDatabase();

		// Passing null as the second argument looks up the data store by database name only.
		dbTypeNum = DatabaseInformationMapImpl.getDBInfoMap().getDataStoreInfo(databaseName, null,
				(DatabaseImpl) iThread.getDatabase()).getDatabaseType();

		return mapDatabaseType(dbTypeNum);

	}

	// To get the Schema name for a class name
	public static String getCurrentSchema(String iClassName, PRThread iThread) throws DatabaseException {
		return iThread.getDatabase().getClassDef(iClassName).getSchemaName();
	}

	// Check if pxObjClass is exposed as a column for the given class
	public static boolean isObjClassExposed(String iClassName, PRThread iThread) throws DatabaseException {
		String oColumn = iThread.getDatabase().getColumnForProperty(iClassName, "pxObjClass");
		if (oColumn == null) {
			return false;
		}
		return true;
	}

	/**
	 * Determines whether a class maps to an external table, i.e. whether its
	 * class definition exists and reports isMappedToExternalTable().
	 */
	public static boolean isMappedToExternal(String iClassName, PRThread iThread) throws DatabaseException {
		boolean isMappedToExternal = false;
		ClassDefinition classDef = iThread.getDatabase().getClassDef(iClassName);

		// A missing class definition counts as not external, and no exception is thrown for it.
		if (null != classDef && classDef.isMappedToExternalTable()) {
			isMappedToExternal = true;
		}

		return isMappedToExternal;
	}

	// Check if the data store table of the given class has a tenant id
	public static boolean hasTenantId(String iClassName, PRThread iThread) throws DatabaseException {
		// Table information is looked up through the class's data store table.
		EngineDatabaseTable table = (DataProviderBridge.get().getClassMap()).getDataStoreTableName(
				iClassName, (EngineDatabase) iThread.getDatabase());
		DataStoreTableKey tableKey = new DataStoreTableKey(table);

		DataStoreTableInformation tableInfo = ((TableInformationMapImpl) (DataProviderBridge.get().getTableMap()))
				.getDataStoreTableInfo(tableKey, (EngineDatabase) iThread.getDatabase(), null);

		// Assumes the table information is found; a null result fails here with a
		// NullPointerException.
		return tableInfo.hasTenantId();
	}

	// Maps the numeric database type of the data store to a DatabaseType, null if unknown
	private static DatabaseType mapDatabaseType(int dbType) {
		DatabaseType databaseType = null;
		// The numbers are the data store's database type codes. Any code outside 0 to 9 gives
		// null, which callers receive as is.
		switch (dbType) {

		case 0:
			databaseType = DatabaseType.GENERIC;
			break;
		case 1:
			databaseType = DatabaseType.SQLSERVER;
			break;
		case 2:
			databaseType = DatabaseType.DB2UDB;
			break;
		case 3:
			databaseType = DatabaseType.DB2ZOS;
			break;
		case 4:
			databaseType = DatabaseType.ORACLE;
			break;
		case 5:
			databaseType = DatabaseType.DERBY;
			break;
		case 6:
			databaseType = DatabaseType.POSTGRESQL;
			break;
		case 7:
			databaseType = DatabaseType.TERADATA;
			break;
		case 8:
			databaseType = DatabaseType.COUCHBASE;
			break;
		case 9:
			databaseType = DatabaseType.CASSANDRA;
			break;
		default:
			break;
		}
		return databaseType;

	}
	
	
	/**
	 * Method receives a Value and returns a display type for it: "Integer" for
	 * integer, decimal and double values, "DateTime" for timestamp values and
	 * an empty string otherwise.
	 * 
	 * @param val
	 * @return
	 */
	
	public static String getColumnTypeForValue(Value val) {
		Column type = null;
		if (val.getPropType() != null) {
			switch (val.getPropType()) {
			case INTEGER:
				type = oColumnInteger;
				break;
			case DECIMAL:
				type = oColumnDecimal;
				break;
			case DOUBLE:
				type = oColumnDouble;
				break;
			case DATETIME:
				type = oColumnDateTime;
				break;
			case DATE:
				type = oColumnDate;
				break;
			default:
				break;
			}
		}

		// The column type is checked second, so TIMESTAMP, national character and CLOB columns
		// override any type chosen from the property type.
		if (val.getColType() != null) {
			switch (val.getColType()) {
			case TIMESTAMP:
				type = new Column(null, null, null, null, null, -1, Types.TIMESTAMP, "TIMESTAMP", false, null,
						-1, true);
				break;
			case NCHAR:
			case NVARCHAR:
			case NVARCHAR2:
			case NTEXT:
				type = new Column(null, null, null, null, null, -1, Types.NVARCHAR, null, false, null, -1,
						true);
				break;
			case CLOB:
				type = new Column(null, null, null, null, null, -1, Types.CLOB, null, false, null, -1, true);
				break;
			default:
				break;
			}

		}

		if (type == null) {
			return "";
		}

		// DECIMAL and DOUBLE are also reported as "Integer", and DATE, NVARCHAR and CLOB all fall
		// through to the empty string.
		if (type.getType() == Types.INTEGER || type.getType() == Types.DECIMAL || type.getType() == Types.DOUBLE) {
			return "Integer";
		} else if (type.getType() == Types.TIMESTAMP) {
			return "DateTime";
		} else {
			return "";
		}
	}

	
	/**
	 * Method receives a Value and returns a preparedstatement Insert object
	 * containing the parameter value and the column type of the supplied Value.
	 * The column type follows the property type, overridden by the column type
	 * for timestamp, national character and CLOB columns.
	 * 
	 * 
	 */
	public static PreparedStatementInsert getPreparedStmtInsert(Value val) {
		Column type = null;
		if (val.getPropType() != null) {
			switch (val.getPropType()) {
			case INTEGER:
				type = oColumnInteger;
				break;
			case DECIMAL:
				type = oColumnDecimal;
				break;
			case DOUBLE:
				type = oColumnDouble;
				break;
			case DATETIME:
				type = oColumnDateTime;
				break;
			case DATE:
				type = oColumnDate;
				break;
			default:
				break;
			}
		}

		if (val.getColType() != null) {
			switch (val.getColType()) {
			case TIMESTAMP:
				type = new Column(null, null, null, null, null, -1, Types.TIMESTAMP, "TIMESTAMP", false, null,
						-1, true);
				break;
			case NCHAR:
			case NVARCHAR:
			case NVARCHAR2:
			case NTEXT:
				type = new Column(null, null, null, null, null, -1, Types.NVARCHAR, null, false, null, -1,
						true);
				break;
			case CLOB:
				type = new Column(null, null, null, null, null, -1, Types.CLOB, null, false, null, -1, true);
				break;
			default:
				break;
			}

		}

		// type stays null when neither the property type nor the column type matches.
		PreparedStatementInsert preparedinsert = new PreparedStatementInsert(PreparedStatementInsert.Type.oIn, null,
				val.getResolvedValue(), type, false);
		return preparedinsert;
	}

	/**
	 * Replaces each bind reference of the form [:name] in the query with a "?"
	 * placeholder, adds a prepared statement insert for each of them and keeps
	 * only the referenced values in the value map.
	 * 
	 * @param iRptQuery
	 * @param ioPrepValueMap
	 * @param ioPrepInserts
	 * @return
	 */
	public static String preProcessQuery(String iRptQuery, Map<String, Value> ioPrepValueMap,
			List<PreparedStatementInsert> ioPrepInserts) {

		Map<String, Value> validPrepValueMap = new LinkedHashMap<String, Value>();

		// An unclosed bind such as "[:x" at the end of the query is dropped silently: nothing is
		// emitted for it and no insert is added.
		int length = iRptQuery.length();
		boolean bindFound = false;
		int bindStartPos = 0;
		char[] finalChars = new char[length];
		int k = 0;
		// Scans once, copying characters into finalChars; k trails i because each bind reference
		// of n characters is replaced by the two characters "? ", so the output never exceeds the
		// input length.
		for (int i = 0; i < length; i++) {
			char ch = iRptQuery.charAt(i);
			if (bindFound) {
				if (ch == ']') {
					bindFound = false;
					// Inserts are added in the order the references appear, which matches the
					// order of the "?" placeholders. A name used twice adds two inserts but only
					// one map entry.
					finalChars[k++] = '?';
					finalChars[k++] = ' ';
					// The key includes the brackets and colon, e.g. "[:x]", so ioPrepValueMap must
					// be keyed the same way. A missing key passes null to getPreparedStmtInsert,
					// which then throws a NullPointerException on val.getPropType().
					ioPrepInserts.add(getPreparedStmtInsert(ioPrepValueMap.get(iRptQuery.substring(bindStartPos, i + 1))));
					validPrepValueMap.put(iRptQuery.substring(bindStartPos, i + 1),
							ioPrepValueMap.get(iRptQuery.substring(bindStartPos, i + 1)));
				}
			} else if (ch == '[') {
				bindStartPos = i;
				finalChars[k++] = ch;
			} else if (i == bindStartPos + 1 && ch == ':') {
				bindFound = true;
				k--;
			} else {
				finalChars[k++] = ch;
			}
		}

		// The caller's map is rewritten in place so that it keeps only the referenced keys, in
		// first-appearance order because validPrepValueMap is a LinkedHashMap.
		ioPrepValueMap.clear();
		ioPrepValueMap.putAll(validPrepValueMap);

		return new String(finalChars).trim();
	}
	
	
	
	/**
	 * Replaces each bind reference of the form [:name] in the query with a "?"
	 * placeholder, adds the typed parameter value for each of them and keeps
	 * only the referenced values in the value map.
	 * 
	 * @param iRptQuery
	 * @param ioPrepValueMap
	 * @param ioPrepInserts
	 * @return
	 */
	public static String preProcessQueryAndUpdatePreparedInserts(String iRptQuery, Map<String, Value> ioPrepValueMap,
			List<Object> ioPrepInserts) {

		Map<String, Value> validPrepValueMap = new LinkedHashMap<String, Value>();

		int length = iRptQuery.length();
		boolean bindFound = false;
		int bindStartPos = 0;
		char[] finalChars = new char[length];
		int k = 0;
		// Same scan as preProcessQuery, but each placeholder gets a typed Java value instead of a
		// PreparedStatementInsert. The same key format and null-value rule apply.
		for (int i = 0; i < length; i++) {
			char ch = iRptQuery.charAt(i);
			if (bindFound) {
				if (ch == ']') {
					bindFound = false;
					finalChars[k++] = '?';
					finalChars[k++] = ' ';
					ioPrepInserts.add(getPreparedValueObject(ioPrepValueMap.get(iRptQuery.substring(bindStartPos, i + 1))));
					validPrepValueMap.put(iRptQuery.substring(bindStartPos, i + 1),
							ioPrepValueMap.get(iRptQuery.substring(bindStartPos, i + 1)));
				}
			} else if (ch == '[') {
				bindStartPos = i;
				finalChars[k++] = ch;
			} else if (i == bindStartPos + 1 && ch == ':') {
				bindFound = true;
				k--;
			} else {
				finalChars[k++] = ch;
			}
		}

		ioPrepValueMap.clear();
		ioPrepValueMap.putAll(validPrepValueMap);

		return new String(finalChars).trim();
	}

	
	// Converts the resolved value to a Double, a Timestamp or leaves it as a String
	private static Object getPreparedValueObject(Value val) {
		Object value = null;
		if (val.getPropType() != null) {
			switch (val.getPropType()) {
			case INTEGER:
			case DECIMAL:
			case DOUBLE:
			case NUMBER:
				// Every numeric kind becomes a Double, so integers are bound as doubles. A
				// non-numeric or null resolved value makes parseDouble throw.
				value = Double.parseDouble(val.getResolvedValue());
				break;
			case DATETIME:
			case DATE:
				// The resolved value is read as a Pega date-time string and converted to epoch
				// milliseconds for the Timestamp.
				long parsedTimestampVal = PRDateFormat.parseIDTtoLong(val.getResolvedValue());
				value = new Timestamp(parsedTimestampVal);
				break;
			default:
				value = val.getResolvedValue();
				break;
			}
		} else if (val.getColType() != null) {
			switch (val.getColType()) {
			case TIMESTAMP:
			case DATE:
			case DATETIME:
				long parsedTimestampVal = PRDateFormat.parseIDTtoLong(val.getResolvedValue());
				value = new Timestamp(parsedTimestampVal);
				break;
			default:
				value = val.getResolvedValue();
				break;
			}

		} else {
			value = val.getResolvedValue();
		}

		return value;
	}
	
	/**
	 * Method returns the table name corresponding to a given class name
	 * 
	 * @param iClassName
	 * @param iThread
	 * @return
	 */
	public static String getTableName(String iClassName, PRThread iThread) {
		ClassDefinition classDef = iThread.getDatabase().getClassDef(iClassName);
		String tableName = null;

		// A DatabaseException is only logged, so callers get null and must handle it. A null
		// classDef is not caught.
		try {
			tableName = classDef.getTable().getTableName();
		} catch (DatabaseException e) {
			oLog.error("Error while retrieving the table name", e);
		}
		return tableName;
	}
        

	/**
	 * Determines the property type that best fits the type of the given column.
	 * 
	 * @param iThread
	 * @param iColumn
	 * @param iDatabaseType
	 * @return
	 * @throws DatabaseException
	 */
	public static PropertyType getPropertyTypeForColType(PRThread iThread, Column iColumn,DatabaseType iDatabaseType)
			throws DatabaseException {
		String propType = "";
		try {
			propType = ((EngineDatabase) iThread.getDatabase()).getBestPegaTypeForColumnType(iColumn.getType());
			// A NUMERIC column with a positive scale is promoted from INTEGER to DECIMAL, for
			// example NUMERIC(10,2).
			if ("NUMERIC".equalsIgnoreCase(iColumn.getDBTypeName()) && "INTEGER".equalsIgnoreCase(propType)
					&& iColumn.getDecimalDigits() > 0) {
				// a NUMERIC column with decimal digits holds decimals
				propType = "DECIMAL";
			}
			// On DB2 a DATE column keeps a date-only property type.
			if (iColumn.getType() == java.sql.Types.DATE && ((iDatabaseType == DatabaseType.DB2UDB) ||
				(iDatabaseType == DatabaseType.DB2ZOS))){
				propType = "DATE";
			}
		} catch (DatabaseException e) {
			String colTypeName = iColumn.getDBTypeName();
			oLog.info("Column type " + colTypeName + "is not in the list of standard db types");
			// Without a varchar match, propType stays "", and that empty string is passed to
			// enumOf. getDBTypeName() must be non-null here, and the check is case-sensitive.
			if (colTypeName.contains("varchar")) {
				propType = "TEXT";
			}
		}
		return PropertyType.enumOf(propType);
	}
        
        /**
	 * To determine the database type for a given class name
	 */
        public static DatabaseType getDatabaseTypeForClass(String iClassName, boolean isReportDB, PRThread iThread) throws DatabaseException {
                ClassDefinition oClassDef = null;
		String databaseName =null;
		oClassDef = iThread.getDatabase().getClassDef(iClassName);
		
		// The isReportDB flag selects which database of the class is used, and the type is then
		// resolved by its name.
		databaseName = oClassDef.getDatabase(isReportDB);
                
		return DatabaseUtils.getDatabaseTypeByDbName(databaseName, iThread);
	}
        
        /**
	 * To determine the database type for a given database name
	 */
        public static DatabaseType getDatabaseTypeByDbName(String iDataBaseName, PRThread iThread) throws DatabaseException {
                
		int dbTypeNum;
		dbTypeNum = DatabaseInformationMapImpl.getDBInfoMap().getDataStoreInfo(iDataBaseName, null, (DatabaseImpl) iThread.getDatabase()).getDatabaseType();
		return DatabaseUtils.mapDatabaseType(dbTypeNum);
	}
}
