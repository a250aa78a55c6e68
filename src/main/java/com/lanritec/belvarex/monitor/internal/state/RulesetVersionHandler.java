/*
 * Builds the ruleset-version state from a database query. Each result row's ruleset name and
 * version ID are copied into a new entry page, which is added to the summary page's list and given
 * at once to the caller's action, so the action sees entries in the order the query returns them.
 * getChecksumKeys returns the name, then the version ID.
 */
package com.lanritec.belvarex.monitor.internal.state;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Cluster state of the rules: one entry per ruleset version in the rules base.
 */
public class RulesetVersionHandler extends AbstractCategoryHandler {

    private static final String VERSION = ModuleVersion.register("$Id: RulesetVersionHandler.java $");

    private static final String QUERY_RULESET_VERSIONS =
        "select pyRuleSetName AS \"pyRuleSetName\", pyRuleSetVersionID AS \"pyRuleSetVersionID\" " +
        "from {Class: Rule-RuleSet-Version} where pxObjClass = 'Rule-RuleSet-Version'";

    public RulesetVersionHandler(SystemState.ComponentCategory category) {
        super(category);
    }

    @Override
    protected List<String> getChecksumKeys(ClipboardPage state) {
        // Two versions of one ruleset make two entries whose key lists differ only in the second
        // element, since the version ID is part of the key.
        List<String> keys = new ArrayList<>();
        keys.add(state.getString("pyRuleSetName"));
        keys.add(state.getString("pyRuleSetVersionID"));
        return keys;
    }

    @Override
    protected ClipboardPage fetchAndPerformAction(PRThread thread, CategoryAction action) {
        ClipboardPage versions = thread.createPage("Code-Pega-List", "ruleSetVersions");
        executeQuery(thread, QUERY_RULESET_VERSIONS, versions);

        // The summary page is acquired from the factory rather than created on the thread, and it
        // is what the method returns; the entry pages themselves are created on the thread.
        ClipboardPage state = ClipboardPageFactory.acquire();
        state.putString("pxObjClass", getCategory().getClassName());
        ClipboardProperty versionList = state.getProperty("pyRuleSetVersionList");

        Iterator results = versions.getProperty("pxResults").iterator();
        while (results.hasNext()) {
            ClipboardPage row = ((ClipboardProperty) results.next()).getPageValue();
            ClipboardPage versionInfo = thread.createPage(getCategory().getClassName(), "");
            versionInfo.putString("pyName", getCategory().getValue());
            versionInfo.putString("pyRuleSetName", row.getString("pyRuleSetName"));
            versionInfo.putString("pyRuleSetVersionID", row.getString("pyRuleSetVersionID"));
            versionList.add(versionInfo);
            action.execute(thread, versionInfo);
        }
        return state;
    }
}
