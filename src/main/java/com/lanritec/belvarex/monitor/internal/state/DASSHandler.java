/*
 * Builds the system-settings state from a database query. fetchAndPerformAction runs the query
 * into a named list page on the thread, then walks its pxResults rows. From each row it copies the
 * ruleset, purpose and value into a new entry page, adds that page to the summary page's list and
 * hands it to the caller's action. getChecksumKeys reads back the same three fields, so the key
 * list covers exactly what each entry copies.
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
 * Cluster state of the dynamic system settings (Data-Admin-System-Settings): one entry per
 * setting with its owning ruleset and value.
 */
public class DASSHandler extends AbstractCategoryHandler {

    private static final String VERSION = ModuleVersion.register("$Id: DASSHandler.java $");

    private static final String QUERY_SYSTEM_SETTINGS =
        "select pzPVStream AS \"pzPVStream\" from {Class: Data-Admin-System-Settings} " +
        "where pxObjClass = 'Data-Admin-System-Settings'";

    public DASSHandler(SystemState.ComponentCategory category) {
        super(category);
    }

    @Override
    protected List<String> getChecksumKeys(ClipboardPage state) {
        List<String> keys = new ArrayList<>();
        keys.add(state.getString("pyOwnerRuleSet"));
        keys.add(state.getString("pyPurpose"));
        keys.add(state.getString("pyValue"));
        return keys;
    }

    @Override
    protected ClipboardPage fetchAndPerformAction(PRThread thread, CategoryAction action) {
        // The query results land on this page under pxResults; executeQuery is the base handler's
        // helper that fills it.
        ClipboardPage settings = thread.createPage("Code-Pega-List", "systemSettings");
        executeQuery(thread, QUERY_SYSTEM_SETTINGS, settings);

        ClipboardPage state = ClipboardPageFactory.acquire();
        state.putString("pxObjClass", getCategory().getClassName());
        ClipboardProperty settingList = state.getProperty("pyDASSInfoList");

        // Each element of pxResults is a property whose page value is one result row; an empty
        // result gives a summary page with an empty list and no action calls.
        Iterator results = settings.getProperty("pxResults").iterator();
        while (results.hasNext()) {
            ClipboardPage row = ((ClipboardProperty) results.next()).getPageValue();
            ClipboardPage settingInfo = thread.createPage(getCategory().getClassName(), "");
            settingInfo.putString("pyName", getCategory().getValue());
            settingInfo.putString("pyOwnerRuleSet", row.getString("pyOwnerRuleSet"));
            settingInfo.putString("pyPurpose", row.getString("pyPurpose"));
            settingInfo.putString("pyValue", row.getString("pyValue"));
            settingList.add(settingInfo);
            action.execute(thread, settingInfo);
        }
        return state;
    }
}
