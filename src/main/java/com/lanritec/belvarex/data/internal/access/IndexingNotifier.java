/*
 * Builds a description of a page change and hands it to the search change dispatcher. Callers
 * chain addDatabaseContext, then addChangeInfo, then notifyChangeDispatcher. The first creates the
 * shared dispatchedChange field only when the class descends from one of the indexable base
 * classes, and the later two steps do nothing while that field is null. In a multi-tenant
 * environment the change also carries the requestor's tenant ID hash. Database failures during
 * dispatch are logged rather than thrown.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.search.external.PRSearchProvider;
import com.lanritec.belvarex.search.external.dispatcher.ChangeDescription;
import com.lanritec.belvarex.search.external.dispatcher.DispatchedChange;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

public class IndexingNotifier {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(IndexingNotifier.class);

    // Class names for indexable classes.
    private static final String WORK = "Work-";
    private static final String DATA = "Data-";
    private static final String RULE = "Rule-";
    private static final String SYSTEM = "System-";
    private static final String LINK = "Link-";

    // Internals
    private final PRSearchProvider searchProvider;
    private final IPRNode nodeContainer;
    private final EngineDatabase engineDatabase;
    /**
     * Set by addDatabaseContext and replaced by each with* call, so one instance accumulates state
     * across the chained calls. It stays null for non-indexable classes, which turns every later
     * step into a no-op.
     */
    private DispatchedChange dispatchedChange;

    IndexingNotifier(PRSearchProvider searchProvider, IPRNode nodeContainer, EngineDatabase engineDatabase) {
        this.searchProvider = searchProvider;
        this.nodeContainer = nodeContainer;
        this.engineDatabase = engineDatabase;
    }

    IndexingNotifier addDatabaseContext(String className) {
        IndexType indexType = findIndexType(className);
        if (null != indexType) {
            // Tenant info is attached only after the change exists, since installTenantInfo reads
            // and replaces dispatchedChange.
            dispatchedChange = DispatchedChange.from(className, indexType);

            installTenantInfo(engineDatabase);
        }
        return this;
    }

    IndexingNotifier addChangeInfo(ClipboardPage aPage, boolean isUpdate, boolean isDelete) {
        if (null != dispatchedChange) {
            dispatchedChange = dispatchedChange.withSnapshot(aPage, findChangeType(isUpdate, isDelete));
        }
        return this;
    }

    void notifyChangeDispatcher() {
        if (null != dispatchedChange) {
            try {
                searchProvider.getChangeDispatcher().dispatchChange(dispatchedChange);

                // After the local dispatch, a remote notification is queued in the updates cache
                // only when the dispatcher asks for one. The entry is keyed by class name, work
                // key and change type.
                if (searchProvider.getChangeDispatcher().shouldNotifyRemote(dispatchedChange)) {
                    engineDatabase.addToUpdatesCache("Cache", dispatchedChange.getClassName(), dispatchedChange.getWorkKey(),
                            dispatchedChange.getChangeType().toString(), false, true);
                }
            } catch (DatabaseException exception) {
                oLog.error(exception,
                        "Unable to index change to class '%s' with pzInsKey '%s'",
                        dispatchedChange.getClassName(),
                        dispatchedChange.getWorkKey());
            }
        }
    }

    private void installTenantInfo(EngineDatabase db) {
        if (nodeContainer.isMultiTenantEnvironment()) {
            dispatchedChange = dispatchedChange.withTenant(db.getThread().getRequestor().getTenantIDHash());
        }
    }

    private ChangeDescription.DispatchedChangeType findChangeType(boolean isUpdate, boolean isDelete) {
        // The update flag is checked first, so isUpdate and isDelete both true yields UPDATE, and
        // both false yields INSERT.
        if (isUpdate) {
            return ChangeDescription.DispatchedChangeType.UPDATE;
        }
        if (isDelete) {
            return ChangeDescription.DispatchedChangeType.DELETE;
        }
        return ChangeDescription.DispatchedChangeType.INSERT;
    }

    /**
     * Checks the base classes in a fixed order and returns the first match: Work-, Data-, Rule-,
     * then System- and Link-, which both map to CUSTOM. A class under none of them gives null,
     * which disables notification.
     */
    private IndexType findIndexType(String className) {
        Dictionary dictionary = engineDatabase.getThread().getDictionary();
        // Check if the work class for indexing,
        if (dictionary.getClassInfo(WORK).isAncestorOf(className)) {
            return IndexType.WORK;
        } // check if the Data Class for indexing
        if (dictionary.getClassInfo(DATA).isAncestorOf(className)) {
            return IndexType.DATA;
        } // check if the Rule Class for indexing
        if (dictionary.getClassInfo(RULE).isAncestorOf(className)) {
            return IndexType.RULE;
        } // check if the System Class for indexing
        if (dictionary.getClassInfo(SYSTEM).isAncestorOf(className)) {
            return IndexType.CUSTOM;
        } // check if the Link Class for indexing
        if (dictionary.getClassInfo(LINK).isAncestorOf(className)) {
            return IndexType.CUSTOM;
        }
        return null;
    }
}
