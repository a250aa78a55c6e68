package com.lanritec.belvarex.exec.internal.util.importexport;

import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.DataImportUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A Java implementation class to have utility methods used in Importing data from CSV file to Pega rules database.
 * <P>
 *
 *
 */
public class DataImportUtilsImpl implements DataImportUtils
{
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
    private static final LogHelper oLog = new LogHelper(DataImportUtilsImpl.class);

    public static final String VERSION = ModuleVersion.register("$Id: DataImportUtilsImpl.java 0 2019-10-10 14:59:04Z - $");

    private IPRThread mThread;
    private String className = null;
    DateTimeHelper dateTimeHelper = null;
    DataImportUtilsCommon dataImportUtilsCommon = null;
	
	/**
	 * Constructor, instantiate the object with thread local
	 *
	 * @param aThread The current thread
	 */
    public DataImportUtilsImpl(IPRThread aThread)
	{
        mThread = aThread;
        dateTimeHelper = new DateTimeHelper(aThread);
        dataImportUtilsCommon = new DataImportUtilsCommon(aThread, dateTimeHelper);
    }

	
    /**
     * Java layer utility method to execute delete records in Pega Rules Engine.
     *
     * @param iClassName : Class name from which records need to be deleted.
     * @param uniqueField : Unique field of the class.
     * @param values : List of values in Unique field corresponding to which records to be deleted.
     * @return Error messages per record, if any, and the count of deleted records.
     */
    @Override
    public Map<String, String> executeSQLForBatchDelete(String iClassName, String uniqueField, String[] values) {
        Database db = mThread.getDatabase();
        INativeSQLBuilder queryBuilder = null;
        Map<String, String> errorMessages = new TreeMap<String, String>();
        // Messages left on the shared results page by an earlier run are cleared, so the message
        // count checked after the batch delete reflects only this call.
        ClipboardPage resultsPage = mThread.getPage("dataImportDeletePage");
        if (resultsPage != null) {
            resultsPage.clearMessages();
        }
        try {
            // A class with no pxObjClass column is deleted by unique field alone. Otherwise rows
            // must also match pxObjClass, so rows of other classes stored in the same table are
            // kept.
            if (db.getColumnForProperty(iClassName, "pxObjClass") == null) {
                queryBuilder = ((PegaDatabase) db).getNativeSQLBuilder().deleteFromClass(iClassName)
                        .where(new Filter[] { NativeSQL.filter("A", uniqueField, OperatorType.IN, values) })
                        .setMaxRecords(0L).filterLogic("A");
            } else {
                queryBuilder = ((PegaDatabase) db).getNativeSQLBuilder().deleteFromClass(iClassName)
                        .where(new Filter[] { NativeSQL.filter("A", uniqueField, OperatorType.IN, values),
                                NativeSQL.filter("B", "pxObjClass", OperatorType.EQ, iClassName, true) })
                        .setMaxRecords(0L).filterLogic("A AND B");
            }

            // The result of the native statement is written to the "dataImportDeletePage" page.
            // The page is fetched again afterwards, because the reference taken earlier may be
            // null or may not be the page the call filled in.
            PREngineProvider.getData().executeNativeSQL("dataImportDeletePage", queryBuilder, mThread);
            resultsPage = mThread.getPage("dataImportDeletePage");
            // Any message from the batch statement sends the whole value list through the
            // per-record path. That path reports each failure by record position and counts the
            // rows actually removed.
            if (resultsPage.getMessageCountAll() > 0) {
                executeSQLForDelete(iClassName, uniqueField, values, db, errorMessages);
            } else if (resultsPage.containsKey("pxResultCount")) {
                Integer deletedRecords = resultsPage.getInteger("pxResultCount");
                errorMessages.put("deletedRecords", deletedRecords.toString());
            }
        } catch (Exception e) {
            // An exception from the batch statement is handled the same way as messages: every
            // value is retried on its own.
            executeSQLForDelete(iClassName, uniqueField, values, db, errorMessages);
        }
        return errorMessages;
    }
	
