/*
 * Routes change notifications for one class, published data models, into the local registry
 * updater, ignoring every other class. A local change carries its clipboard page, which is handed
 * over as-is. A remote change is turned back into pages by fetching its work key from the database
 * facade. Both paths meet in one shared method that logs the change, picks a local or remote
 * registry trigger, and either removes the model by database key or updates it from the pages. The
 * same class-name test also decides whether a change is announced to remote nodes.
 */
package com.lanritec.platform.indexer.internal.engine.model;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.search.external.dispatcher.ChangeDescription;
import com.lanritec.belvarex.search.external.dispatcher.ChangeDispatcher;
import com.lanritec.belvarex.search.external.dispatcher.DispatchedChange;
import com.lanritec.belvarex.search.external.dispatcher.RemoteChangeDispatcher;
import com.lanritec.belvarex.search.external.dispatcher.RemoteDispatchedChange;
import com.lanritec.platform.indexer.engine.facade.database.DataModelFilterType;
import com.lanritec.platform.indexer.engine.model.management.DataModelUpdater;
import com.lanritec.platform.indexer.engine.model.registry.RegistryUpdateTrigger;
import com.lanritec.platform.indexer.infrastructure.facade.DataModelFacade;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * The Indexer {@link ChangeDispatcher}
 * which updates local registry based of data model updates that happened on local or remote node.
 */
public class DataModelChangeDispatcher implements ChangeDispatcher, RemoteChangeDispatcher {

    /**
     * The Version.
     */
    private final static String VERSION = ModuleVersion.register("$Id:$");
    private final static LogHelper LOG = new LogHelper(DataModelChangeDispatcher.class);
    private final DataModelUpdater dataModelUpdater;
    private final DataModelFacade dbDataModelFacade;

    /**
     * Instantiates a new Data model change dispatcher.
     *
     * @param dataModelUpdater  the data model updater
     * @param dbDataModelFacade the database data model facade
     */
    @Inject
    public DataModelChangeDispatcher(DataModelUpdater dataModelUpdater, DataModelFacade dbDataModelFacade) {
        this.dataModelUpdater = Objects.requireNonNull(dataModelUpdater);
        this.dbDataModelFacade = Objects.requireNonNull(dbDataModelFacade);
    }

    /**
     * Perform local changes propagation from data model api.
     *
     * @param change the dispatched change descriptor wrapping clipboard page
     */
    @Override
    public void dispatchChange(DispatchedChange change) {
        if (isDataModel(change.getClassName())) {
            // The page is wrapped in a supplier only so that both paths share one signature; on a
            // DELETE the supplier is never called.
            updateDataModels(change, () -> ImmutableList.of(change.getClipboardPage()));
        }
    }

    /**
     * Skips notification to cluster aware change dispatcher for non data model classes.
     *
     * @param change the dispatched change.
     * @return the boolean
     */
    @Override
    public boolean shouldNotifyRemote(DispatchedChange change) {
        // Non-data-model changes return false, so only changes that this dispatcher acts on
        // locally are announced to remote nodes.
        return isDataModel(change.getClassName());
    }

    /**
     * Perform remote changes propagation from data model api.
     *
     * @param remoteChange the dispatched remote change
     */
    @Override
    public void dispatchRemoteChange(RemoteDispatchedChange remoteChange) {
        if (isDataModel(remoteChange.getClassName())) {
            // The remote change is treated as carrying no usable page, so the current pages are
            // reloaded by their database key. The supplier defers this fetch, so a remote DELETE
            // never touches the database.
            updateDataModels(remoteChange, () -> dbDataModelFacade.fetchModelPages(
                    ImmutableList.of(remoteChange.getWorkKey()), DataModelFilterType.KEYS)
            );
        }
    }

    private void updateDataModels(ChangeDescription change,
                                  Supplier<List<ClipboardPage>> rawModelSupplier) {
        LOG.info("[Indexer] Data model %s change received (model key: %s): %s",
                change.isRemote() ? "remote" : "local", change.getWorkKey(), change.getChangeType().name());
        // A DELETE needs only the work key, because the registry maps database keys to groups.
        // Every other change type, including any new type, falls to the update branch.
        if (ChangeDescription.DispatchedChangeType.DELETE == change.getChangeType()) {
            dataModelUpdater.removeDataModelByDatabaseKey(change.getWorkKey(), selectUpdateTrigger(change));
        } else {
            dataModelUpdater.updateDataModels(rawModelSupplier.get(), selectUpdateTrigger(change));
        }
    }

    private RegistryUpdateTrigger selectUpdateTrigger(ChangeDescription change) {
        // The trigger records where the change came from so that registry listeners can tell a
        // remote update from a local one.
        return change.isRemote() ? RegistryUpdateTrigger.REMOTE_UPDATE : RegistryUpdateTrigger.LOCAL_UPDATE;
    }

    private boolean isDataModel(String changedClass) {
        // The match is exact and case-sensitive, and a null class name simply yields false.
        return "System-BI-PublishedDataModel".equals(changedClass);
    }
}
