/*
 * Static helpers for extract jobs. They build parameterised INSERT, UPDATE and SELECT SQL whose
 * column names are quoted and recased according to the target database's configuration, and they
 * resolve schema and table names. They also keep per-file instance counts in maps of integer
 * lists, substitute placeholders in output file names and create or open files in file storage.
 * Each query builder first calls useQuotedColumnsForDB and getDBCase, then passes every column
 * through getColumnNameForDefaultCols. A count map entry must be created by an initialize or set
 * method before an increment method reads it.
 */
package com.lanritec.belvarex.data.internal.bix.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.IDatabaseInformation.IdentifierCase;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.DatabaseUtilsCommonImpl;
import com.lanritec.belvarex.data.internal.access.DelimitedStrings;
import com.lanritec.belvarex.data.internal.access.ExtractParameters;
import com.lanritec.belvarex.data.internal.access.PropertyData;
import com.lanritec.belvarex.data.internal.bix.model.ExtractDetails;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationMapImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.storage.FileStorageManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Utility class containing common methods used by extracts.
 * 
 */
public class ExtractCommonUtils {

	// Register the VERSION
	private static final String VERSION = ModuleVersion.register("$Id: ExtractCommonUtils.java 206419 2016-08-02 13:12:31Z AlexMorgan $");

	/**
	 * Single logger shared by every static method; failures are logged here rather than rethrown
	 * in most helpers.
	 */
	private static final LogHelper oLog = new LogHelper(ExtractCommonUtils.class);

	/**
	 * Owner name passed to the dynamic system settings lookup in generateXSDForAll.
	 */
	private static final String PEGA_RULES = "Pega-RULES";

	/**
	 * Prefix that createDestinationFolder prepends to a folder name to form the storage file spec.
	 */
	public static final String RESOURCE_PATH = "file://pegacloudrepository:/";
	
	/**
	 * Helper method to determine column name.
	 * 
	 * @param colName
	 * @param useQuotedColumns
	 * @param identifierCase
	 * @return column name
	 */
	public static String getColumnNameForDefaultCols(String colName, boolean useQuotedColumns,
			IdentifierCase identifierCase) {
		// When quoting, the name is recased for identifierCase and then quoted; when not quoting,
		// it is returned as given and identifierCase is ignored.
		return useQuotedColumns ? StringUtils.quote(DatabaseInformationImpl
				.formatDBIdentifierWithCorrectCase(colName, identifierCase)) : colName;
	}

	/**
	 * Retrieves quoteColNames DSS setting for a database
	 * 
	 * @param dbName
	 * @return Boolean for useQuotedColNames
	 */
	public static boolean useQuotedColumnsForDB(String dbName) {

		DatabaseConfiguration config;
		try {
			// The returned configuration is cast to DatabaseConfiguration; only
			// BadDatabaseDefinitionException is caught, so a failed cast propagates.
			config = (DatabaseConfiguration) DatabaseImpl.getConnectionBroker().getDataStoreConfiguration(dbName);
			return config.useQuotedColumnNames();
		} catch (BadDatabaseDefinitionException e) {
			oLog.error("Failed to retrieve quoted columns setting for " + dbName, e);
			// An unreadable definition falls back to quoted column names.
			return true;
		}
	}

	/**
	 * This method constructs the insert query for tables corresponding to
	 * classes
	 * 
	 * @param tableName
	 *            - the corresponding table in the database
	 * @param schemaName
	 * @param colNames
	 *            - the default columns
	 * @param dbName
	 *            - the database
	 * @return query string
	 */
	public static String getInsertQuery(String tableName, String schemaName, List<String> colNames, String dbName) {
		// Quoting and case are looked up once per query, not once per column.
		boolean useQuotedColNames = useQuotedColumnsForDB(dbName);
		IdentifierCase dbCase = getDBCase(dbName);
		StringBuilder s = new StringBuilder("INSERT INTO ");
		StringBuilder bindVar = new StringBuilder(" VALUES (");
		// Schema and table are joined with a dot as given, without quoting or recasing.
		s.append(schemaName).append(".").append(tableName).append(" (");
		for (String col : colNames) {
			s.append(getColumnNameForDefaultCols(col, useQuotedColNames, dbCase)).append(",");
			bindVar.append("?,");
		}
		// Each column left a trailing comma, which is removed here. Example: columns A and B
		// unquoted, schema S, table T give "INSERT INTO S.T (A,B ) VALUES (?,? )". With an empty
		// list the removed character is the opening parenthesis.
		s.deleteCharAt(s.length() - 1).append(" )");
		bindVar.deleteCharAt(bindVar.length() - 1).append(" )");
		s.append(bindVar.toString());
		return s.toString();
	}

