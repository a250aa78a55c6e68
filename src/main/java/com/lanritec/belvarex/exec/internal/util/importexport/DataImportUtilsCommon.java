/*
 * Supports a CSV data import. It reads uploaded files, checks and converts field values by type,
 * and translates values through lookups or decision rules. It also finds which incoming unique
 * keys already exist in the database, so records can be added or updated. The thread given to the
 * constructor supplies the database handle and the public API that most methods use, so those
 * methods need an instance built with a non-null thread. Progress, errors and cancellation live on
 * a Log-DataImport instance keyed by the work id: initializeLogPage creates it, saveLog and
 * updateStatusComplete write to it, and checkUserCancelledImport, getValidationFailedRowSet and
 * resetErrorDetails read or clear it.
 */
package com.lanritec.belvarex.exec.internal.util.importexport;

import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.CSVWriter;
import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.FunctionParameter;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.PRNumberFormat;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.pub.util.PRSystemSettings;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An instance is bound at construction to one thread, its database and a date helper, and keeps no
 * other mutable fields. All other state arrives through method arguments, clipboard pages or the
 * stored log instance.
 */
public class DataImportUtilsCommon {
    public static final String COPYRIGHT = "Copyright (c) 2017  Example Software Inc.";
    /**
     * Registers this class's id string with ModuleVersion once, when the class loads.
     */
    public static final String VERSION = ModuleVersion.register("$Id: DataImportUtilsCommon.java 0 2019-10-10 14:59:04Z - $");
    private static final LogHelper oLog = new LogHelper(DataImportUtilsCommon.class);

    private IPRThread mThread;
    /**
     * Stays null when the constructor receives a null thread. Every method that queries, opens or
     * saves through it therefore needs a thread-bound instance.
     */
    Database db = null;
    /**
     * Only validateAndFormatField reads this helper, for the Date, DateTime and TimeOfDay
     * conversions.
     */
    private DateTimeHelper dateTimeHelper = null;

    /**
     * The database handle is taken from the thread only when a thread is given. The date helper is
     * stored as passed, even if null.
     */
    public DataImportUtilsCommon(IPRThread aThread,DateTimeHelper dateTimeHelper){
        this.mThread = aThread;
        if(mThread != null)
            db = mThread.getDatabase();
        this.dateTimeHelper=dateTimeHelper;
    }

    /**
     * Gets the PublicAPI from the current thread.
     *
     * @return PublicAPI object
     */
    private PublicAPI getTools() {
        return mThread.getPublicAPI();
    }
    
    public DateTimeHelper getDateTimeHelper(){
    	return dateTimeHelper;
    }

    /**
     * Builds an ID prefix and suffix, then runs the GenerateID activity on the result page with
     * them as parameters. It copies the .pyID that the activity leaves on that page into the
     * property named by autoGenkey. Any failure is logged and swallowed, so the caller's key
     * property then stays unset.
     */
    public void populateWorkId(ClipboardPage newResultPg, String className, String autoGenkey) {
        String appWorkIdPrefix = ((PegaAPI)getTools()).getWorkIDPrefix(className);
        String pyWorkIdPrefix = newResultPg.getString("pyWorkIDPrefix");
        String pyWorkIdSuffix = newResultPg.getString("pyWorkIDSuffix");
        String idPrefix = "";
        String idSuffix = "";
        StringMap genIDActParams = (StringMap) new HashStringMap();
        ParameterPage pgParam = new ParameterPage();
        try {
            // The prefix configured for the class wins over the page's own pyWorkIDPrefix. A
            // hyphen is added when missing, so "ABC" becomes "ABC-". When both prefixes are empty,
            // idPrefix stays "".
            if (!"".equals(appWorkIdPrefix)) {
                if (!appWorkIdPrefix.endsWith("-"))
                    appWorkIdPrefix = appWorkIdPrefix + "-";
                idPrefix = appWorkIdPrefix;
            } else if (!"".equals(pyWorkIdPrefix)) {
                if (!pyWorkIdPrefix.endsWith("-"))
                    pyWorkIdPrefix = pyWorkIdPrefix + "-";
                idPrefix = pyWorkIdPrefix;
            }

            // The suffix is copied as is, with no separator added, unlike the prefix.
            if (!"".equals(pyWorkIdSuffix))
                idSuffix = pyWorkIdSuffix;

            // These three entries identify the activity to run; doActivity receives them as the
            // rule key.
            genIDActParams.putString("pyClassName", "Work-");
            genIDActParams.putString("pyActivityName", "GenerateID");
            genIDActParams.putString("pxObjClass", "Rule-Obj-Activity");

            pgParam.putString("IDPrefix", idPrefix);
            pgParam.putString("IDSuffix", idSuffix);

            // The ID is read back from the same page the activity ran on, so the activity must set
            // .pyID there.
            getTools().doActivity(genIDActParams, newResultPg, pgParam);
            String pyID = newResultPg.getString(".pyID");
            newResultPg.putString(autoGenkey, pyID);

        } catch (Exception e) {
            oLog.error("Error while populating work id for  " , e);
        }
    }

    /**
     * The filter is always named F1, and callers pair it with filterLogic("F1"), so the two names
     * must stay in step. Case folding wraps only the column in UpperCase and only for Text
     * properties. The values are passed through unchanged, so callers must upper-case them first
     * for the match to ignore case.
     */
    public Filter getFilter(String className, String uniqueKey, String uniqueKeyColumn, String[] values, boolean isUniqueKeyCaseInsensitive) {
        String stringTypeofUniqueColumn = mThread.getDictionary().fromDefinition(className, uniqueKey, "pyStringType");
        boolean isUniqueKeyTextType = "Text".equalsIgnoreCase(stringTypeofUniqueColumn);
        Filter filter;
        if (isUniqueKeyTextType && isUniqueKeyCaseInsensitive) {
            filter = NativeSQL.filter("F1",
                    NativeSQL.function("UpperCase", "UpperCase", new FunctionParameter[] {NativeSQL.parameter("A." + uniqueKeyColumn)}), OperatorType.IN , values);
        } else {
            filter = NativeSQL.filter("F1", "A." + uniqueKeyColumn , OperatorType.IN , values);
        }
        return filter;
    }

    /**
     * Fetches the unique key and the class's first key property for each stored row whose unique
     * key is among values. Each result map is keyed by the property names used as column aliases.
     * The values are not upper-cased here; with case-insensitive matching the caller must pass
     * them upper-cased.
     */
    public List<StringMap> getAutoGeneratedKeyList(String className,String uniqueKey,String[] values, boolean isUniqueKeyCaseInsensitive)throws DatabaseException {
        List<StringMap> results = null;
        String autoGeneratedKey = getAutoGeneratedKey(className);

        String autoGeneratedColumn = db.getColumnForProperty(className, autoGeneratedKey);
        String uniqueKeyColumn = db.getColumnForProperty(className, uniqueKey);

        Filter filter = getFilter(className, uniqueKey, uniqueKeyColumn, values, isUniqueKeyCaseInsensitive);

        INativeSQLBuilder queryBuilder = ((PegaDatabase) db).getNativeSQLBuilder().
                select(new ProjectionField[]{NativeSQL.field("A", uniqueKeyColumn, uniqueKey),
                        NativeSQL.field("A", autoGeneratedColumn, autoGeneratedKey)
                }).
                from(className, "A").
                where(new Filter[]{filter}).
                setMaxRecords(0).
                filterLogic("F1");
        results = PREngineProvider.getData().executeNativeSQL(queryBuilder, mThread);
        return results;
    }

