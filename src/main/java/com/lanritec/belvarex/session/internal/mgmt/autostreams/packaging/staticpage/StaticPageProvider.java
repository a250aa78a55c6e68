/*
 * Provides PagePairs for the ids the given StaticPagesDefinition marks as static. Each page is
 * read from the current thread's clipboard on its first request and then cached in this provider.
 * Ids that are not static get null. cleanup drops the cache, so the next request loads pages
 * again.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.staticpage;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference.staticpage.InsID;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference.staticpage.PagePair;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference.staticpage.PagePairProvider;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference.staticpage.StaticPagesDefinition;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

public class StaticPageProvider implements PagePairProvider {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private StaticPagesDefinition pagesDefinition;
    private Map<InsID, PagePair> staticPagesMap;

    public StaticPageProvider(StaticPagesDefinition definition) {
        this.pagesDefinition = definition;
        this.staticPagesMap = new HashMap<>();
    }

    public PagePair getPagePair(InsID id) {
        if (pagesDefinition.isPageStatic(id)) {
            // Uses containsKey instead of a null check, so a pair already stored is reused
            // whatever page it holds.
            if (!staticPagesMap.containsKey(id)) {
                loadPage(id);
            }

            return this.staticPagesMap.get(id);
        }
        return null;
    }

    public PublicAPI getTools() {
        // The current thread context must be an IPRThread, or this cast throws ClassCastException.
        IPRThread iThread = (IPRThread) ThreadContainer.get();
        return iThread.getPublicAPI();
    }

    private void loadPage(InsID insId) {
        ClipboardPage page = getTools().findPage(insId.getName());
        // Pairs a new, empty JSONObject with the clipboard page found by the id's name.
        staticPagesMap.put(insId, new PagePair(new JSONObject(), page));
    }

    public Map<InsID, PagePair> getStaticPagesMap() {
        return Collections.unmodifiableMap(staticPagesMap);
    }

    @Override
    public void cleanup() {
        // clear the static page map
        this.staticPagesMap = new HashMap<>();
    }
}