	/**
	 * This method constructs the update query for tables corresponding to
	 * classes
	 * 
	 * @param tableName
	 * @param schemaName
	 * @param setColNames
	 * @param filterColNames
	 * @param dbName
	 * @return query string
	 */
	public static String getUpdateQuery(String tableName, String schemaName, List<String> setColNames,
			List<String> filterColNames, String dbName) {
		boolean useQuotedColNames = useQuotedColumnsForDB(dbName);
		IdentifierCase dbCase = getDBCase(dbName);
		StringBuilder s = new StringBuilder("UPDATE ");
		s.append(schemaName).append(".").append(tableName).append(" SET ");
		for (String col : setColNames) {
			// Bind markers are positional: callers must bind the SET values first, in list order,
			// followed by the filter values.
			s.append(getColumnNameForDefaultCols(col, useQuotedColNames, dbCase)).append(" = ?,");
		}
		// Removes the trailing comma of the last " = ?," before the WHERE clause is added.
		s.deleteCharAt(s.length() - 1).append(" WHERE ");
		// Filter conditions are joined by DelimitedStrings using "AND" as the separator.
		DelimitedStrings whereConditions = new DelimitedStrings("AND");
		for (String col : filterColNames) {
			whereConditions.add(getColumnNameForDefaultCols(col, useQuotedColNames, dbCase) + " = ?");
		}
		s.append(whereConditions.toString());
		return s.toString();
	}

	/**
	 * This method constructs the select query for tables corresponding to
	 * classes
	 * 
	 * @param tableName
	 * @param schemaName
	 * @param selectColNames
	 * @param filterColNames
	 * @param dbName
	 * @return query string
	 */
	public static String getSelectQuery(String tableName, String schemaName, List<String> selectColNames,
			List<String> filterColNames, String dbName) {
		boolean useQuotedColNames = useQuotedColumnsForDB(dbName);
		IdentifierCase dbCase = getDBCase(dbName);
		StringBuilder s = new StringBuilder("SELECT ");
		for (String col : selectColNames) {
			s.append(getColumnNameForDefaultCols(col, useQuotedColNames, dbCase)).append(",");
		}
		// Drops the trailing comma after the last selected column; the filter clause is built the
		// same way as in getUpdateQuery.
		s.deleteCharAt(s.length() - 1);
		s.append(" FROM ").append(schemaName).append(".").append(tableName);
		s.append(" WHERE ");
		DelimitedStrings whereConditions = new DelimitedStrings("AND");
		for (String col : filterColNames) {
			whereConditions.add(getColumnNameForDefaultCols(col, useQuotedColNames, dbCase) + " = ?");
		}
		s.append(whereConditions.toString());
		return s.toString();
	}

	/**
	 * This method changes the string case to Upper case.
	 * 
	 * @param aColumns
	 * @return
	 */
	public static List convertAllToUpperCase(List aColumns) {
		// Raw list: each element is converted with toString before upper-casing, so a null element
		// throws NullPointerException.
		List changedCaselist = new ArrayList<>();
		for (int i = 0; i < aColumns.size(); i++) {
			changedCaselist.add(aColumns.get(i).toString().toUpperCase());
		}
		return changedCaselist;
	}