    /**
     * Java layer utility method to execute delete records in Pega Rules Engine one by one. This method is executed if the previous batch delete failed.
     *
     * @param iClassName : Class name from which records need to be deleted.
     * @param uniqueField : Unique field of the class.
     * @param values : List of values in Unique field corresponding to which records to be deleted.
     * @param db : The database.
     * @param errorMessages : Error messages, if any errors occur during delete execution.
     */
    private void executeSQLForDelete(String iClassName, String uniqueField, String[] values, Database db,
            Map<String, String> errorMessages) {
        // Runs one delete statement per value, so a failing value does not stop the others.
        // Failures are keyed by the value's 1-based position in the array, and the removed rows
        // are summed.
        ClipboardPage resultsPage = mThread.getPage("dataImportDeletePage");
        // Position counter for error keys. The third value failing gives key "3". It advances on
        // success or failure, so keys always match array positions.
        int i = 1;
        int deletedRecords = 0;
        INativeSQLBuilder queryBuilder = null;
        for (String key : values)
        {
            try {
                if (db.getColumnForProperty(iClassName, "pxObjClass") == null) {
                    queryBuilder = ((PegaDatabase) db).getNativeSQLBuilder().deleteFromClass(iClassName)
                            .where(new Filter[] { NativeSQL.filter("A", uniqueField, OperatorType.EQ, key, true) })
                            .filterLogic("A");
                } else {
                    queryBuilder = ((PegaDatabase) db).getNativeSQLBuilder().deleteFromClass(iClassName)
                            .where(new Filter[] {
                                    NativeSQL.filter("A", uniqueField, OperatorType.EQ, key, true),
                                    NativeSQL.filter("B", "pxObjClass",
                                            OperatorType.EQ, iClassName, true) })
                            .filterLogic("A AND B");
                }
                // Messages are cleared before each statement, so any message found afterwards
                // belongs to the current value only.
                if (resultsPage != null) {
                    resultsPage.clearMessages();
                }
                PREngineProvider.getData().executeNativeSQL("dataImportDeletePage", queryBuilder, mThread);
                resultsPage = mThread.getPage("dataImportDeletePage");
                if (resultsPage.getMessageCountAll() > 0) {
                    // The map sorts its string keys as text, so "10" comes before "2" when the
                    // messages are read back.
                    errorMessages.put(Integer.toString(i), resultsPage.getMessagesAll());
                }
                // The result count is added only when the page holds one. A value with no count
                // adds nothing to the total.
                if (resultsPage.containsKey("pxResultCount")) {
                    deletedRecords += resultsPage.getInteger("pxResultCount");
                }
            } catch (Exception e) {
                errorMessages.put(Integer.toString(i), e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
            }
            i++;
        }
        // The summed total is always stored under "deletedRecords", including 0 when every value
        // failed.
        errorMessages.put("deletedRecords", Integer.toString(deletedRecords));
    }

    /**
     * Gets the batch size from the dynamic system setting.
     *
     * @return the batch size from dynamic system setting
     */
    @Override
    public int getBatchSizeFromDynamicSystemSetting() {
        return dataImportUtilsCommon.getBatchSizeFromDynamicSystemSetting();
    }
    
    /**
     * Util method to do import add only to PEGA.
     *
     * @param selectedFields the selectedFields
     * @param filePath the file path
     * @param listSeparator the list separator
     * @param pyId the py id
     * @param className the class name 
     * @param purpose the purpose 
     * @param isValidationStep the isValidationStep
     *
     * @exception DatabaseException when processing import
     */
    @Override
    public void importAddOnly(ClipboardProperty selectedFields, String filePath, String listSeparator, String pyId, String className, String purpose, boolean isValidationStep) throws DatabaseException
    {
    	DataImportSQLHelper dataImportSQLHelper = new DataImportSQLHelper(mThread, dataImportUtilsCommon);
    	dataImportSQLHelper.importAddOnly(selectedFields, filePath, listSeparator, pyId, className, purpose, isValidationStep);
    }

    /**
     * Imports the data.
     *
     * @param selectedFields the selected fields
     * @param filePath the file path
     * @param listSeparator the list separator
     * @param pyId the py id
     * @param className the class name 
     * @param isValidationStep the isValidationStep
     *
     * @exception DatabaseException when processing import
     */
    @Override
    public void importData(ClipboardProperty selectedFields, String filePath, String listSeparator, String pyId, String className, boolean isValidationStep) throws DatabaseException
    {
    	DataImportSQLHelper dataImportSQLHelper = new DataImportSQLHelper(mThread, dataImportUtilsCommon);
    	dataImportSQLHelper.importData(selectedFields, filePath, listSeparator, pyId, className, isValidationStep);
    }

    /**
     * Imports data for other custom purposes apart from add or update.
     *
     * @param selectedFields the selected fields
     * @param filePath the file path
     * @param listSeparator the list separator
     * @param pyId the py id
     * @param className the class name 
     * @param importPurpose the import purpose 
     *
     * @exception DatabaseException when processing import
     */
    @Override
    public void importDataForCustomPurpose(ClipboardProperty selectedFields, String filePath, String listSeparator, String pyId, String className, String importPurpose) throws DatabaseException {
        // Reads the CSV in batches. Each batch's keys are looked up in the class, and
        // pyCustomPostProcessing on the primary page's class runs for the keys that are found.
        boolean isBatchExecuted = false;
        Map<String, Integer> classKeyIndexMap = new HashMap<>();
        HashStringMap customKeyMappings = new HashStringMap();
        Map<String, Integer> csvHeaderIndexMap = new HashMap<>();
        PRFile objFile = new PRFile(filePath);
        // The file length is the denominator for the progress percentage. "current" is an estimate
        // of the characters consumed so far.
        double fileSize = objFile.length();
        double current = 0.0;
        int failedRecords = 0;
        int percentComplete = 0;

        boolean isErrorHeaderAvailable = false;
        ClipboardPage primaryPage = this.mThread.getPrimaryPage();
        String[] values = null;
        StringMap postAct = new HashStringMap();
        // Activity key for the post-processing step. It names pyCustomPostProcessing defined on
        // the primary page's class.
        postAct.putString("pyClassName", primaryPage.getString("pxObjClass"));
        postAct.putString("pyActivityName", "pyCustomPostProcessing");
        postAct.putString("pxObjClass", "Rule-Obj-Activity");
        Map<Integer, String> errorMessages = new TreeMap<>();
        List<HashStringMap> uniqueKeysList = new ArrayList<>();
        String errorRecordsFileName = mThread.getPrimaryPage().getString("pyErrorRecordsFileName");
        String errorFileStorage = mThread.getPrimaryPage().getString("pyErrorFileStorage");
        int processedRecords = 0;
        Map<Integer, String[]> uploadedRecords = new HashMap<>();
        ClipboardPage logErrorPage = dataImportUtilsCommon.initializeLogPage(pyId);

        CSVReader reader = null;
        CSVWriter errorRecordsWriter = null;

        int batchSize = dataImportUtilsCommon.getBatchSizeFromDynamicSystemSetting();
        List<StringMap> successfullKeyList = new ArrayList<>();

        // check if the class key property is autogenerated or a work class
        boolean isAutogenOrWorkClass = mThread.getPrimaryPage().getBoolean("pyClassKeyIsAutogenerated");
        oLog.info("isAutogenOrWorkClass===" + isAutogenOrWorkClass);
        
        try {
            reader = dataImportUtilsCommon.getCSVReader(filePath, listSeparator);
            String[] headers = reader.readNext();
            // Header position is the column index used later to pull each selected field out of a
            // row.
            int j = 0; //used to increment the key index value based on csv header names
            for (String header : headers)
            {
                // Header characters count towards progress, and so does one unit per column (added
                // after the loop) as an estimate of separators and the line end.
                current += header.length();
                // When the file already carries a "*pzError" column, the error-file writer and the
                // failed-record builder are told so.
                if ("*pzError".equals(header)) {
                    isErrorHeaderAvailable = true;
                }
                csvHeaderIndexMap.put(header, j);
                j++;
            }
            String key = null;
            String keyTarget = null;

            // selectedFields is a 1-based page list. Each entry maps a CSV source column to a
            // target property, and its column index is looked up by header name.
            for(int i = 1; i <= selectedFields.size(); i++) {
                key = selectedFields.getPageValue(i).getString("pySourceField");
                keyTarget = selectedFields.getPageValue(i).getString("pyTargetField");
                classKeyIndexMap.put(key, csvHeaderIndexMap.get(key));
                customKeyMappings.put(key, keyTarget);
            }

            // Kept as a double so it can be added straight to the progress count and compared with
            // the row length.
            double noOfColumns = (double)headers.length;
            current += noOfColumns;
          

            errorRecordsWriter = dataImportUtilsCommon.initWriteProcess(errorRecordsFileName, headers, isErrorHeaderAvailable, errorFileStorage);

            while ((values = reader.readNext()) != null)
            {
                // skip rows without any content
                double tempCurrent = current;
                for (String value : values) {
                    current += value.length();
                }
                if (tempCurrent == current){
                    continue;
                }
                // Row numbers start at 1 and count only non-empty rows. Error messages and the
                // uploaded-rows map share this numbering, so failed rows can be rebuilt for the
                // error file.
                processedRecords++;
                uploadedRecords.put(processedRecords, values);
                // Outside "Delete", a row whose field count differs from the header count is
                // recorded as an error and left out of the key batch. Delete rows are kept even
                // when short, unless a selected key column is missing.
                if (!"Delete".equals(importPurpose) && values.length != noOfColumns){
                    errorMessages.put(processedRecords, getTools().getLocalizedTextForString("pyMessageLabel", "pzCSVFieldsAndColumnsMismatch"));
                    continue;
                } else {
                    // Separator and line-end estimate for an accepted row, matching the header
                    // handling. With a 1000-character file and 500 counted, progress is 500 * 100
                    // / 1000 = 50%.
                    current += noOfColumns;
                }
                HashStringMap keyMap = new HashStringMap();
                boolean isKeyMissing = false;
                // Builds one key map per row from the selected source columns only, keyed by
                // source field name.
                for (Map.Entry<String, Integer> entry : classKeyIndexMap.entrySet()) {
                    if (entry.getValue() >= values.length) {
                        isKeyMissing = true;
                        break;
                    }
                    keyMap.put(entry.getKey(), values[entry.getValue()]);
                }
                if (isKeyMissing) {
                    errorMessages.put(processedRecords, getTools().getLocalizedTextForString("pyMessageLabel", "pzCSVFieldsAndColumnsMismatch"));
                    continue;
                }
                uniqueKeysList.add(keyMap);
                // Reset on every accepted row, so the final flush runs only when rows were added
                // after the last full batch.
                isBatchExecuted = false;
                // A full batch first writes the failed rows and progress to the log. Its keys are
                // then filtered against the database, and only the keys found are passed to
                // post-processing.
                if (uniqueKeysList.size() == batchSize){
                    isBatchExecuted = true;
                    List<String[]> errorRecords = dataImportUtilsCommon.getFailedRecords(uploadedRecords, errorMessages, isErrorHeaderAvailable);
                    dataImportUtilsCommon.writeToErrorCSVFile(errorRecords, errorRecordsWriter);
                    // Errors are added to the running failure total after each batch.
                    failedRecords = failedRecords + errorMessages.size();
                    percentComplete = (int)(current * 100 / fileSize);
                    
                    dataImportUtilsCommon.saveLog(errorMessages, pyId, logErrorPage, failedRecords, percentComplete, processedRecords, false);
                    
                    successfullKeyList = dataImportUtilsCommon.getFilteredUniqueKeysListFromDB(className, customKeyMappings, uniqueKeysList, isAutogenOrWorkClass);
                    // The key list is reused for the next batch, so it must be emptied here. It is
                    // then replaced with the database-filtered keys for post-processing.
                    uniqueKeysList.clear();
                    uniqueKeysList = dataImportUtilsCommon.convertToHashStringMapList(successfullKeyList);
                    dataImportUtilsCommon.performCustomPostProcessing(uniqueKeysList, importPurpose, customKeyMappings, className, postAct);
                }
            }
            // Failed rows read after the last full batch are written and counted here.
            if (!errorMessages.isEmpty()) {
                List<String[]> errorRecords = dataImportUtilsCommon.getFailedRecords(uploadedRecords, errorMessages, isErrorHeaderAvailable);
                dataImportUtilsCommon.writeToErrorCSVFile(errorRecords, errorRecordsWriter);
                failedRecords = failedRecords + errorMessages.size();
                percentComplete = (int)(current * 100 / fileSize);
                dataImportUtilsCommon.saveLog(errorMessages, pyId, logErrorPage, failedRecords, percentComplete, processedRecords, false);
            }
            //Process records remaining in the last batch
            if (!isBatchExecuted)
            {
            	successfullKeyList = dataImportUtilsCommon.getFilteredUniqueKeysListFromDB(className, customKeyMappings, uniqueKeysList, isAutogenOrWorkClass);
                uniqueKeysList.clear();
                uniqueKeysList = dataImportUtilsCommon.convertToHashStringMapList(successfullKeyList);
                dataImportUtilsCommon.performCustomPostProcessing(uniqueKeysList, importPurpose, customKeyMappings, className, postAct);
            }
            
            // Marks the import log complete with the total count of non-empty rows read.
            dataImportUtilsCommon.updateStatusComplete(logErrorPage, processedRecords, false);

            // The writer is closed here so its output is finished before returning. The finally
            // block closes it again, and that second close is guarded.
            errorRecordsWriter.close();
        }
        catch(Exception e)
        {
            // Every failure, checked or not, is rethrown as an unchecked runtime exception with
            // the cause attached.
            throw new PRRuntimeException("An error occurred while importing the data.", e);
        }
        finally
        {
            // Close errors on the reader are ignored, so they cannot hide the main exception.
            if(reader != null)
				try {
					reader.close();
				} catch (Throwable ignore) {}
			if(errorRecordsWriter != null)
				try {
					errorRecordsWriter.close();
                } catch (Throwable t) {
                    // A failed close only drops the writer reference. Nothing is rethrown.
                    errorRecordsWriter = null;
                }
        }
    }

    public List<StringMap> getAutoGeneratedKeyList(String uniqueKey, String[] values) throws DatabaseException {
        // The case-insensitivity flag is read from the primary page on each call, not fixed at
        // construction.
        boolean isUniqueKeyCaseInsensitive = mThread.getPrimaryPage().getBoolean("pyIsUniqueKeyCaseInsensitive");
        return dataImportUtilsCommon.getAutoGeneratedKeyList(className, uniqueKey, values, isUniqueKeyCaseInsensitive);
    }

    public List<StringMap> getFilteredUniqueKeysListFromDB(String className, HashStringMap keyMappings, List<HashStringMap> uniqueFieldList) throws DatabaseException {
    	return dataImportUtilsCommon.getFilteredUniqueKeysListFromDB(className, keyMappings, uniqueFieldList);
    }

    @Override
    public List<StringMap> getFilteredUniqueKeysListFromDB(String iClassName,
            HashStringMap keyMappings, List<HashStringMap> uniqueFieldList, boolean returnKeysWithPropertyName) throws DatabaseException {
    	return dataImportUtilsCommon.getFilteredUniqueKeysListFromDB(iClassName, keyMappings, uniqueFieldList, returnKeysWithPropertyName);
    }

    @Override
    public String exportData(String reportName, String reportClass, String fileName, char listSeparator, boolean appendTimeStamp) {
    	DataExportHelper dataExportHelper = new DataExportHelper(mThread);
    	return dataExportHelper.exportData(reportName, reportClass, fileName, listSeparator, appendTimeStamp);
    }

    @Override
    public String exportData(ClipboardPage reportPage, String fileName, char listSeparator, boolean appendTimeStamp) {
    	DataExportHelper dataExportHelper = new DataExportHelper(mThread);
    	return dataExportHelper.exportData(reportPage, fileName, listSeparator, appendTimeStamp);
    }
	
    /****
     * Cleans up this object.
     */
    @Override
    public void clean()
	{
        // clean up the Object
        mThread = null;
        dateTimeHelper = null;
        dataImportUtilsCommon = null;
    }
	
	  /**
	   * This method is used to import blob data.
	   *
	   * @param selectedFields the selected fields
	   * @param iImportConfig  the import configuration
	   *
	   * @exception DatabaseException
	   */
    
    @Override
    public void importBlobData(ClipboardProperty selectedFields, Map<String, String> iImportConfig) throws DatabaseException
    {
    	DataImportHelper dataImportHelper = new DataImportHelper(mThread, dataImportUtilsCommon);
    	dataImportHelper.importBlobData(selectedFields, iImportConfig);
    }

    @Override
    public String formatToInternalDateTime(String value) throws Exception {
       
        return dateTimeHelper.formatToInternalDateTime(value);
    }

    @Override
    public String formatToInternalDate(String value) throws Exception {
        return dateTimeHelper.formatToInternalDate(value);
    }

    @Override
    public String formatToInternalTime(String value) throws Exception {
        return dateTimeHelper.formatToInternalTime(value);
    }

    @Override
    public HashStringMap getSampleDateTimeFromCSV(String filePath,
            String listSeparator, ClipboardProperty selectedFields) throws Exception {
        return dateTimeHelper.getSampleDateTimeFromCSV(filePath, listSeparator, selectedFields);
    }

    @Override
    public void reSetDateTimePatterns() {
        dateTimeHelper.reSetDateTimePatterns();
    }

    @Override
    public Date parseSimpleDateTimeFormat(String value, String customPattern,
            String locale) {
        return dateTimeHelper.parseSimpleDateTimeFormat(value, customPattern, locale);
    }

    @Override
    public HashStringMap getDateTimePatternAndFormat(String csvDateTimeValue) {
        return dateTimeHelper.getDateTimePatternAndFormat(csvDateTimeValue);
    }

    @Override
    public HashStringMap getDatePatternAndFormat(String csvDateValue) {
        return dateTimeHelper.getDatePatternAndFormat(csvDateValue);
    }

    @Override
    public HashStringMap getTimePatternAndFormat(String csvTimeValue) {
        return dateTimeHelper.getTimePatternAndFormat(csvTimeValue);
    }
    
    @Override
    public int getInstancesCount(String className) {
       return dataImportUtilsCommon.getInstancesCount(className);
    }

    /**
     * The header row of the uploaded CSV document; aDocHandle is the document's path, as the
     * file path of the import methods. An unreadable document gives no headers.
     */
    @Override
    public String[] getCSVHeaderList(String aDocHandle, String aDelimiter) {
        String[][] rows = readDocumentRows(aDocHandle, aDelimiter, 1);
        return rows[0] == null ? new String[0] : rows[0];
    }

    /**
     * The type of each column of the uploaded CSV document, judged from its first data row: a
     * date-time, date or time that the import's date patterns parse, an integer, a decimal, a
     * true/false value, or text (also for an empty value).
     */
    @Override
    public Map<String, String> getDocumentColumnTypes(String aDocHandle, String aDelimiter) {
        Map<String, String> types = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> column : getDocumentFirstRowValues(aDocHandle, aDelimiter).entrySet()) {
            types.put(column.getKey(), typeOfValue(column.getValue()));
        }
        return types;
    }