    /**
     * Returns the first key property of the class definition. A class with no key properties makes
     * List.get(0) throw IndexOutOfBoundsException.
     */
    public String getAutoGeneratedKey(String className){
        ClassDefinition instanceClass = PREngineProvider.getData().getClass(className);
        List<String> keyList = instanceClass.getKeyPropertyList();
        return keyList.get(0);
    }

    /**
     * Converts one CSV cell to its internal form by type name. Integer is only checked, and the
     * value is returned unchanged. Decimal and Double are rewritten through
     * String.valueOf(double), so an input that parses to twelve comes back as "12.0". True-False
     * never fails: only a case-insensitive "true" gives "true", and any other text gives "false".
     * Unknown types pass through untouched.
     */
    public String validateAndFormatField(String type, String value,String property, String locale) throws Exception {

        try {
            if ("Integer".equals(type)) {
                PRNumberFormat.parseLocalizedAsInteger(locale, value);
            } else if ("Decimal".equals(type) || "Double".equals(type)) {
                value = String.valueOf(PRNumberFormat.parseLocalizedAsDouble(locale, value));
            } else if ("Date".equals(type)) {
                value = dateTimeHelper.formatToInternalDate(value);
            } else if ("DateTime".equals(type) || "Date Time".equals(type)) {
                value = dateTimeHelper.formatToInternalDateTime(value);
            } else if ("TimeOfDay".equals(type)) {
                value = dateTimeHelper.formatToInternalTime(value);
            } else if ("True-False".equalsIgnoreCase(type) || "TrueFalse".equalsIgnoreCase(type)) {
                value = String.valueOf(Boolean.parseBoolean(value));
            }
        } catch (Exception e) {
            // Any conversion failure is replaced by a localized invalid-value message, and the
            // original exception is not kept as its cause. The property, type and value are
            // appended tab-separated as the message's parameters. Because the assignment never
            // completed, value still holds the raw input here.
            throw new Exception(getTools().getLocalizedTextForParameterizedString("pyMessageLabel",
                    "\t[@baseclass.pyMessageLabel]pzInvalidPropertyValue\t" + property + "\t" + type + "\t" + value));
        }

        return value;
    }

    /**
     * Maps a CSV value to a stored value. It finds rows of the lookup class whose LookupMatchBy
     * property equals the value and returns their LookupValueFrom property. The options come from
     * populateFieldMappingOptionsMap. The method returns "" when nothing matches or the query
     * fails, since query errors are only logged. When ErrorIfMultiRecordMatch is "TRUE", two or
     * more matches raise a localized exception. Otherwise the first match wins.
     */
    public String getLookupValueForGivenRecordType(Map<String, String> targetFieldOptions, String csvValue) throws Exception {
        List<StringMap> results = null;
        String lookUpValue = "";
        String recordType = targetFieldOptions.get("RecordType");
        String lookupMatchBy = targetFieldOptions.get("LookupMatchBy");
        String lookupValueFrom = targetFieldOptions.get("LookupValueFrom");
        String errorIfMultiRecordMatch = targetFieldOptions.get("ErrorIfMultiRecordMatch");
        String lookupMatchByColumn = db.getColumnForProperty(recordType, lookupMatchBy);
        String lookupValueFromColumn = db.getColumnForProperty(recordType, lookupValueFrom);


        // In a multi-tenant environment the query is written as SQL text over the class and column
        // names. The CSV value is put on the results page rather than into the text, and the query
        // results land on that same page.
        if(mThread != null && ((PegaNode)mThread.getRequestor().getNode()).isMultiTenantEnvironment()){
            ClipboardPage ResultsPage = getTools().createPage("Code-Pega-List", "RulePage");

            ResultsPage.putString(".lookupMatchByValue", csvValue);

            StringBuffer strSQL = StringBufferFactory.acquire(256);
            strSQL.append("SELECT " + lookupValueFromColumn + " AS \"lookupValueFromColumn\" FROM {Class:" + recordType + "}");
            // The CSV value is passed as a bound parameter taken from the step page
            strSQL.append(" WHERE " + lookupMatchByColumn + " = {.lookupMatchByValue} ");

            try{
                db.executeRDB(strSQL.toString(), ResultsPage);
            }catch(Exception e){
                oLog.error(e.getMessage());
            }

            // Only row 1 of pxResults is read when several rows match and multi-match errors are
            // off.
            if(ResultsPage != null && ResultsPage.getProperty("pxResults").size() > 0) {
                // The flag is compared with uppercase "TRUE", which populateFieldMappingOptionsMap
                // guarantees by upper-casing the stored option.
                if (errorIfMultiRecordMatch.equals("TRUE") && ResultsPage.getProperty("pxResults").size() > 1) {
                    throw new Exception(getTools().getLocalizedTextForParameterizedString("pyMessageLabel",
                            "\t[@baseclass.pyMessageLabel]pzMultiLookupRecordsError\t" + recordType + "\t" + lookupMatchBy + "\t" + csvValue));
                } else {
                    lookUpValue = ResultsPage.getProperty("pxResults").getPageValue(1).getString("lookupValueFromColumn");
                }
            }
        } else {
            // Outside multi-tenancy the native SQL builder is used, with a single equality filter
            // named "A" that filterLogic also references by that name.
            INativeSQLBuilder queryBuilder = ((PegaDatabase) db).getNativeSQLBuilder()
                    .select(new ProjectionField[]{
                            NativeSQL.field("A", lookupValueFromColumn, lookupValueFrom)
                    })
                    .from(recordType, "A")
                    .where(new Filter[]{NativeSQL.filter("A", lookupMatchByColumn, OperatorType.EQ, csvValue, true)})
                    .filterLogic("A");
            try {
                results = PREngineProvider.getData().executeNativeSQL(queryBuilder, mThread);
            } catch (Exception e) {
                oLog.error(e);
            }

            // A null result comes from a failed query and is treated the same as no match, leaving
            // the lookup value "".
            if (results != null && !results.isEmpty()) {
                if (errorIfMultiRecordMatch.equals("TRUE") && results.size() > 1) {
                    throw new Exception(getTools().getLocalizedTextForParameterizedString("pyMessageLabel",
                            "\t[@baseclass.pyMessageLabel]pzMultiLookupRecordsError\t" + recordType + "\t" + lookupMatchBy + "\t" + csvValue));
                } else {
                    StringMap firstResult = results.get(0);
                    // An empty first row also leaves the lookup value "".
                    if (!firstResult.isEmpty())
                        lookUpValue = firstResult.getString(lookupValueFrom);
                }
            }
        }

        return lookUpValue;
    }