	/**
	 * This method converts a database object name to correct case
	 * 
	 * @param dbObject
	 * @param caseIdentifier
	 * @return
	 */
	public static String convertToDBCase(String dbObject, String caseIdentifier) {
		String tempObjectName = dbObject;
		// Only exact "UPPER" or "LOWER" change the name; any other value, such as "MIXED" or
		// "upper", returns it unchanged.
		if (caseIdentifier.equals("UPPER")) {
			tempObjectName = dbObject.toUpperCase();
		} else if (caseIdentifier.equals("LOWER")) {
			tempObjectName = dbObject.toLowerCase();
		}
		return tempObjectName;
	}

	public static String getDefaultSchemaName(ExtractParameters aParam, boolean isManifestDB, EngineDatabase db) {
		String tempSchemaName = null;
		DatabaseInformationImpl dbInfo;
		try {
			String databaseName = null;
			// The manifest database is used when extracting the manifest; otherwise the extract's
			// own database is used.
			if (isManifestDB) {
				databaseName = aParam.getManifestDbName();

			} else {
				databaseName = aParam.getDatabaseName();
			}

			dbInfo = (DatabaseInformationImpl) db.getDBInfo(databaseName);
			tempSchemaName = dbInfo.getDefaultSchema();

		} catch (DatabaseException e) {

			// On failure the error is logged and null is returned, so callers must handle a null
			// schema.
			oLog.error("Unable to determine schema name for class " + aParam.getClassName(), e);
		}
		return tempSchemaName;
	}

	public static String getSchemaNameForClass(String className) {
		String tempSchemaName = null;
		try {
			// Returns the class's schema name; a missing class or a DatabaseException both lead to
			// null.
			ClassDefinition classDef = DataProviderBridge.get().getClass(className);
			if (classDef != null) {
				tempSchemaName = ((ClassDefinitionImpl) classDef).getSchemaName();
			} else {
				tempSchemaName = null;
				oLog.warn("Unable to find class " + className + ", so setting schema to null.");
			}
		} catch (DatabaseException e) {
			oLog.error("Unable to determine schema name for class " + className, e);
			tempSchemaName = null;
		}
		return tempSchemaName;
	}

	public static void initializeInstanceCounts(Map<String, List<Integer>> targetTablesListManifestMap, String fileName) {
		// Two slots start at zero: index 0 holds the total count and index 1 the count for the
		// shared tenant, as the increment methods use them. Any existing entry for the file is
		// replaced.
		List<Integer> counts = new ArrayList<>();
		counts.add(0);
		counts.add(0);
		targetTablesListManifestMap.put(fileName, counts);
	}

	public static void initializeAllInstanceCounts(Map<String, List<Integer>> totalInstanceListManifestMap,
			String fileName) {
		// Same two-slot layout as initializeInstanceCounts, used for the map of all page-list
		// instances.
		List<Integer> counts = new ArrayList<>();
		counts.add(0);
		counts.add(0);
		totalInstanceListManifestMap.put(fileName, counts);
	}

	public static boolean isFilePathTooLongForWindowsOS(String path) {
		// True only when os.name contains "win" and the path exceeds 255 characters; other systems
		// always return false.
		String operatingSytem = System.getProperty("os.name").toLowerCase();
		if (operatingSytem.indexOf("win") >= 0) {
			if (path.length() > 255) {
				return true;
			}
		}
		return false;
	}

	public static String getPropertyReferenceWithoutIndex(String itemName) {

		// Splits on dots (empty segments are skipped) and cuts each segment at its first "(" to
		// drop subscripts. Example: "Page(1).Prop(abc)" gives ".Page.Prop"; every segment gets a
		// leading dot, and an empty input gives "".
		StringTokenizer tokenizer = new StringTokenizer(itemName, ".");
		String curToken = null;
		StringBuilder sb = new StringBuilder();
		int firstIndex = -1;

		while (tokenizer.hasMoreTokens()) {
			curToken = tokenizer.nextToken();
			firstIndex = curToken.indexOf("(");
			if (firstIndex > -1) {
				sb.append(".").append(curToken.substring(0, firstIndex));
			} else {
				sb.append(".").append(curToken);
			}
		}
		return sb.toString();
	}

