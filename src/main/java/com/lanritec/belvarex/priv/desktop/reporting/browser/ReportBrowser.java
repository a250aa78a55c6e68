package com.lanritec.belvarex.priv.desktop.reporting.browser;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class ReportBrowser {

    public static final String VERSION = ModuleVersion.register("$Id: ReportBrowser.java 0 2019-10-10 14:59:43Z - $");

    //read-only method that determines if the current user has a personal ruleset (development access)
    private static boolean hasDevelopmentPrivilege(PublicAPI tools) {
        return (tools.getAuthorizationHandle().getPersonalRuleSetName() != null);
    }
    //read-only method that determines if the current user has been granted ReportWizard on BASE
    private static boolean hasReportWizardPrivilege(PublicAPI tools) {
        return tools.getAuthorizationHandle().havePrivilege(tools, "ReportWizard","@baseclass", null);
    }
    public static boolean shouldAllowShortcutCopy(PublicAPI tools) {
        return hasReportWizardPrivilege(tools);
    }
    //read-only method that determines if the current user has been granted update privileges on the selected shortcut
    public static boolean shouldAllowShortcutUpdate(PublicAPI tools) {
        ClipboardPage shortcut = tools.getStepPage();
        // Owner type "P" grants update before any class or privilege check, so the ReportWizard
        // and development checks below never apply to it.
        String ownerType = shortcut.getString(".pyOwnerType");
        if (ownerType.equals("P")) return true;
        String className = shortcut.getString(".pyRuleObjClass");
        if (! className.equals("Rule-Obj-Report-Definition") ) {
            // Shortcuts of any class other than Rule-Obj-Report-Definition are updatable only when
            // the owner type is "Standard" and the user has a personal ruleset.
            return ownerType.equals("Standard") && hasDevelopmentPrivilege(tools);
        }
        if (! hasReportWizardPrivilege(tools) ) return false;
        // For report definitions, ReportWizard is required first; then owner type "A" suffices,
        // otherwise a personal ruleset is also needed.
        return ownerType.equals("A") || hasDevelopmentPrivilege(tools);
    }
}
