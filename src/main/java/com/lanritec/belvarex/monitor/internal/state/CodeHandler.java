/*
 * Builds the code-set state from the bootstrap properties rather than from a database query.
 * fetchAndPerformAction scans the property names for the version prefix, turns each match into an
 * entry page on a summary page, and passes each entry to the caller's action as soon as it is
 * made. getChecksumKeys picks the two fields that identify an entry, so a change in any code set's
 * version changes its key list.
 */
package com.lanritec.belvarex.monitor.internal.state;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Cluster state of the engine code: one entry per code set and the version the bootstrap runs
 * (its properties "com.lanritec.belvarex.bootstrap.codeset.version.&lt;code set&gt;").
 */
public class CodeHandler extends AbstractCategoryHandler {

    private static final String VERSION = ModuleVersion.register("$Id: CodeHandler.java $");

    /**
     * Stripped from a matching property name to give the code set name: for a property named with
     * this prefix followed by "core", the entry's pyCodeSetName is "core".
     */
    private static final String CODESET_VERSION_PREFIX = "com.lanritec.belvarex.bootstrap.codeset.version.";

    public CodeHandler(SystemState.ComponentCategory category) {
        super(category);
    }

    @Override
    protected List<String> getChecksumKeys(ClipboardPage state) {
        List<String> keys = new ArrayList<>();
        keys.add(state.getString("pyCodeSetName"));
        keys.add(state.getString("pyCodeSetVersion"));
        return keys;
    }

    @Override
    protected ClipboardPage fetchAndPerformAction(PRThread thread, CategoryAction action) {
        Properties bootstrapProperties = PRBootstrapDataSource.getBootstrapProperties();

        ClipboardPage state = ClipboardPageFactory.acquire();
        state.putString("pxObjClass", getCategory().getClassName());
        ClipboardProperty codeSetList = state.getProperty("pyCodeSetVersionList");

        // sorted, so the entries come in the same order on every node
        for (String propertyName : new TreeSet<>(bootstrapProperties.stringPropertyNames())) {
            // Properties without the prefix are skipped; if none match, the returned summary page
            // has an empty list and the action never runs.
            if (!propertyName.startsWith(CODESET_VERSION_PREFIX)) {
                continue;
            }
            ClipboardPage codeSetInfo = thread.createPage(getCategory().getClassName(), "");
            codeSetInfo.putString("pyName", getCategory().getValue());
            codeSetInfo.putString("pyCodeSetName", propertyName.substring(CODESET_VERSION_PREFIX.length()));
            codeSetInfo.putString("pyCodeSetVersion", bootstrapProperties.getProperty(propertyName));
            codeSetList.add(codeSetInfo);
            action.execute(thread, codeSetInfo);
        }
        return state;
    }
}
