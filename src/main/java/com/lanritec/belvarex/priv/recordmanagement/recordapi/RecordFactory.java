package com.lanritec.belvarex.priv.recordmanagement.recordapi;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Factory to get record api implmentations. In this case, it picks by class. It uses the database to seach the class
 * heariarchy. When it finds a class with specific support, it returns it.
 *
 */
public abstract class RecordFactory {

    /**
     * Class Version
     */
    private static final String VERSION = ModuleVersion
            .register("$Id: RecordFactory.java 174127 2016-02-03 22:07:43Z devuser $");

    /**
     * Loggers
     */
    private static final LogHelper oLog = new LogHelper(RecordFactory.class);

    /**
     * Cache to avoid hierarchy searches more than once per class
     */
    private static Map<String, RecordAPI> cache = new ConcurrentHashMap<>();

    /**
     * The record types that have specific support
     */
    enum RecordType {

        /**
         * For Rule- {@link RuleRecord}
         */
        RULE_RECORD,

        /**
         * For Data- {@link DataRecord}
         */
        DATA_RECORD,

        /**
         * For Rule-Message {@link RuleMessage}
         */
        RULE_MESSAGE,

        /**
         * For Rule-HTML-Harness {@link RuleHTMLHarness}
         */
        RULE_HTML_HARNESS,

        /**
         * For Rule-Utility-Function {@link RuleUtilityFunction}
         */
        RULE_UTILITY_FUNCTION,

        /**
         * For All others {@link GenericRecord}
         */
        GENARIC_RECORD
    }

    /**
     * Return the correct record api by checking the clipboard page for the object class
     *
     * @param aTools
     *            Interface to the PegaSystem
     * @param aPage
     *            Primary page or Step Page that probably has the object class on the clipboard
     * @return RecordAPI that implements the correct rules handeling for this rule type, or null if no page is given.
     */
    public static RecordAPI getRecordAPI(PublicAPI aTools, ClipboardPage aPage) {
        // Returns null only when no page is given; a page with no class gets a fresh, uncached
        // generic record.
        RecordAPI newRecord = null;
        String pxObjClass = null;
        if (aPage != null) {
            pxObjClass = aPage.getStringIfPresent("pxObjClass");
            if (StringUtils.isBlank(pxObjClass)) {
                // case where step page is not yet inited
                newRecord = new GenericRecord("");
            } else {
                // The cache is a concurrent map, so instances are shared across all callers of the
                // same class.
                if (cache.containsKey(pxObjClass)) {
                    return cache.get(pxObjClass);
                }
                // Each distinct class name is resolved against the database once; later calls
                // return the same cached instance.
                newRecord = createNewRecordAPI(aTools, pxObjClass);
                RecordAPI existing = cache.putIfAbsent(pxObjClass, newRecord);
                if (existing != null) {
                    newRecord = existing;
                }
            }
            return newRecord;
        }
        oLog.warn("getRecordAPI must be called with a Primary Page");
        return null;
    }

    /**
     * Created a new record API
     *
     * @param aTools
     *            Interface to the PegaSystem
     * @param pxObjClass
     *            Class to look up in the database
     * @return Record API for the class rule
     */
    private static RecordAPI createNewRecordAPI(PublicAPI aTools, String pxObjClass) {
        RecordAPI newRecord;
        switch (getRuleResolvedType(aTools, pxObjClass)) {
            case RULE_MESSAGE:
                newRecord = new RuleMessage();
                break;
            case RULE_HTML_HARNESS:
                newRecord = new RuleHTMLHarness();
                break;
            case RULE_UTILITY_FUNCTION:
                newRecord = new RuleUtilityFunction();
                break;
            case RULE_RECORD:
                newRecord = new RuleRecord(pxObjClass);
                break;
            case DATA_RECORD:
                newRecord = new DataRecord(pxObjClass);
                break;
            case GENARIC_RECORD:
            default:
                newRecord = new GenericRecord(pxObjClass);
                break;
        }
        return newRecord;
    }

    /**
     * Uses the class definition to determine the record type
     *
     * @param aTools
     *            API for getting to the class names
     * @param aRuleObjClass
     *            The class of the rule
     * @return The record type of the best matching class with specific RECORD API support
     */
    private static RecordType getRuleResolvedType(PublicAPI aTools, String aRuleObjClass) {
        // A class unknown to the database falls back to a generic record, and that result is
        // cached like any other.
        ClassDefinition cd = aTools.getDatabase().getClassDef(aRuleObjClass);

        if (cd == null) {
            oLog.debug("Attempting to get a class name for a record API instance with the class '" + aRuleObjClass
                    + "' which is not found in the system.  Using a generic instance instead.");
            return RecordType.GENARIC_RECORD;
        }
        // Check the class itself for a specifically supported type
        String name = cd.getName();
        // Exact class names are checked before ancestors, so Rule-Message wins over its Rule-
        // ancestor.
        if (name != null) {
            if ("Rule-Message".equalsIgnoreCase(name)) {
                return RecordType.RULE_MESSAGE;
            } else if ("Rule-HTML-Harness".equalsIgnoreCase(name)) {
                return RecordType.RULE_HTML_HARNESS;
            } else if ("Rule-Utility-Function".equalsIgnoreCase(name)) {
                return RecordType.RULE_UTILITY_FUNCTION;
            }
        }

        // Ancestors are walked in iterator order and the first Rule- or Data- match decides the
        // type.
        Iterator<ClassDefinition> itr = cd.getAncestorIter();
        while (itr.hasNext()) {
            ClassDefinition ancestor = itr.next();
            name = ancestor.getName();
            if (name != null) {
                if ("Rule-".equalsIgnoreCase(name)) {
                    return RecordType.RULE_RECORD;
                } else if ("Data-".equalsIgnoreCase(name)) {
                    return RecordType.DATA_RECORD;
                }
            }
        }
        oLog.debug("Attempting to get a class name for a record API instance with the class '" + aRuleObjClass
                + "' which is not been handled.  Using a generic instance instead.");
        return RecordType.GENARIC_RECORD;
    }
}