    /**
     * Writes the CSV value onto the decision page under the target field and runs the named
     * decision table or tree on that page through doAction. It reads the outcome from the
     * parameter page: DecisionResult for tables, DecisionTreeResult for trees. Failures are logged
     * and the method returns "". Any mapping type other than the two shown leaves the result "".
     */
    public String getValueFromDecisionRule(String csvValue, String targetField, String decisionName, String fieldMappingType, ClipboardPage decisionPage, String className){
        String result = "";
        try {
            // A blank input is turned into a single space, so the target property always receives
            // a non-empty value before the rule runs.
            if(StringUtils.isBlank(csvValue)){
                csvValue = " ";
            }

            // A leading dot is added when missing, so "Status" and ".Status" both set the same
            // property.
            if (!targetField.startsWith("."))
                decisionPage.putString("." + targetField, csvValue);
            else
                decisionPage.putString(targetField, csvValue);

            ParameterPage newParamsPage = new ParameterPage();
            StringMap params = (StringMap) new HashStringMap();
            params.putString("pyClassName", className);
            if (fieldMappingType.equals("DECISIONTABLE")) {
                params.putString("pyPurpose", decisionName);
                params.putString("pxObjClass", "Rule-Declare-DecisionTable");
            } else if (fieldMappingType.equals("DECISIONTREE")) {
                params.putString("pyDecisionTreeName", decisionName);
                params.putString("pxObjClass", "Rule-Declare-DecisionTree");
            }

            getTools().doAction(params, decisionPage, newParamsPage);

            if (fieldMappingType.equals("DECISIONTABLE")) {
                result = newParamsPage.getString("DecisionResult");
            } else if (fieldMappingType.equals("DECISIONTREE")) {
                result = newParamsPage.getString("DecisionTreeResult");
            }

        } catch (Exception exception) {
            oLog.error("Unable to get the result from " + decisionName + " for the class " + className + " and exception is " , exception);
        }

        return result;
    }

    /**
     * Rewrites each empty pair of parentheses in a property path, keeping non-empty ones such as
     * "(1)". The first time a path prefix is seen it becomes "(<APPEND>)". When the prefix is
     * already in propPrefixSet it becomes "(<LAST>)". For example, ".Items().Name" becomes
     * ".Items(<APPEND>).Name", and a later call with ".Items().Price" and the same set becomes
     * ".Items(<LAST>).Price". The set therefore carries state between calls.
     */
    public String transformPageListProperty(String targetField, Set propPrefixSet){
        Pattern pattern = Pattern.compile("\\((.*?)\\)");
        Matcher matcher = pattern.matcher(targetField);
        StringBuffer stringBuffer = new StringBuffer();

        while(matcher.find()){
            if(matcher.group(1).trim().length() <= 0)    {
                // The prefix is everything before the match in the original string, not the
                // rewritten one. For ".A().B()", the second prefix is ".A().B".
                String preFix = targetField.substring(0,matcher.start()).trim();
                if (propPrefixSet.add(preFix)) {
                    // The replacement strings contain no "$" or "\\", so appendReplacement inserts
                    // them literally.
                    matcher.appendReplacement(stringBuffer, "(<APPEND>)");
                } else {
                    matcher.appendReplacement(stringBuffer,"(<LAST>)");
                }
            }
        }
        return matcher.appendTail(stringBuffer).toString();
    }

    /**
     * Stores, under the target property, the option map that getTranslatedValue and
     * getLookupValueForGivenRecordType later read. Each map records its FieldMappingType. Any type
     * other than LOOKUP, DECISIONTABLE or DECISIONTREE stores nothing. pyFieldMappingType must be
     * non-null, because equals is called on it.
     */
    public void populateFieldMappingOptionsMap(ClipboardPage fieldMappingPage, String targetProperty, Map<String, Map<String, String>> targetToFieldMappingOptions) {
        String fieldMappingType = fieldMappingPage.getString("pyFieldMappingType");
        if (fieldMappingType.equals("LOOKUP")) {

            Map<String, String> lookupOptions = new HashMap<>();
            lookupOptions.put("RecordType", fieldMappingPage.getString("pyRecordType"));
            lookupOptions.put("LookupMatchBy", fieldMappingPage.getString("pyLookupMatchBy"));
            lookupOptions.put("LookupValueFrom", fieldMappingPage.getString("pyLookupValueFrom"));
            // A missing flag defaults to "FALSE", and any present value is upper-cased. A "true"
            // entered in any case therefore matches the "TRUE" check in the lookup.
            lookupOptions.put("ErrorIfMultiRecordMatch", fieldMappingPage.getString("pyIsMultiLookupError") != null ? fieldMappingPage.getString("pyIsMultiLookupError").toUpperCase() : "FALSE");
            lookupOptions.put("FieldMappingType", fieldMappingType);

            targetToFieldMappingOptions.put(targetProperty, lookupOptions);

        }else if (fieldMappingType.equals("DECISIONTABLE")) {

            Map<String, String> decisionTableOptions = new HashMap<>();
            // The decision rule name goes under DecisionTableName here and under DecisionTreeName
            // for trees; getTranslatedValue reads those same keys.
            decisionTableOptions.put("DecisionTableName", fieldMappingPage.getString("pyDecisionTable"));
            decisionTableOptions.put("FieldMappingType", fieldMappingType);
            decisionTableOptions.put("ClassName", fieldMappingPage.getString("pyClassName"));
            targetToFieldMappingOptions.put(targetProperty, decisionTableOptions);

        }else if (fieldMappingType.equals("DECISIONTREE")) {

            Map<String, String> decisionTreeOptions = new HashMap<>();
            decisionTreeOptions.put("DecisionTreeName",fieldMappingPage.getString("pyDecisionTree"));
            decisionTreeOptions.put("FieldMappingType", fieldMappingType);
            decisionTreeOptions.put("ClassName", fieldMappingPage.getString("pyClassName"));
            targetToFieldMappingOptions.put(targetProperty, decisionTreeOptions);
        }
    }

    /**
     * Opens the stored log instance for the work id. The result always has an
     * ImportCancelledRequestorName entry, which is null when the instance is absent.
     * IsUserCancelledImport is added, as "true", only when that name is non-blank, so callers must
     * treat a missing entry as not cancelled.
     */
    public Map<String, String> checkUserCancelledImportProcess(String workId) throws DatabaseException {
        Map<String, String> outputmap = new HashMap<>();
        StringMap inputMap = (StringMap) new HashStringMap();
        inputMap.putString("pxObjClass","Log-DataImport");
        inputMap.putString("pyItemId",workId);
        ClipboardPage logPage = db.open(inputMap, false);
        String isUserCancelledImport = "false";
        String importCancelledRequestorName = logPage != null ? logPage.getString(".pyImportCancelledRequestorName") : null;

        outputmap.put("ImportCancelledRequestorName",importCancelledRequestorName);
        if (logPage != null) {
            if (!StringUtils.isBlank(importCancelledRequestorName)) {
                isUserCancelledImport = "true";
                outputmap.put("IsUserCancelledImport",isUserCancelledImport);
            }
            // The opened log page is dropped from the clipboard once it has been read.
            logPage.removeFromClipboard();
        }
        return outputmap;
    }

