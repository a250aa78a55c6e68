/*
 * Forces a reload of one named data model by fetching its pages from the database and handing them
 * to the model updater. The update is tagged as forced, which sets it apart from local or remote
 * change propagation. No registry state is kept here.
 */
package com.lanritec.platform.indexer.internal.engine.model;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.facade.database.DataModelFilterType;
import com.lanritec.platform.indexer.engine.model.management.DataModelReloader;
import com.lanritec.platform.indexer.engine.model.management.DataModelUpdater;
import com.lanritec.platform.indexer.engine.model.registry.RegistryUpdateTrigger;
import com.lanritec.platform.indexer.infrastructure.facade.DataModelFacade;

import java.util.List;

import javax.inject.Inject;

/**
 * Reloads data models from the database into the registry.
 */
public class DataModelReloaderImpl implements DataModelReloader {
    /**
     * The Version.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final DataModelFacade databaseModelFacade;
    private final DataModelUpdater modelUpdater;

    /**
     * Instantiates a new Data model reloader impl.
     *
     * @param databaseModelFacade the data model facade
     * @param modelUpdater        the model updater
     */
    @Inject
    public DataModelReloaderImpl(DataModelFacade databaseModelFacade, DataModelUpdater modelUpdater) {
        this.databaseModelFacade = databaseModelFacade;
        this.modelUpdater = modelUpdater;
    }

    /**
     * Reload data model with given name.
     *
     * @param groupName the model name to reload
     */
    @Override
    public void reload(String groupName) {
        // The name is matched against model groups, not database keys, so every stored page of
        // that group is fetched.
        List<ClipboardPage> pages = databaseModelFacade.fetchModelPages(ImmutableList.of(groupName), DataModelFilterType.GROUPS);
        // The fetched list is passed on unchecked, so a name with no stored pages hands the
        // updater an empty list.
        modelUpdater.updateDataModels(pages, RegistryUpdateTrigger.FORCED_UPDATE);
    }
}
