package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.belvarex.priv.search.nextgen.SearchCapability;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

public class IncrementalIndexNotifier {
    private  static final String VERSION = ModuleVersion.register("$Id:$");
    private SearchIncrementalIndexNotifier legacyNotifier;
    private IndexingNotifier indexNotifier;
    private CapabilityChecker capabilites;

    /**
     * All three collaborators are passed in so that tests can supply their own; getInstance wires
     * the engine's own.
     */
    public IncrementalIndexNotifier(SearchIncrementalIndexNotifier legacyNotifier, IndexingNotifier indexNotifier, CapabilityChecker capabilites) {
        this.legacyNotifier = legacyNotifier;
        this.indexNotifier = indexNotifier;
        this.capabilites = capabilites;
    }

    public static IncrementalIndexNotifier getInstance(EngineDatabase database){
        return  new IncrementalIndexNotifier(
               new SearchIncrementalIndexNotifier((DatabaseImpl) database),
               new IndexingNotifier(PREngineProvider.getSearch(),(IPRNode)PREngineProvider.getSession().getNodeContainer(), database),
               PREngineProvider.getSearch().getSearchCapabilities());
    }

    /**
     * Notifies the change dispatcher about an object that was committed to the database.
     * When the ES_INDEX_DATA capability is activated, the legacy search notifier is told as well.
     * @param aPage the object that was committed to the database
     * @param aIsUpdate true if the object was updated
     * @param aIsDelete true if the object was deleted
     * @param aPerformIncrementalIndexing true if the object is eligible for incremental indexing
     * @param className the name of the object's class
     */
    public void notify(ClipboardPage aPage, boolean aIsUpdate, boolean aIsDelete, boolean aPerformIncrementalIndexing, String className){
        // The change dispatcher is always notified; the legacy notifier is called only when the
        // capability is active, and always after the dispatcher.
        notifyChanges(aPage, aIsUpdate, aIsDelete, aPerformIncrementalIndexing, className);
        if(capabilites.isActivated(SearchCapability.ES_INDEX_DATA)){
            notifyLegacySearch(aPage, aIsUpdate, aIsDelete, aPerformIncrementalIndexing, className);
        }
    }

    private void notifyChanges(ClipboardPage aPage, boolean aIsUpdate, boolean aIsDelete, boolean aPerformIncrementalIndexing, String className){
        // Each call builds its context from the class name before adding the change and
        // dispatching; aPerformIncrementalIndexing is not used on this path.
        indexNotifier.addDatabaseContext(className).addChangeInfo(aPage,aIsUpdate,aIsDelete).notifyChangeDispatcher();
    }

    private void notifyLegacySearch(ClipboardPage aPage, boolean aIsUpdate, boolean aIsDelete, boolean aPerformIncrementalIndexing, String className){
        legacyNotifier.notifyChange(aPage,aIsUpdate,aIsDelete,aPerformIncrementalIndexing,className);
    }
}
