/*
 * Access checks that run against a cached Conclusion, so the clipboard can test privileges without
 * depending on the execution engine. ConclusionCache.getAccessInfo returns these by tenant and
 * access group name. Callers check a privilege with evaluate, passing either a numeric privilege
 * ID or privilege text, and can evaluate a when condition directly.
 */
package com.lanritec.belvarex.exec.external.basic.dictionary;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.concurrent.ConcurrentHashMap;

/**
 * simple interface to allow other classes to check access.
 * added so that that the clipboard does not have to know about the
 * execution engine.
 *
 */
public interface IAccessInfo extends Conclusion {
    public static final String VERSION = ModuleVersion.register("$Id: IAccessInfo.java 85505 2014-03-28 05:00:20Z DevUserF $");

    static final String AIC_KEY_DELIMITER = " ";

    /**
     * Eight when-condition setting names, kept in the same order as oAccessTypeDescriptions so
     * that index 2 pairs pyCanDeleteWhen with Delete; adding, removing or reordering an entry in
     * one array needs the matching change in the other.
     */
    public static final String[] oSettingName = {"pyCanOpenWhen",
            "pyCanModifyWhen",
            "pyCanDeleteWhen",
            "pyCanSearchWhen",
            "pyCanExecActivityWhen",
            "pyCanOpenRuleWhen",
            "pyCanModifyRuleWhen",
            "pyCanDeleteRuleWhen"};

    public static final String[] oAccessTypeDescriptions = {"Open", "Modify", "Delete", "Search", "ExecuteActivity",
            "OpenRule", "ModifyRule", "DeleteRule"};

    boolean evaluate(Object aRequester,
                     ClipboardPage aContextPage,
                     PRThread aThread,
                     int aPrivilegeID);

    /**
     * The text form takes aRulePrivilege to mark the privilege as a rule privilege rather than
     * passing a numeric ID.
     */
    boolean evaluate(Object aRequester,
                     ClipboardPage aContextPage,
                     PRThread aThread,
                     String aPrivilegeText,
                     boolean aRulePrivilege);

    boolean evaluateConditions(Object aRequester,
                               PRThread aThread,
                               ClipboardPage aContextPage,
                               String aWhenCondition);

    Object getSetting(String aSettingName);

    boolean usesInheritance();

    String getSettingType(String aSettingName);

    void dump(PRThread aThread, ClipboardPage aContext);

    String getSetting(int aPrivilege);

    String getPrivilegeSetting(String aToken, boolean aOldApproach);

    String getDenySetting(int aPrivilege);

    ConcurrentHashMap<Object, Object> getAccessPrivileges();

}
