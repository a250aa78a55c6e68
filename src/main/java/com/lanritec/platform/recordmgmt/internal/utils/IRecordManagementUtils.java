/*
 * Declares the record lookups used by this package. They read class definitions and their traits
 * and test whether records, rulesets and ruleset versions exist. They also read a record's or a
 * class's ruleset and a class's label, and open records either by instance key or by class and key
 * values. RecordManagementUtils implements it on top of the tools object returned by getTools.
 */
package com.lanritec.platform.recordmgmt.internal.utils;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.util.StringMap;

public interface IRecordManagementUtils {

    public PegaAPI getTools();

    public ClassDefinition getClassDef(String pyClassName);

    public boolean doesClassUseInheritance(String pyClassName);

    public boolean shouldApplyClassRuleset(String pyClassName);

    public boolean doesClassUseVersioning(String objClass);

    public boolean isDataObject(String objClass);

    public boolean doesClassHaveKeys(String objClass);

    public boolean checkRecordExists(String objClass, String key1, String key2, String key3);

    public boolean doesObjectExist(StringMap map);

    public boolean isPropertyExposed(String objClass, String propertyName);

    public String getRulesetFromDB(StringMap map);

    public boolean doesRulesetExist(String rsName);

    public boolean doesRulesetVersionExist(String rsName, String rsVersion);

    public String getRulesetOfClass(String pyObjClass);

    public String getLabelOfClass(String pyClassName);

    /**
     * In RecordManagementUtils, each attemptOpenRecord overload without a namedPage flag behaves
     * as if false were passed.
     */
    public ClipboardPage attemptOpenRecord(String objKey);

    public ClipboardPage attemptOpenRecord(String objKey, boolean namedPage);

    public ClipboardPage attemptOpenRecord(String objClass, String[] keyValues);

    public ClipboardPage attemptOpenRecord(String objClass, String[] keyValues, boolean namedPage);
}
