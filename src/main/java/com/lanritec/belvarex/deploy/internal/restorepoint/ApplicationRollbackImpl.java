/*
 * Selects the history records whose target ruleset belongs to one application version. The ruleset
 * names are read once from that application's record and cached. Either setter clears the cache,
 * so set both before rollback runs.
 */
package com.lanritec.belvarex.deploy.internal.restorepoint;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.util.Set;
import java.util.TreeSet;

/**
 * Rolls back to a restore point what changed since in the rulesets of one application version
 * (the "name:version" entries of its application, production and component/shared ruleset lists).
 */
public class ApplicationRollbackImpl extends AbstractRollback
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Read in this order. A ruleset named in several lists appears once in the set.
     */
    static final String[] RULESET_LISTS = { "pyRuleSetList", "pyProdRuleSetList", "pyCmpShrRuleSetsList" };

    private String mApplicationName;
    private String mApplicationVersion;
    private Set<String> mRuleSets;

    public void setApplicationName(String aApplicationName)
    {
        mApplicationName = aApplicationName;
        mRuleSets = null;
    }

    public void setApplicationVersion(String aApplicationVersion)
    {
        mApplicationVersion = aApplicationVersion;
        mRuleSets = null;
    }

    private Set<String> getRuleSets() throws PRException
    {
        if (mRuleSets == null)
        {
            ClipboardPage template = ClipboardPageFactory.acquire();
            template.putString("pxObjClass", "Rule-Application");
            template.putString("pyProductName", mApplicationName);
            template.putString("pyProductVersion", mApplicationVersion);
            // Opened by the class, name and version on the template page. A null result means that
            // application version does not exist.
            ClipboardPage application = ThreadContainer.get().getDatabase().open(template, false);
            if (application == null)
                throw new PRException("No application " + mApplicationName + " " + mApplicationVersion);
            // Case-insensitive, so "MyRules" in a list matches "myrules" on a history record.
            Set<String> ruleSets = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            for (String listName : RULESET_LISTS)
            {
                ClipboardProperty list = application.getIfPresent(listName);
                if (list != null)
                    for (int i = 1; i <= list.size(); i++)
                        ruleSets.add(list.getStringValue(i).split(":")[0].trim());
            }
            mRuleSets = ruleSets;
        }
        return mRuleSets;
    }

    @Override
    protected boolean selects(ClipboardPage aHistoryRecord) throws PRException
    {
        return getRuleSets().contains(aHistoryRecord.getString("pxTargetRuleSet"));
    }
}