	// Gets the subscript of the property at the given node level, either alone
	// or appended to the data
	public static String getGenPropertyData(String aData, String aPath, int aNodeLevel, boolean isDb, String delimiter) {
		String propWithIdx = "";
		if (aPath.length() > 0) {
			int nodeLevelPosition = 0;
			int indexEnd = 0;
			int indexBegin = 0;
			String tempPath = aPath;
			// Drops aNodeLevel - 1 leading segments. Example: "A(1).B(2)" at level 2 leaves
			// "B(2)", giving "2"; levels of 1 or less use the first subscript.
			for (int i = 1; i < aNodeLevel; i++) {
				nodeLevelPosition = tempPath.indexOf(".");
				tempPath = tempPath.substring(nodeLevelPosition + 1);
			}
			indexBegin = tempPath.indexOf("(");
			indexEnd = tempPath.indexOf(")");
			// A segment with no ")" is logged, and substring is then called with an end of -1,
			// which throws StringIndexOutOfBoundsException.
			if (indexEnd < 0) {
				oLog.error(aPath);
			}
			propWithIdx = tempPath.substring(indexBegin + 1, indexEnd);
		}
		// Database output takes the bare subscript; otherwise the subscript is quoted and escaped
		// and passed with aData and the delimiter to StringUtils.concat. An empty path yields an
		// empty subscript.
		if (isDb) {
			return propWithIdx;
		} else {
			return StringUtils.concat(0, aData, DatabaseUtilsCommonImpl.quoteAndEscape(propWithIdx), delimiter);
		}
	}

	// Increments the instance count of the given map
	public static void incrementInstanceCounts(Map<String, List<Integer>> targetTablesListManifestMap, String fileName,
			boolean isMT, String mObjTenantName) {
		// The entry for fileName must already exist; a missing entry makes counts null and the
		// next line throws NullPointerException.
		List counts = targetTablesListManifestMap.get(fileName);
		int instanceCount = ((Integer) counts.get(0)) + 1;
		// The shared-tenant slot is updated only in multi-tenant mode when the tenant name is
		// exactly "shared".
		if (isMT && "shared".equals(mObjTenantName)) {
			counts.set(1, ((Integer) counts.get(1)) + 1);
		}
		counts.set(0, instanceCount);
		// The list is changed in place, so this put stores the same list object again.
		targetTablesListManifestMap.put(fileName, counts);
	}

	// Increments the instance count of the given map
	public static void incrementAllInstancesCounts(Map<String, List<Integer>> totalInstanceListManifestMap,
			String fileName, boolean isMT, String mObjTenantName, int sizeOfPageList) {
		List counts = totalInstanceListManifestMap.get(fileName);
		// Adds the page-list size rather than one to the total and, when applicable, to the shared
		// slot.
		int instancePageListCount = ((Integer) counts.get(0)) + sizeOfPageList;
		if (isMT && "shared".equals(mObjTenantName)) {
			counts.set(1, ((Integer) counts.get(1)) + sizeOfPageList);
		}
		counts.set(0, instancePageListCount);
		totalInstanceListManifestMap.put(fileName, counts);
	}

	public static void setInstanceCounts(Map<String, List<Integer>> targetTablesListManifestMap, String fileName,
			boolean isMT, String mObjTenantName, int cnt) {
		// Builds a fresh list holding cnt; it has a second slot only for a shared multi-tenant
		// object, so otherwise it has one element and an increment that needs index 1 would fail.
		List counts = new ArrayList<>();
		counts.add(0, cnt);
		if (isMT && "shared".equals(mObjTenantName)) {
			counts.add(1, cnt);
		}
		targetTablesListManifestMap.put(fileName, counts);
	}