    public boolean hasAutoGeneratedKey(String className){
        ClassDefinition instanceClass = PREngineProvider.getData().getClass(className);
        return instanceClass.hasAutoGeneratedKey();
    }

    /**
     * Copies the entries of each map into a new HashStringMap, keeping list order. The maps in the
     * returned list are separate objects from the inputs.
     */
    public List<HashStringMap> convertToHashStringMapList(List<StringMap> successfullKeyList) {
        List<HashStringMap> successFullKeysMapList = new ArrayList<>();
        HashStringMap succesfullKeyHashMap;
        for (StringMap successfullKey : successfullKeyList) {
            succesfullKeyHashMap = new HashStringMap();
            succesfullKeyHashMap.putAll(successfullKey);
            successFullKeysMapList.add(succesfullKeyHashMap);
        }
        return successFullKeysMapList;
    }


    /**
     * Returns the first exposed property of the class that is not a key of the keys map; the map's
     * values are ignored. The result is "" when every exposed property is a key, the list is null,
     * or the database call fails (that failure is logged).
     */
    public String getExposedPropertyForUpdate(Map<String, Integer> keys, String className){
        String exposedProperty = "";
        List<String> lProps;
        try {
            lProps = ((PegaDatabase)db).getAllExposedProperties(className, false);
            if(lProps!= null) {
                for (String prop : lProps) {
                    if (!keys.containsKey(prop)) {
                        exposedProperty = prop;
                        break;
                    }
                }
            }
        } catch (DatabaseException e) {
            oLog.error(e);
        }

        return exposedProperty;
    }

    /**
     * The class name comes from the importDataClassName parameter of the current parameter page,
     * so that parameter must be set before this call.
     */
    public void initializePreProcessActivity(StringMap preProcessAct){
        preProcessAct.putString("pyClassName", getTools().getParameterPage().getParameterValue("importDataClassName").toString());
        preProcessAct.putString("pyActivityName", "pyPreProcessRecordOnImport");
        preProcessAct.putString("pxObjClass", "Rule-Obj-Activity");
    }

    /**
     * This method and the five like it below only fill in the three entries that name an activity,
     * ready to pass to doActivity. None of them runs anything.
     */
    public void initializeDelPageRecordActMap(StringMap delActParams) {
        delActParams.putString("pyClassName", "PegaAccel-DataImport");
        delActParams.putString("pyActivityName", "pzDeletePageRecord");
        delActParams.putString("pxObjClass", "Rule-Obj-Activity");
    }

    public void initializeSavePageRecordActMap(StringMap savePageActParams) {
        savePageActParams.putString("pyClassName", "PegaAccel-DataImport");
        savePageActParams.putString("pyActivityName", "pzSavePageRecord");
        savePageActParams.putString("pxObjClass", "Rule-Obj-Activity");
    }

    public void initializeDeleteMultiKeyBlobActMap(StringMap delActParams) {
        delActParams.putString("pyClassName", "PegaAccel-DataImport");
        delActParams.putString("pyActivityName", "pzDeleteMultiKeyBlobRecord");
        delActParams.putString("pxObjClass", "Rule-Obj-Activity");
    }

    public void initializeAddUpdatePageRecordActMap(StringMap saveActParams) {
        saveActParams.putString("pyClassName", "PegaAccel-DataImport");
        saveActParams.putString("pyActivityName", "pzAddUpdatePageRecord");
        saveActParams.putString("pxObjClass", "Rule-Obj-Activity");
    }

    public void initializeLogUpdateActivity(StringMap logUpdateAct){
        logUpdateAct.putString("pyClassName", "PegaAccel-DataImport");
        logUpdateAct.putString("pyActivityName", "pzUpdateImportLogDetails");
        logUpdateAct.putString("pxObjClass", "Rule-Obj-Activity");
    }

    public void initializeCustomPostProcessing(StringMap customProcessAct) {
        customProcessAct.putString("pyClassName", "PegaAccel-DataImport");
        customProcessAct.putString("pyActivityName", "pyCustomPostProcessing");
        customProcessAct.putString("pxObjClass", "Rule-Obj-Activity");
    }

    /**
     * Defaults to 1000. The dynamic setting replaces it when it is non-blank and parses as an int,
     * so "500" gives 500 while "abc" is logged and keeps 1000. Zero or negative numbers are
     * accepted as they are.
     */
    public int getBatchSizeFromDynamicSystemSetting(){
        int bSize = 1000;
        PRSystemSettings systemSettings = getTools().getSystemSettings();
        String batchSizeDynamicSystemSetting = systemSettings.getDynamic("Pega-RULES", "import/BatchSize");
        if (StringUtils.isNotBlank(batchSizeDynamicSystemSetting)) {
            try {
                bSize = Integer.parseInt(batchSizeDynamicSystemSetting);
            } catch (NumberFormatException nfe) {
                oLog.error("Not able to read batch size");
            }
        }
        return bSize;
    }

    public CSVWriter initWriteProcess(String fileName, String[] csvHeader, boolean isErrorHeaderAvailable){
        // Uses the default store prefix when no storage location is given.
        return initWriteProcess(fileName, csvHeader, isErrorHeaderAvailable, "file://defaultstore:/");
    }

    /**
     * Opens a comma-separated writer on the storage prefix joined directly to the file name, so
     * the prefix must end with its own separator. It writes the header row right away. An empty or
     * null storage falls back to the default prefix.
     */
    public CSVWriter initWriteProcess(String fileName, String[] csvHeader, boolean isErrorHeaderAvailable, String fileStorage){
       if(fileStorage == null || fileStorage.equals("")){
           fileStorage = "file://defaultstore:/";
       }
       String filePath = fileStorage+fileName;
       PRFile prFile = new PRFile(filePath);
       CSVWriter writer = null;
        try {
            writer = new CSVWriter(new PRWriter(new PROutputStream(prFile),null,false), ',', CSVWriter.DEFAULT_QUOTE_CHARACTER, CSVWriter.DEFAULT_ESCAPE_CHARACTER, CSVWriter.DEFAULT_LINE_END);
        } catch (Exception e) {
            throw new PRRuntimeException("An error occurred while exporting the data.", e);
        }

        // The array is one slot longer than the given header. When isErrorHeaderAvailable is
        // false, "*pzError" fills that slot, so {"Name","Age"} is written as Name,Age,*pzError.
        String[] csvHeaders = new String[csvHeader.length + 1];
        int headerCount = 0;
        for (String header : csvHeader) {
            csvHeaders[headerCount++] = header;
        }
        if(!isErrorHeaderAvailable)
          csvHeaders[headerCount] = "*pzError";
        // Passing false to writeNext means opencsv quotes only fields that need it, not every
        // field.
        writer.writeNext(csvHeaders,false);
        return writer;
    }

