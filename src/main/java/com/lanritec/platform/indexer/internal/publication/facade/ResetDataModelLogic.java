/*
 * Deletes a storage's published data model records and then the SRS model, returning the SRS
 * outcome. execute first gets a thread facade from the supplier and asks it for the
 * System-BI-PublishedDataModel instances selected by pyModelType and the storage. It deletes each
 * returned page through that same facade instance. Only after that does it call SRSDelete. A
 * DatabaseException from the page step is wrapped in DatabaseIndexingException, and the SRS step
 * is then skipped.
 */
package com.lanritec.platform.indexer.internal.publication.facade;

import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.error.exception.DatabaseIndexingException;
import com.lanritec.platform.indexer.engine.model.management.DataModelPublisher;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacade;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacadeImpl;
import com.lanritec.platform.indexer.internal.storage.srs.publisher.SRSDelete;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * Resets the data models of a storage by deleting the published model instances from the database and the SRS model.
 */
public class ResetDataModelLogic {

    private static final String VERSION = ModuleVersion.register("$Id: ResetDataModelLogic.java $");

    private static final LogHelper oLog = new LogHelper(ResetDataModelLogic.class);

    /**
     * A supplier rather than a facade, so each reset builds its facade at call time; the default
     * from the injected constructor wraps ThreadContainer.get() as evaluated when the supplier
     * runs, which binds it to the executing thread.
     */
    private final Supplier<PRThreadFacade> threadFacade;

    private final PRDataProviderForModules dataProviderForModules;

    private final SRSDelete srsDelete;

    @Inject
    public ResetDataModelLogic(
        final PRDataProviderForModules dataProviderForModules,
        final SRSDelete srsDelete
    ) {
        this(dataProviderForModules, srsDelete, () -> new PRThreadFacadeImpl(ThreadContainer.get()));
    }

    public ResetDataModelLogic(
        final PRDataProviderForModules dataProviderForModules,
        final SRSDelete srsDelete,
        final Supplier<PRThreadFacade> threadFacadeSupplier
    ) {
        this.dataProviderForModules = Objects.requireNonNull(dataProviderForModules);
        this.threadFacade = Objects.requireNonNull(threadFacadeSupplier);
        this.srsDelete = srsDelete;
    }

    /**
     * Deletes all published data model instances for the storage and the SRS model
     * @param storage storage for which data model pages are deleted
     * @return SRS publication outcome
     */
    public DataModelPublisher.PublicationOutcome execute(final String storage) {
        try {
            // Order matters: the SRS deletion runs only if every page deletion succeeded, because
            // an exception leaves the try block first.
            deleteModelPages(storage);
            return deleteSRSModel();
        } catch (DatabaseException exception) {
            throw new DatabaseIndexingException("Unable to delete application instances from 'System-BI-PublishedDataModel' for storage '" + storage + "' due to a database error.", exception);
        }
    }

    private void deleteModelPages(final String storage) throws DatabaseException {
        final PRThreadFacade prThreadFacade = threadFacade.get();
        // Passes pyModelType with a one-element list holding the storage as the selection for this
        // class.
        final Collection<ClipboardPage> allModelPages = prThreadFacade.fetchInstancesForClass(dataProviderForModules,
                "System-BI-PublishedDataModel", "pyModelType",
                Arrays.asList(storage));
        // A null or empty result ends the step without logging, and execute still goes on to the
        // SRS deletion.
        if (allModelPages == null || allModelPages.isEmpty()) {
            return;
        }
        oLog.debug("[Model reset] Removing data models : %s", allModelPages.size());
        // Pages are deleted one by one; a DatabaseException stops the loop, and pages already
        // deleted are not restored here.
        for (ClipboardPage page : allModelPages) {
            removeModelPageFromDB(prThreadFacade, page);
        }
    }

    private DataModelPublisher.PublicationOutcome deleteSRSModel(){
        return srsDelete.tryDelete();
    }

    private void removeModelPageFromDB(final PRThreadFacade threadFacade, final ClipboardPage searchModel) throws DatabaseException {
        threadFacade.deletePage(searchModel);
    }
}