	private static IdentifierCase getDBCase(String dbname) {
		IdentifierCase dbCase;

		try {
			// Reads the identifier case from the database info map; any DatabaseException falls
			// back to MIXED.
			dbCase = DatabaseInformationMapImpl.getDBInfoMap().get(dbname, null, null).getIdentifierCase();
		} catch (DatabaseException e) {
			dbCase = IdentifierCase.MIXED;
		}
		return dbCase;
	}

	public static String replaceWildcards(String aString, ExtractParameters aParam, ExtractDetails extractDetails) {

		// indicates if hyphens are kept in CSV file names
		boolean retainOriginalFileNameForCSV = PREngineProvider.getExec().getSettings()
				.getAsBoolean("bix/retainOriginalFileNameForCSV", false);
		// The setting defaults to false, so hyphens are replaced unless it is enabled.
		return replaceWildcards(aString, aParam, extractDetails, retainOriginalFileNameForCSV);

	}

	public static String replaceWildcards(String aString, ExtractParameters aParam, ExtractDetails extractDetails,
			boolean retainOriginalFileNameForCSV) {

		// Placeholders are replaced in this order; %i and %s stay literal when their values are
		// blank. Example: "%c %s.txt" with class "A-B", sequence "7" and output format 1 becomes
		// "A-B 7.txt", then "A_B 7.txt", then "A_B_7.txt", then "A_B_7_txt".
		aString = aString.replace("%d", extractDetails.getRunDate());
		if (!StringUtils.isBlank(extractDetails.getIdentifier())) {
			aString = aString.replace("%i", extractDetails.getIdentifier());
		}
		aString = aString.replace("%c", aParam.getClassName());
		aString = aString.replace("%t", extractDetails.getRunDateTime());
		aString = aString.replace("%r", aParam.getPurpose());
		if (!StringUtils.isBlank(extractDetails.getSequenceNum())) {
			aString = aString.replace("%s", extractDetails.getSequenceNum());
		}
		// replace - with _ unless original CSV file names are retained
		if (!retainOriginalFileNameForCSV || (aParam.getOutputFormat() != 2)) {
			aString = aString.replace("-", "_");
		}

		// The name is trimmed before spaces and "#" become underscores, so leading or trailing
		// spaces do not become underscores.
		aString = aString.trim().replace(" ", "_").replace("#", "_");

		// Dots are kept only for output format 3.
		if (aParam.getOutputFormat() != 3) {
			aString = aString.replace(".", "_");
		}
		return aString;
	}

	public static void clearFileWriters(List writersList) {

		// Close all open writers
		Object writer;
		// Removal goes through the iterator to avoid ConcurrentModificationException. Only writers
		// that close without error are removed; null entries and writers whose close fails stay in
		// the list.
		Iterator writers = writersList.iterator();
		while (writers.hasNext()) {
			if ((writer = writers.next()) != null) {
				try {
					PREngineProvider.getExec().getOSFileUtils().closeFile((java.io.Writer) writer);
					writers.remove();
				} catch (IOException e) {
					oLog.error("Error in clearing file writers", e.getMessage(), e);
				}
			}
		}
	}

	public static boolean isOnCloud() {
		boolean isCloud = false;

		PRThread thisThread = ThreadContainer.get();
		// Gets PegaAPI
		PegaAPI pegaAPI = (PegaAPI) thisThread.getPublicAPI();
		// The cloud flag comes from the public API of the current thread's context, cast to
		// PegaAPI.
		isCloud = pegaAPI.isPegaCloud();
		return isCloud;
	}

	public static boolean generateXSDForAll(ExtractParameters param) {
		// Both conditions must hold; Boolean.valueOf yields false for a null setting or any text
		// other than "true" in any case.
		if (param.getAllProperties()
				&& Boolean.valueOf(PREngineProvider.getExec().getSystemSettings().getDynamic(PEGA_RULES, "BIX/generateXSDForAllProperties"))) {
			return true;
		}

		return false;
	}

