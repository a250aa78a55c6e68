/*
 * Answers record and class questions against the database reached through one tools object
 * captured at construction. Most boolean checks start from the class definition returned by
 * getClassDef and give false when the class is unknown. The ruleset existence checks build a key
 * map and pass it to doesObjectExist, which reads only key columns. getRulesetFromDB picks a
 * column depending on whether the class is a data object and reads it with either a one-row SQL
 * browse or a selected-column open. Caught failures are logged and turned into false, an empty
 * string or null instead of being thrown.
 */
package com.lanritec.platform.recordmgmt.internal.utils;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordManagementUtils implements IRecordManagementUtils
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final Logger slf4jLog = LoggerFactory.getLogger(RecordManagementUtils.class);

    /**
     * Both fields are set once in the constructor; db is the same tools object's database cast to
     * PegaDatabase, so every method works against that one database object.
     */
    private final PegaAPI aTools;
    private final PegaDatabase db;

    private static final String RULESET_NAME = "pyRuleSetName";
    private static final String RULESET = "pyRuleSet";
    private static final String RULESET_VERSION_ID = "pyRuleSetVersionID";
    private static final String OBJ_CLASS = "pxObjClass";
    private static final String PY_CLASSNAME = "pyClassName";
    private static final String PZ_INSKEY = "pzInsKey";
    private static final String PY_LABEL = "pyLabel";

    @Inject
    public RecordManagementUtils() {
        // Takes the tools from the current thread's container, so the instance stays bound to the
        // context it was built in.
        this((PegaAPI)ThreadContainer.get().getPublicAPI());
    }

    public RecordManagementUtils(PegaAPI aTools){
        this.aTools = aTools;
        this.db = (PegaDatabase)aTools.getDatabase();
    }

    @Override
    public PegaAPI getTools() {return aTools;}

    @Override
    public ClassDefinition getClassDef(String pyClassName){
        ClassDefinition classDef = db.getClassDef(pyClassName);
        return classDef;
    }

    @Override
    public boolean doesClassUseInheritance(String pyClassName){
        ClassDefinition classDefinition = getClassDef(pyClassName);
        return (classDefinition != null && classDefinition.usesInheritance());
    }

    @Override
    public boolean shouldApplyClassRuleset(String pyClassName)
    {
        // Only these two exact, case-sensitive class names qualify; null and any other name give
        // false.
        if("Rule-Declare-Pages".equals(pyClassName) || "Rule-DataObject".equals(pyClassName)){
            return true;
        }
        return false;
    }

    @Override
    public boolean doesClassUseVersioning(String objClass){
        ClassDefinition classDefinition = getClassDef(objClass);
        // usesRuleResolution serves as the versioning test, and an unknown class counts as
        // unversioned.
        return (classDefinition != null && classDefinition.usesRuleResolution());
    }

    @Override
    public boolean isDataObject(String objClass){
        ClassDefinition classDefinition = getClassDef(objClass);
        // A class is a data object only when it is known and is not a rule, so an unknown class
        // gives false here too.
        return (classDefinition != null && !classDefinition.isRule());
    }

    @Override
    public boolean doesClassHaveKeys(String objClass)
    {
        ClassDefinition classDefinition = getClassDef(objClass);
        return (classDefinition != null && !classDefinition.getKeyPropertyList().isEmpty());
    }

    @Override
    public boolean checkRecordExists(String objClass, String key1, String key2, String key3)
    {
        try
        {
            // The result is cast and unboxed inside the try, so an exception, a null result or a
            // non-Boolean result all end as false.
            return (Boolean)aTools.invokeLibraryRuntime("pega_rules_utilities", "pxRecordExists--(String,String,String,String)",
                    new Object[] {objClass, key1, key2, key3});
        }
        catch (Exception e)
        {
            slf4jLog.error("Exception while calling pxRecordExists", e);
            return false;
        }
    }

    /**
     * Reads key columns, plus pyClassName when the class must match, to test existence; missing
     * classes and database errors give false.
     */
    @Override
    public boolean doesObjectExist(StringMap map)
    {
        try
        {
            String objClass = map.getString(OBJ_CLASS);
            ClassDefinition classDef = db.getClassDef(objClass);
            if (classDef == null)
            {
                return false;
            }
            String[] keyArray;
            // Externally mapped classes are matched on all of their key properties, other classes
            // on pzInsKey alone.
            if(classDef.isMappedToExternalTable()){
                List<String> keys = classDef.getKeyPropertyList();
                int keySize = keys.size();
                keyArray = keys.toArray(new String[keySize]);
            }else{
                keyArray = new String[1];
                keyArray[0] = PZ_INSKEY;
            }
            // pyClassName is appended so that it is read back as well: [pzInsKey] becomes
            // [pzInsKey, pyClassName].
            if (considerClassForExistence(objClass))
            {
                keyArray = Arrays.copyOf(keyArray, keyArray.length + 1);
                keyArray[keyArray.length - 1] = PY_CLASSNAME;
            }
            ClipboardPage objPage = db.openSelectedColumns(map, keyArray);
            if (objPage == null)
            {
                return false;
            }

            // A row found by key whose stored pyClassName differs from the one in the map counts
            // as absent.
            return considerClassForExistence(objClass) ? objPage.getString(PY_CLASSNAME).equals(map.getString(PY_CLASSNAME)) : true;
        }
        catch (DatabaseException e)
        {
            slf4jLog.error("Failed to check if object exists", e);
            return false;
        }
    }


    @Override
    public boolean isPropertyExposed(String objClass, String columnName)
    {
        // The class definition is read outside the try; only the exposure check has its
        // DatabaseException turned into false.
        ClassDefinition cdForObject = db.getClassDef(objClass);
        try
        {
            return (cdForObject != null && cdForObject.isPropertyExposed(columnName, aTools));
        }
        catch (DatabaseException e)
        {
            slf4jLog.error("Failed to check if " + columnName + " is exposed.", e);
            return false;
        }
    }

    /**
     * True for the two special class names or for any class using inheritance; doesObjectExist
     * calls it both before the read and when comparing class names.
     */
    boolean considerClassForExistence(String objClass)
    {
        return shouldApplyClassRuleset(objClass) || doesClassUseInheritance(objClass);
    }

    // Doubles single quotes so the value stays inside a SQL string literal
    private static String escapeSqlLiteral(String value)
    {
        // For O'Brien this returns O''Brien; null is passed through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public String getRulesetFromDB(StringMap keys) {
        if (keys != null)
        {
            ClipboardPage aOpenPage = null;
            String objClass = keys.getString(OBJ_CLASS);
            // Data objects keep their ruleset in pyRuleSetName, everything else in pyRuleSet.
            String columnName = isDataObject(objClass) ? RULESET_NAME : RULESET;
            boolean usesInheritance = doesClassUseInheritance(objClass);
            // Inherited classes with a non-empty instance key are read by key through SQL; an
            // empty pzInsKey falls through to the column-open path below.
            if(usesInheritance && !"".equals(keys.getString(PZ_INSKEY)))
            {
                ClipboardPage browsePage = aTools.createPage("Code-Pega-List", null);
                browsePage.putString("pyObjClass", objClass);
                // pyMaxRecords limits the browse to one row, since only one instance key is looked
                // up.
                browsePage.putString("pyMaxRecords", "1");
                try
                {
                    StringBuilder sql = new StringBuilder();
                    // The aliases keep the result properties named pzInsKey, the ruleset column
                    // and pyClassName. Only the key value is escaped before it goes inside the
                    // quoted literal.
                    sql.append("SELECT PZINSKEY as \"pzInsKey\", ").append(columnName).append(" as \"").append(columnName).append("\", ").append(PY_CLASSNAME).append(" as \"").append(PY_CLASSNAME).append("\" from {CLASS:").append(objClass).append("}  WHERE (PZINSKEY = '").append(escapeSqlLiteral(keys.getString(PZ_INSKEY))).append("')");
                    db.executeRDB(sql.toString(), browsePage);
                }
                catch (DatabaseException e)
                {
                    slf4jLog.error("Failed to get ruleset of object from db browse", e);
                }
                ClipboardProperty pxResults = browsePage.getProperty("pxResults");
                // A failed browse is only logged, and an empty result leaves aOpenPage null;
                // otherwise page 1, the first row, is used.
                if (pxResults.size() > 0)
                {
                    aOpenPage = pxResults.getPageValue(1);
                }
            }
            else if(isPropertyExposed(objClass, columnName))
            {
                // Inherited classes also read pyClassName so that the final check can compare it.
                String[] columns = usesInheritance ? new String[] {columnName, PY_CLASSNAME} : new String[] {columnName};
                try
                {
                    aOpenPage = db.openSelectedColumns(keys, columns);
                }
                catch (DatabaseException e)
                {
                    slf4jLog.error("Failed to get ruleset of object from database", e);
                }
            }

            // An empty string covers every miss: no page, or, for inherited classes, a stored
            // pyClassName that differs from the one in keys.
            return (aOpenPage != null && (!usesInheritance || aOpenPage.getString(PY_CLASSNAME).equals(keys.getString(PY_CLASSNAME)))) ? aOpenPage.getString(columnName) : "";
        }
        return "";
    }

    @Override
    public boolean doesRulesetExist(String rs) {
        // A ruleset exists when a Rule-RuleSet-Name record is found by pyRuleSetName, which
        // doesObjectExist checks.
        HashStringMap rsMap = new HashStringMap();
        rsMap.putString(OBJ_CLASS, "Rule-RuleSet-Name");
        rsMap.putString(RULESET_NAME, rs);
        return doesObjectExist(rsMap);
    }

    @Override
    public boolean doesRulesetVersionExist(String rs, String rsv) {
        // The same lookup with the version ID added as a second key, on Rule-RuleSet-Version.
        HashStringMap rsvMap = new HashStringMap();
        rsvMap.putString(OBJ_CLASS, "Rule-RuleSet-Version");
        rsvMap.putString(RULESET_NAME, rs);
        rsvMap.putString(RULESET_VERSION_ID, rsv);
        return doesObjectExist(rsvMap);
    }

    @Override
    public String getRulesetOfClass(String pyObjClass) {
        // Reads the class definition through the dictionary rather than any record, unlike
        // getRulesetFromDB.
        return getTools().getDictionary().fromDefinition(pyObjClass, "pyRuleSet");
    }

    @Override
    public String getLabelOfClass(String pyClassName) {
        return getTools().getDictionary().fromDefinition(pyClassName, "pyLabel");
    }

    @Override
    public ClipboardPage attemptOpenRecord(String objClass, String[] keyValues)
    {
        return attemptOpenRecord(objClass, keyValues, false);
    }

    @Override
    public ClipboardPage attemptOpenRecord(String objClass, String[] keyValues, boolean namedPage)
    {
        ClipboardPage returnPg = null;
        try
        {
            HashStringMap openMap = new HashStringMap();
            ClassDefinition classDef = getClassDef(objClass);
            // An unknown class skips the open and yields null.
            if (classDef != null)
            {
                List keyList = classDef.getKeyPropertyList();
                // Values are matched to key properties by position, so their count must equal the
                // key count. For keys [A, B] and values {"x", "y"}, the open map gets A=x and B=y
                // plus pxObjClass.
                if (keyList.size() != keyValues.length)
                {
                    return null;
                }
                for (int i = 0; i < keyList.size(); i++)
                {
                    openMap.putString((String) keyList.get(i), keyValues[i]);
                }

                openMap.putString(OBJ_CLASS, objClass);
                returnPg = getTools().getDatabase().open(openMap, false);
            }
        }
        catch (Exception e)
        {
            // Any failure, including a null keyValues array, is logged and leaves the result null.
            slf4jLog.error("Failed to open record of class: " + objClass + " with keys: " + Arrays.toString(keyValues), e);
        }
        if(returnPg != null && namedPage) {
            // Only a page that was actually opened gets renamed.
            returnPg.rename("OpenedRecord");
        }
        return returnPg;
    }

    @Override
    public ClipboardPage attemptOpenRecord(String insKey) {
        return attemptOpenRecord(insKey, false);
    }

    @Override
    public ClipboardPage attemptOpenRecord(String insKey, boolean namedPage) {
        ClipboardPage returnPg = null;
        try
        {
            // Opens directly by instance key, with no class lookup or key-count check.
            returnPg = getTools().getDatabase().open(insKey, false);
        }
        catch (Exception e)
        {
            slf4jLog.error("Failed to open record with insKey: " + insKey, e);
        }
        if(returnPg != null && namedPage) {
            returnPg.rename("OpenedRecord");
        }
        return returnPg;
    }
}
