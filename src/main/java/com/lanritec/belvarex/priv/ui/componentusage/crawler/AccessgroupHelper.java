/*
 * Crawls an access-group rule page: it records the group's offline flag and name in modelGlobals,
 * then crawls the group's default application and, if one is set, its portal, with other helpers
 * from helpFactory. Only the single-name processByName works; it passes the name and the fixed
 * access-group class to processByNameImpl. The other entry points only log an error.
 */
package com.lanritec.belvarex.priv.ui.componentusage.crawler;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

class AccessgroupHelper extends BaseHelper {

    public static final String COPYRIGHT = "Copyright (c) 2017  Example Company";
    public static final String VERSION = ModuleVersion.register(
            "$Id: AccessgroupHelper.java 0 2019-10-10 14:59:51Z - $");
    private static final LogHelper oLog = new LogHelper(AccessgroupHelper.class);
    
    @Override
    public void processByName(String ruleName, String callerRule) {
        oLog.info("AccessgroupHelper.processByName(" + ruleName + ")");
        // The class string fixes the rule class the name is looked up under, and callerRule is
        // passed through unchanged.
        processByNameImpl(ruleName, "Data-Admin-Operator-AccessGroup", callerRule);
        oLog.info("AccessgroupHelper.processByName(" + ruleName + ") ... done");
    }

    @Override
    public void processByName(String aRuleClass, String aRuleName, String callerRule) {
        oLog.error("processByName() called with 2 keys");
    }

    @Override
    public void processByKey(String aPzInsKey) {
        oLog.error("processByKey() called");
    }

    @Override
    protected void crawlPage(ClipboardPage agpage) {
        if (agpage != null) {
            // The access group's own pzInsKey becomes the caller key for every helper it triggers
            // below.
            String callerRule = agpage.getStringIfPresent("pzInsKey");

            // flag to indicate offlinable accessgroup
            if (agpage.getBoolean("pyIsOfflinable")) {
                // The flag is only ever put as true and this code never clears it, so a later
                // non-offlinable group does not reset it.
                modelGlobals.put("accessgroup.pyIsOfflinable", true);
            }

            // save accessgroup name to model globals
            modelGlobals.put("accessgroup.name", agpage.getStringIfPresent("pyAccessGroup"));

            String appName = agpage.getStringIfPresent("pyDefaultAppName");
            String appVersion = agpage.getStringIfPresent("pyDefaultAppVersion");
            // The application is crawled even when name or version is absent, while the portal
            // below is skipped when pyPortal is missing.
            helpFactory.getHelper("ApplicationHelper").processByName(appName, appVersion, callerRule);

            String portalName = agpage.getStringIfPresent("pyPortal");
            if (portalName != null) {
                helpFactory.getHelper("PortalHelper").processByName(portalName, callerRule);
            }
        }
    }
}