    /**
     * Each header of the uploaded CSV document with its value in the first data row (empty when
     * the row is shorter or missing), in the order of the columns.
     */
    @Override
    public Map<String, String> getDocumentFirstRowValues(String aDocHandle, String aDelimiter) {
        String[][] rows = readDocumentRows(aDocHandle, aDelimiter, 2);
        Map<String, String> values = new LinkedHashMap<String, String>();
        String[] headers = rows[0] == null ? new String[0] : rows[0];
        for (int i = 0; i < headers.length; i++) {
            values.put(headers[i], (rows[1] != null && i < rows[1].length) ? rows[1][i] : "");
        }
        return values;
    }

    private String[][] readDocumentRows(String aDocHandle, String aDelimiter, int aCount) {
        String[][] rows = new String[aCount][];
        CSVReader reader = dataImportUtilsCommon.getCSVReader(aDocHandle, aDelimiter);
        try {
            for (int i = 0; i < aCount; i++) {
                rows[i] = reader.readNext();
            }
        } catch (Exception e) {
            oLog.error("Unable to read the document " + aDocHandle, e);
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
                oLog.error("Unable to close the document " + aDocHandle, e);
            }
        }
        return rows;
    }

    private String typeOfValue(String aValue) {
        if (aValue == null || aValue.trim().length() == 0) {
            return "Text";
        }
        String value = aValue.trim();
        if (dateTimeHelper.getDateTimePatternAndFormat(value).getString("DateTimeValue") != null) {
            return "DateTime";
        }
        if (dateTimeHelper.getDatePatternAndFormat(value).getString("DateValue") != null) {
            return "Date";
        }
        if (dateTimeHelper.getTimePatternAndFormat(value).getString("TimeValue") != null) {
            return "TimeOfDay";
        }
        if (value.matches("[-+]?\\d+")) {
            return "Integer";
        }
        if (value.matches("[-+]?(\\d+\\.\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
            return "Decimal";
        }
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return "TrueFalse";
        }
        return "Text";
    }
    
    
	/**
	 * Private method to get the PublicAPI of the current thread.
	 *
	 * @return the PublicAPI
	 */
	private PublicAPI getTools()
    {
        return mThread.getPublicAPI();
    }
}