    /**
     * Builds one output row per failed row number: the uploaded values followed by that row's
     * error message. Rows follow the iteration order of the error map's key set. Every failed row
     * number must exist in uploadedValues. The whole uploadedValues map is cleared afterwards,
     * including rows that did not fail.
     */
    public List<String[]> getFailedRecords(Map<Integer, String[]> uploadedValues, Map<Integer, String> errorMessage, boolean isErrorHeaderAvailable){
        List<String[]> failedRecords = new ArrayList<>();
        Set rowNoSet = errorMessage.keySet();
        Iterator rowIterator = rowNoSet.iterator();
        while(rowIterator.hasNext()){
            //csv failed record and error message
            int failedRowNo = Integer.parseInt((rowIterator.next()).toString());
            String[] failedRecord = uploadedValues.get(failedRowNo);
            String[] failedRecordError = new String[failedRecord.length+1];
            int i = 0;
            // When the upload already has an error column, its last value is not copied. The new
            // message is written at the index of that old column, so {"Ann","x","old"} gets "new"
            // at index 2. Without that column, {"Ann","x"} becomes {"Ann","x","new"}.
            if(isErrorHeaderAvailable){
                for (; i < failedRecord.length-1; i++) {
                    failedRecordError[i] = failedRecord[i];
                }
            } else {
                for (; i < failedRecord.length; i++) {
                    failedRecordError[i] = failedRecord[i];
                }
            }
            failedRecordError[i] = errorMessage.get(failedRowNo);
            failedRecords.add(failedRecordError);
        }
        uploadedValues.clear();
        return failedRecords;
    }

    public CSVWriter openErrorCsvWriter(String fileName){
        // Uses the default store prefix when no storage location is given.
        return openErrorCsvWriter(fileName, "file://defaultstore:/");
    }

    /**
     * Unlike initWriteProcess, this writes no header. It builds the stream from the path string
     * with a true flag instead of from a PRFile.
     */
    public CSVWriter openErrorCsvWriter(String fileName, String fileStorage){
        if(fileStorage == null || fileStorage.equals("")){
            fileStorage = "file://defaultstore:/";
        }
        String filePath = fileStorage+fileName;
        CSVWriter writer = null;
        try {
            writer = new CSVWriter(new PRWriter(new PROutputStream(filePath,true),null,false), ',', CSVWriter.DEFAULT_QUOTE_CHARACTER, CSVWriter.DEFAULT_ESCAPE_CHARACTER, CSVWriter.DEFAULT_LINE_END);
        } catch (Exception e) {
            throw new PRRuntimeException("An error occurred while exporting the data.", e);
        }
        return writer;
    }