	public static void addObjClassProperty(List properties) {
		// Scans the whole list for pxObjClass with or without a leading dot; if it is absent, a
		// Text property of precision 128 at node level 0 is appended to the caller's list.
		Iterator it = properties.iterator();
		PropertyData currProperty;
		String currPropName;
		Boolean pxObjClassExists = false;
		while (it.hasNext()) {
			currProperty = (PropertyData) it.next();
			currPropName = currProperty.mName;
			if (currPropName.equals("pxObjClass") || currPropName.equals(".pxObjClass")) {
				pxObjClassExists = true;
			}
		}
		if (!pxObjClassExists) {
			PropertyData property = new PropertyData();
			property.mName = "pxObjClass";
			property.mOutputName = "pxObjClass";
			property.mType = "Text";
			property.mPrecision = "128";
			property.mNodeLevel = 0;
			property.mGenerated = false;
			properties.add(property);
		}

	}

	public static String getFullQualifiedTableNameForClass(String className, EngineDatabase db) {
		try {
			// A DatabaseException is logged as a forced warning and the method returns null.
			return DataProviderBridge.get().getClassMap().getTableName(className, db).getFullyQualifiedTableName();
		} catch (DatabaseException cfgEx) {
			oLog.warnForced("Exception in getting table name for class : " + className, cfgEx.getMessage());
		}
		return null;
	}

	/**
	 * Helper method to add an error message to a results page and return a
	 * value
	 * 
	 * @param errPage
	 *            results page
	 * @param custMsg
	 *            custom message
	 * @param e
	 *            exception thrown by code
	 * @return boolean value to return from step
	 */
	public static boolean addErrMsg(ClipboardPage errPage, String custMsg, Exception e) {
		String msg;
		// Append exception message to custom message
		if (e != null && e.getMessage() != null) {
			msg = custMsg + ": " + e.getMessage();
		} else {
			msg = custMsg;
		}

		// Save message to page
		if (errPage != null) {
			// A null page skips storing the message but still returns true.
			errPage.putString("pyMessage", msg);
		}

		// Always return true to proceed
		return true;
	}

	public static java.io.OutputStream getOutputStream(IFile destinationFolderOnCloud, String outputFileName)
			throws IOException {
		// Path is the folder's absolute path, the platform separator and the file name; the stream
		// is opened from that file's absolute path.
		IFile destinationFile = FileStorageManager
				.getFile(destinationFolderOnCloud.getAbsolutePath() + File.separator + outputFileName, false);
		return FileStorageManager.getOutputStream(destinationFile.getAbsolutePath(), false, false);
	}

	public static IFile createDestinationFolder(String destinationFolderOnCloud) {
		// Folder names are relative to RESOURCE_PATH.
		String destinationFileSpec = ExtractCommonUtils.RESOURCE_PATH + destinationFolderOnCloud;
		IFile destinationDirectory = FileStorageManager.getFile(destinationFileSpec, false);
		// The folder is created only if missing, and the result of mkdir is not checked.
		if (!destinationDirectory.exists()) {
			destinationDirectory.mkdir();
		}
		return destinationDirectory;
	}

	public static boolean fileExists(IFile destinationFolderOnCloud, String outputFileName) {
		IFile file = FileStorageManager
				.getFile(destinationFolderOnCloud.getAbsolutePath() + File.separator + outputFileName, false);
		// Builds the same path as getOutputStream, so both refer to the same file.
		return file.exists();
	}

	/**
	 * This method is to check if a particular property is encrypted
	 * @param property
	 * @return boolean
	 */
	public static boolean isPropertyEncrypted(ClipboardProperty property) {
		boolean policyExists = false;
		IPRThread oTh = (IPRThread) ThreadContainer.get();
		// Without a current thread context the property is reported as not encrypted.
		if (null != oTh) {
			PublicAPI tools = oTh.getPublicAPI();
			try {
				policyExists = tools.getAuthorizationHandle().getABACSecurityPolicyEngine().isPropertyEncrypted(property,
						tools);
			} catch (Exception e) {
				// Any exception from the policy check is logged and the result stays false.
				oLog.error("error while evaluating the property for existance of encryption policy", e);
			}
		}
		return policyExists;
	}
}