    /**
     * Reads the file as UTF-8. The separator is the first character of listSeperator, the quote is
     * '"', and the escape is the null character, so backslashes in the data are read literally.
     * Any failure, including an empty separator string, is logged and rethrown as a
     * PRRuntimeException whose text does not carry the original cause.
     */
    public CSVReader getCSVReader(String filePath, String listSeperator){
        PRFile objFile = new PRFile(filePath);
        BufferedReader bufferedReader = null;
        CSVReader csvReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(new PRInputStream(objFile), "UTF8"));
            csvReader = new CSVReaderBuilder(bufferedReader).withCSVParser(new CSVParserBuilder().withSeparator(listSeperator.charAt(0)).withQuoteChar('"').withEscapeChar('\0').build()).build();

        }catch (Exception exception){
            oLog.error("Error while importing" , exception);
            throw new PRRuntimeException(
                    "Can't continue with file upload. Can't read File.Please see log for more details.");
        }
        return csvReader;
    }

    /**
     * Hands the collected unique-field maps to the custom post-processing activity, with no step
     * page and the purpose, mappings and class name as parameters. ListSize is passed as a numeric
     * ('N') parameter. Activity errors are logged at info level only. The caller's list is cleared
     * in every case, so it is empty when this returns.
     */
    public void performCustomPostProcessing(List<HashStringMap> uniqueFieldList, String purpose, HashStringMap customKeyMapping, String className, StringMap postAct) {
        ParameterPage pgParam = new ParameterPage();
        pgParam.putString("Purpose", purpose);
        pgParam.putObject("UniqueFieldsList", uniqueFieldList);
        pgParam.putParamValue("ListSize", 'N', uniqueFieldList.size());
        pgParam.putObject("KeyMappings", customKeyMapping);
        pgParam.putString("ClassName", className);
        try {
            getTools().doActivity(postAct, null, pgParam);
        } catch (Exception e) {
            oLog.info("Exception in performCustomPostProcessing", e);
        }
        uniqueFieldList.clear();
    }

    /**
     * Routes a value to the lookup or to the decision rule named in the options. A scratch page of
     * the import class is created for decision rules to read, and it is removed again on the
     * normal path. A lookup failure is logged and rethrown carrying only its message. Any other
     * mapping type returns "".
     */
    public String getTranslatedValue(String field, String value, String className, Map<String, String> targetFieldOptions) throws Exception {
        ClipboardPage decisionClipboardPage = getTools().createPage(className, "decisionClipboardPage");
        String translatedValue = "";
        if (targetFieldOptions.get("FieldMappingType").equals("LOOKUP")) {
            try {
                translatedValue = getLookupValueForGivenRecordType(targetFieldOptions, value);
            } catch (Exception de) {
                oLog.info("Error while getting value from lookup for field " + field + "  value " + value + " and exception is " ,   de);
                throw new Exception(de.getMessage());
            }
        }   else if (targetFieldOptions.get("FieldMappingType").equals("DECISIONTABLE")) {
            String decisionTableName = targetFieldOptions.get("DecisionTableName");
             translatedValue = getValueFromDecisionRule(value, field, decisionTableName, "DECISIONTABLE", decisionClipboardPage, className);

        } else if (targetFieldOptions.get("FieldMappingType").equals("DECISIONTREE")) {
            String decisionTreeName = targetFieldOptions.get("DecisionTreeName");
             translatedValue = getValueFromDecisionRule(value, field, decisionTreeName, "DECISIONTREE", decisionClipboardPage, className);
        }
        decisionClipboardPage.removeFromClipboard();
        return translatedValue;
    }

    /**
     * Returns the entries of the unique field list whose keys already exist in the DB.
     */
    public List<StringMap> getFilteredUniqueKeysListFromDB(String iClassName, HashStringMap keyMappings,
                                                            List<HashStringMap> uniqueFieldList) throws DatabaseException {
        // Returns the records of uniqueFieldList whose unique key already exists in the class
        // table. With a single key, one IN query over every record's value returns rows keyed by
        // the CSV column name. With several keys, each record is counted with its own AND query
        // and the record map itself is kept when the count is exactly one. An empty list returns
        // at once without touching the database.
        boolean isUniqueKeyCaseInsensitive = false;
        if (mThread != null && mThread.getPrimaryPage() != null){
            isUniqueKeyCaseInsensitive = mThread.getPrimaryPage().getBoolean("pyIsUniqueKeyCaseInsensitive");
        }
        List<StringMap> results = new ArrayList<>();

        if (uniqueFieldList.size() == 0) {
            return results;
        }

        // Fetch the unique key values
        Iterator<HashStringMap> iterator = uniqueFieldList.iterator();
        // keyMappings maps each CSV column name to a property name. Exactly one entry selects the
        // single-key path.
        if (keyMappings.size() == 1) {
            String csvUniquekey = (String) keyMappings.keySet().iterator().next();
            oLog.info("getFilteredUniqueKeysListFromDB : csvUniquekey" + csvUniquekey);
            // Case folding stays on only when the primary page asks for it and the mapped property
            // is Text, so numeric or date keys are compared as they are.
            isUniqueKeyCaseInsensitive = isUniqueKeyCaseInsensitive && "Text".equalsIgnoreCase(mThread.getDictionary().fromDefinition(iClassName, keyMappings.getString(csvUniquekey), "pyStringType"));
            String[] values = new String[uniqueFieldList.size()];
            int currentItem = 0;
            // The first value is read before the loop but treated exactly like the rest. values
            // therefore ends up holding every record's key in list order, upper-cased when folding
            // applies and the value is non-blank.
            if (iterator.hasNext()) {
                HashStringMap hashStringMap = iterator.next();
                String currentItemValue = hashStringMap.getString(csvUniquekey);
                if (isUniqueKeyCaseInsensitive && StringUtils.isNotBlank(currentItemValue)) {
                    currentItemValue = currentItemValue.toUpperCase();
                }
                values[currentItem] = currentItemValue;
                currentItem++;
            }
            String recordIdentifier = keyMappings.getString(csvUniquekey);
            oLog.info("getFilteredUniqueKeysListFromDB : recordIdentifier" + recordIdentifier);
            while (iterator.hasNext()) {
                HashStringMap hashStringMap = iterator.next();
                String currentItemValue = hashStringMap.getString(csvUniquekey);
                if (isUniqueKeyCaseInsensitive && StringUtils.isNotBlank(currentItemValue)) {
                    currentItemValue = currentItemValue.toUpperCase();
                }
                values[currentItem] = currentItemValue;
                currentItem++;
            }

            String uniqueKeyColumn = db.getColumnForProperty(iClassName, recordIdentifier);
            oLog.info("getFilteredUniqueKeysListFromDB : uniqueKeyColumn" + uniqueKeyColumn);
            Filter filter = getFilter(iClassName, recordIdentifier, uniqueKeyColumn, values, isUniqueKeyCaseInsensitive);

            // The key column is aliased with the CSV column name, so each returned map uses the
            // same key as the records in uniqueFieldList.
            INativeSQLBuilder queryBuilder = ((PegaDatabase) db).getNativeSQLBuilder().
                    select(new ProjectionField[]{NativeSQL.field("A", uniqueKeyColumn, csvUniquekey)}).
                    from(iClassName, "A").
                    where(new Filter[]{filter}).
                    setMaxRecords(0).
                    filterLogic("F1");
            results = PREngineProvider.getData().executeNativeSQL(queryBuilder, mThread);
        } else {
            // multikey scenario
            for (HashStringMap currentMap : uniqueFieldList) {
                Filter[] filter = new Filter[currentMap.size()];
                filter = getFilterInMultiKeyCase(keyMappings, currentMap, iClassName, isUniqueKeyCaseInsensitive);
                String filterLogic = getFilterLogic(filter);

                INativeSQLBuilder queryBuilder = ((PegaDatabase) db).getNativeSQLBuilder().
                        select(new ProjectionField[]{NativeSQL.aggregateField(AggregateType.COUNT, "A", "*", "pySummaryCount(1)")}).
                        from(iClassName, "A").
                        where(filter).
                        filterLogic(filterLogic);
                // A COUNT query yields one row, whose count is read through the pySummaryCount(1)
                // alias.
                List<StringMap> tempResult = PREngineProvider.getData().executeNativeSQL(queryBuilder, mThread);
                String resultCount = tempResult.iterator().next().getString("pySummaryCount(1)");
                // Only an exact count of "1" keeps the record. Zero, or two or more stored
                // matches, leave it out.
                if ("1".equals(resultCount)) {
                    results.add(currentMap);
                }

            }
        }
        return results;
    }


    /**
     * Get unique keys from DB matching the given unique field list, optionally keyed by property name.
     */
    public List<StringMap> getFilteredUniqueKeysListFromDB(String iClassName, HashStringMap keyMappings,
                                                           List<HashStringMap> uniqueFieldList, boolean returnKeysWithPropertyName) throws DatabaseException {

        // If list of propertyMaps is empty return empty list
        if (uniqueFieldList.size() == 0) {
            List<StringMap> results = new ArrayList<>();
            return results;
        }

        // If keys are not to be returned with their respective properties, use the plain lookup
        if(!returnKeysWithPropertyName){
            return getFilteredUniqueKeysListFromDB( iClassName, keyMappings, uniqueFieldList);
        }

        // Otherwise return list of keys with their respective properties

        boolean isUniqueKeyCaseInsensitive = false;
        if (mThread != null && mThread.getPrimaryPage() != null){
            isUniqueKeyCaseInsensitive = mThread.getPrimaryPage().getBoolean("pyIsUniqueKeyCaseInsensitive");
        }
        List<StringMap> results = new ArrayList<>();

        // Fetch the unique key values
        Iterator<HashStringMap> iterator = uniqueFieldList.iterator();
        if (keyMappings.size() == 1) {
            String csvUniquekey = (String) keyMappings.keySet().iterator().next();
            oLog.info("getFilteredUniqueKeysListFromDB retrn with key  : csvUniquekey" + csvUniquekey);
            // Case folding applies only to a Text property, as in the three-argument form.
            isUniqueKeyCaseInsensitive = isUniqueKeyCaseInsensitive && "Text".equalsIgnoreCase(mThread.getDictionary().fromDefinition(iClassName, keyMappings.getString(csvUniquekey), "pyStringType"));
            String[] values = new String[uniqueFieldList.size()];
            int currentItem = 0;
            if (iterator.hasNext()) {
                HashStringMap hashStringMap = iterator.next();
                String currentItemValue = hashStringMap.getString(csvUniquekey);
                if (isUniqueKeyCaseInsensitive && StringUtils.isNotBlank(currentItemValue)) {
                    currentItemValue = currentItemValue.toUpperCase();
                }
                values[currentItem] = currentItemValue;
                currentItem++;
            }
            String recordIdentifier = keyMappings.getString(csvUniquekey);
            oLog.info("getFilteredUniqueKeysListFromDB retrn with key  : recordIdentifier" + recordIdentifier);

            while (iterator.hasNext()) {
                HashStringMap hashStringMap = iterator.next();
                String currentItemValue = hashStringMap.getString(csvUniquekey);
                if (isUniqueKeyCaseInsensitive && StringUtils.isNotBlank(currentItemValue)) {
                    currentItemValue = currentItemValue.toUpperCase();
                }
                values[currentItem] = currentItemValue;
                currentItem++;
            }

            String uniqueKeyColumn = db.getColumnForProperty(iClassName, recordIdentifier);
            oLog.info("getFilteredUniqueKeysListFromDB retrn with key  : uniqueKeyColumn" + uniqueKeyColumn);
            String keyProperty = getAutoGeneratedKey(iClassName);
            oLog.info("getFilteredUniqueKeysListFromDB retrn with key  : keyProperty" + keyProperty);
            Filter filter = getFilter(iClassName, recordIdentifier, uniqueKeyColumn, values, isUniqueKeyCaseInsensitive);
            INativeSQLBuilder queryBuilder;
            // When the unique property is not the first key, that key's column is fetched too, so
            // each row carries the stored key beside the matched value. When the unique property
            // is the first key, one column is enough.
            if(!keyProperty.equals(recordIdentifier)){
                String keyColumn = db.getColumnForProperty(iClassName, keyProperty);
                queryBuilder = ((PegaDatabase) db).getNativeSQLBuilder().
                        select(new ProjectionField[]{
                                NativeSQL.field("A", uniqueKeyColumn, recordIdentifier),
                                NativeSQL.field("A", keyColumn, keyProperty)
                        }).
                        from(iClassName, "A").
                        where(new Filter[]{filter}).
                        setMaxRecords(0).
                        filterLogic("F1");
                results = PREngineProvider.getData().executeNativeSQL(queryBuilder, mThread);
            }else{
                queryBuilder = ((PegaDatabase) db).getNativeSQLBuilder().
                        select(new ProjectionField[]{NativeSQL.field("A", uniqueKeyColumn, recordIdentifier)}).
                        from(iClassName, "A").
                        where(new Filter[]{filter}).
                        setMaxRecords(0).
                        filterLogic("F1");
                results = PREngineProvider.getData().executeNativeSQL(queryBuilder, mThread);
            }
        } else {
            // multikey scenario
            for (HashStringMap currentMap : uniqueFieldList) {
                // check if the key exists in DB
                Filter[] filter = new Filter[currentMap.size()];
                filter = getFilterInMultiKeyCase(keyMappings, currentMap, iClassName, isUniqueKeyCaseInsensitive);
                String filterLogic = getFilterLogic(filter);

                INativeSQLBuilder queryBuilder = ((PegaDatabase) db).getNativeSQLBuilder().
                        select(new ProjectionField[]{NativeSQL.aggregateField(AggregateType.COUNT, "A", "*", "pySummaryCount(1)")}).
                        from(iClassName, "A").
                        where(filter).
                        filterLogic(filterLogic);
                // One COUNT query runs per record. Large multi-key batches therefore cost one
                // database round trip per record.
                List<StringMap> tempResult = PREngineProvider.getData().executeNativeSQL(queryBuilder, mThread);
                String resultCount = tempResult.iterator().next().getString("pySummaryCount(1)");
                // If key exists in DB
                if ("1".equals(resultCount)) {
                    // The matched record is re-keyed by property name through keyMappings. A CSV
                    // column with no mapping goes under a null property name.
                    StringMap propMap = new HashStringMap();
                    Iterator<String> itr = currentMap.keySet().iterator();
                    while(itr.hasNext()) {
                         String csvField = itr.next();
                         String propName = keyMappings.getString(csvField);
                         propMap.put(propName, currentMap.get(csvField));
                    }
                    results.add(propMap);
                }

            }
        }
        return results;
    }

    /**
     * Builds one equality filter per key, named "filter0", "filter1" and so on. The CSV columns
     * and their table columns are paired in the iteration order of keyMappings. The loop runs over
     * the record's size, so a record with more entries than keyMappings overruns the arrays. With
     * case folding on, each value is upper-cased and must be non-null.
     */
    private Filter[] getFilterInMultiKeyCase(HashStringMap keyMappings,  HashStringMap csvDataMappings ,final String className, boolean isUniqueKeyCaseInsensitive)
            throws DatabaseException {
        List<Filter> filters = new ArrayList<Filter>();
        String[] csvKeys = new String[keyMappings.size()];
        String[] dbKeys = new String[keyMappings.size()];
        Iterator<String> itr = keyMappings.keySet().iterator();
        int keyCount = 0;
        while (itr.hasNext()) {
            String currentCsvKey = itr.next();
            csvKeys[keyCount] = currentCsvKey;
            String dbKey = keyMappings.getString(currentCsvKey);
            dbKeys[keyCount] = db.getColumnForProperty(className, dbKey);
            keyCount++;
        }

        for (int i = 0; i < csvDataMappings.size(); i++) {
            // The Text check here reads the string type of the mapped property, so case folding
            // applies only to Text keys.
            boolean isUniqueKeyCaseInSensitiveApplied =  isUniqueKeyCaseInsensitive && "Text".equalsIgnoreCase(mThread.getDictionary().fromDefinition(className, keyMappings.getString(csvKeys[i]), "pyStringType"));
            // The value is read by CSV column name, not by position, so the record map's own order
            // does not matter.
            final String csvData = csvDataMappings.getString(csvKeys[i]);
            if (isUniqueKeyCaseInSensitiveApplied) {
                filters.add(
                        NativeSQL.filter("filter" + i,
                                NativeSQL.function("UpperCase", "UpperCase", new FunctionParameter[] {NativeSQL.parameter("A." + dbKeys[i])}),
                                OperatorType.EQ,
                                csvData.toUpperCase(), true)
                );
            } else {
                filters.add(NativeSQL.filter("filter" + i, "A." + dbKeys[i], OperatorType.EQ, csvData, true));
            }
        }
        return filters.toArray(new Filter[filters.size()]);
    }



    /**
     * Opens the Log-DataImport instance for the id, records the current requestor id on it and
     * saves it at once. The returned page is the one later passed to saveLog and
     * updateStatusComplete. The open must return a page, since the result is used without a null
     * check.
     */
    public ClipboardPage initializeLogPage(String pyId) throws DatabaseException {
        StringMap inputMap = (StringMap) new HashStringMap();
        inputMap.putString("pxObjClass","Log-DataImport");
        inputMap.putString("pyItemId",pyId);
        ClipboardPage logErrorPage = db.open(inputMap, false, true, true, null);
        String requestorId = mThread.getRequestor().getId();
        logErrorPage.putString("pyImportRequestorId", requestorId);
        ((EngineDatabase)getTools().getDatabase()).save(logErrorPage, false, false, false, false, true);
        return  logErrorPage;
    }


    /**
     * A null writer makes this a no-op that still walks the list. Write failures are wrapped in a
     * PRRuntimeException, and rows are quoted only where needed.
     */
    public void writeToErrorCSVFile(List<String[]> failedRecords, CSVWriter errorRecordsWriter){
        Iterator<String[]> failedRecordsIterator = failedRecords.iterator();
        try {
            while (failedRecordsIterator.hasNext()) {
                String[] failedRecord = failedRecordsIterator.next();
                if(null != errorRecordsWriter)
                    errorRecordsWriter.writeNext(failedRecord, false);
            }
        } catch (Exception e) {
            throw new PRRuntimeException("An error occurred while exporting the data.", e);
        }
    }

    /**
     * Appends one Embed-Error page per pending message, holding the message and its row number,
     * then clears errorMessages so the next call adds only new errors. It sets the counts and
     * saves; save errors are only logged. In a validation step, 120 processed and 7 failed give
     * pyInvalidRows 7 and pyValidRows 113.
     */
    public void saveLog(Map<Integer, String> errorMessages, String pyID, ClipboardPage logErrorPage,int failedRecords, int percentComplete, int processedRecords, boolean isValidationStep) throws DatabaseException {

        if (errorMessages.size() > 0){
            ClipboardProperty errorList = logErrorPage.getProperty("pyImportErrors");
            for(Map.Entry<Integer, String> errors : errorMessages.entrySet()) {
                ClipboardPage errorPage = getTools().createPage("Embed-Error", "");
                errorPage.putString("pyStatus",errors.getValue() );
                errorPage.putString("pyErrorRecordNumber", errors.getKey().toString());
                errorList.add(errorPage);
            }
            errorMessages.clear();
        }


        logErrorPage.putString("pyCompleted", Integer.toString(processedRecords));
        logErrorPage.putString("pyErrorsCount", Integer.toString(failedRecords));
        if (isValidationStep) {
            logErrorPage.putString("pyInvalidRows", failedRecords + "");
            logErrorPage.putString("pyValidRows", (processedRecords - failedRecords) + "");
        }
        StringMap inputMap = (StringMap) new HashStringMap();
        inputMap.putString("pxObjClass","Log-DataImport");
        inputMap.putString("pyItemId",pyID);
        // The stored instance is re-read so that the cancellation field saved with this page is
        // the one currently in the database, not an older copy held on the page. The instance must
        // exist, because its result is used without a null check.
        ClipboardPage logPage = db.open(inputMap, false);
        String cancelledReqName = logPage.getString(".pyImportCancelledRequestorName");


        logErrorPage.putString("pyPercentComplete", Integer.toString(percentComplete));
        logErrorPage.putString("pyImportCancelledRequestorName", cancelledReqName);

        try {
            ((EngineDatabase)getTools().getDatabase()).save(logErrorPage, false, false, false, false, true);
        } catch (DatabaseException e) {
            oLog.info("Error while saving the log in saveLog", e);
        }
    }

    /**
     * A cancelled import leaves pyPercentComplete at its last saved value, while a completed one
     * forces it to "100". Save errors are only logged.
     */
    public void updateStatusComplete(ClipboardPage logErrorPage, int processedRecords, boolean isUserCancelledImport){
        logErrorPage.putString("pyCompleted", Integer.toString(processedRecords));
            if (isUserCancelledImport) {
                logErrorPage.putString("pyStatus", "Cancelled");
            } else {
                logErrorPage.putString("pyStatus", "Completed");
                logErrorPage.putString("pyPercentComplete", "100");
            }
        try {
            ((EngineDatabase)getTools().getDatabase()).save(logErrorPage, false, false, false, false, true);
        } catch (DatabaseException e) {
            oLog.info("Error in updateStatusComplete", e);
        }
    }

    /**
     * Joins each filter's logic string with " AND ", so two filters give "<first> AND <second>"
     * and an empty array gives "". The filter names used by getFilterInMultiKeyCase must match
     * what this returns for each filter.
     */
    public String getFilterLogic(Filter[] matchOnfilters){

        StringBuilder filterLogic = new StringBuilder();
        boolean first = true;
        for (Filter filter : matchOnfilters) {
            if (!first)
                filterLogic.append(" AND ");
            filterLogic.append(filter.getLogic());
            first = false;
        }
        return  filterLogic.toString();
    }

    /**
     * Returns the row numbers recorded in pyImportErrors as Integers, read from the stored log
     * instance. If opening the log fails, the error is logged and an empty set is returned.
     */
    public Set getValidationFailedRowSet(String pyId) {
        StringMap inputMap = (StringMap) new HashStringMap();
        inputMap.putString("pxObjClass","Log-DataImport");
        inputMap.putString("pyItemId",pyId);
        Set errorRowSet = new HashSet();
        try {
            ClipboardPage logErrorsPage = db.open(inputMap, false, true, true, null);
            errorRowSet = populateValidationFailedRowSet(logErrorsPage);
            logErrorsPage.removeFromClipboard();
        } catch (DatabaseException e) {
            oLog.info("error while reading log table to get failed records list", e);
        }
        return errorRowSet;
    }

    /**
     * Each error entry's pyErrorRecordNumber is read as an integer, which matches the number text
     * that saveLog writes.
     */
    private Set populateValidationFailedRowSet(ClipboardPage logErrorPage) {
        ClipboardProperty errorList = logErrorPage.getProperty("pyImportErrors");
        Iterator iter = errorList.iterator();
        Set errorRowSet = new HashSet();
        while(iter.hasNext()) {
            ClipboardProperty errorPage = (ClipboardProperty) iter.next();
            int  rowNo = errorPage.getProperty("pyErrorRecordNumber").toInteger();
            errorRowSet.add(rowNo);
        }
        return errorRowSet;
    }

    /**
     * Clears pyImportErrors on the stored log instance and on a LogDataImportErrors clipboard page
     * if one exists. Only the stored instance is saved. Read or save errors are logged, and the
     * log then keeps its old errors.
     */
    public void resetErrorDetails(String pyId){
        StringMap inputMap = (StringMap) new HashStringMap();
        inputMap.putString("pxObjClass","Log-DataImport");
        inputMap.putString("pyItemId",pyId);
        try {
            ClipboardPage  logErrorsPage = db.open(inputMap, false, true, true, null);
            logErrorsPage.getProperty("pyImportErrors").removeFromClipboard();
            if(getTools().findPage("LogDataImportErrors")!=null && getTools().findPage("LogDataImportErrors").getProperty("pyImportErrors")!=null) {
                getTools().findPage("LogDataImportErrors").getProperty("pyImportErrors").removeFromClipboard();
            }
            ((EngineDatabase)getTools().getDatabase()).save(logErrorsPage, false, false, false, false, true);
            logErrorsPage.removeFromClipboard();
        } catch (DatabaseException e) {
            oLog.info("error while reading/saving log table while resetting the log values", e);
        }
    }

    /**
     * Counts every stored instance of the class with no filter. The single count row is parsed to
     * an int.
     */
    public int getInstancesCount(String className){
        INativeSQLBuilder queryBuilder = ((PegaDatabase) db).getNativeSQLBuilder().
                select(new ProjectionField[]{NativeSQL.aggregateField(AggregateType.COUNT, "A", "*", "pySummaryCount(1)")}).
                from(className, "A");
        List<StringMap> tempResult = PREngineProvider.getData().executeNativeSQL(queryBuilder, mThread);
        String resultCount = tempResult.iterator().next().getString("pySummaryCount(1)");
        return  Integer.parseInt(resultCount);
    }
}
