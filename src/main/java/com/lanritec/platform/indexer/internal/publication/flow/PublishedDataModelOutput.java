/*
 * Implements the flow output for publishing and unpublishing. Both paths serialize every model to
 * a clipboard page and send the batch to one external storage publisher. Only when the result is
 * successful do they mirror the change through DataModelFacade, writing pages on save and deleting
 * them on delete. The publisher is looked up in the injected map by the storage that the bridge
 * selects from the first page's pyModelType. An empty batch or an unmapped storage yields a failed
 * result and no facade call.
 */
package com.lanritec.platform.indexer.internal.publication.flow;

import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.datamodeling.PublicationResult;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.model.management.DataModelPublisher;
import com.lanritec.platform.indexer.engine.model.management.PublishType;
import com.lanritec.platform.indexer.engine.storage.StorageBridge;
import com.lanritec.platform.indexer.infrastructure.facade.DataModelFacade;
import com.lanritec.platform.indexer.internal.publication.flow.serializer.PublishedDataModelSerializer;
import com.lanritec.platform.indexer.publication.flow.FlowOutput;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The pipeline element which serializes the Published Data Model into a readable block of clipboard pages, then uses
 * the appropriate publication service to send them to publish to an external storage.
 */
public class PublishedDataModelOutput implements FlowOutput {

    private static final String VERSION = ModuleVersion.register("$Id: $");

    private static final LogHelper LOG = new LogHelper(PublishedDataModelOutput.class);

    private final PublishedDataModelSerializer serializer;

    private final Map<ExternalStorageService, DataModelPublisher> publishers;

    private final StorageBridge storageBridge;

    private final DataModelFacade dataModelFacade;

    @Inject
    public PublishedDataModelOutput(PublishedDataModelSerializer serializer, StorageBridge storageBridge, DataModelFacade dataModelFacade, Map<ExternalStorageService, DataModelPublisher> publishers) {
        this.serializer = Objects.requireNonNull(serializer);
        this.storageBridge = Objects.requireNonNull(storageBridge);
        // ImmutableMap.copyOf snapshots the injected map and throws NullPointerException for a
        // null map, key or value.
        this.publishers = ImmutableMap.copyOf(publishers);
        this.dataModelFacade = Objects.requireNonNull(dataModelFacade);
    }

    @Override
    public PublicationResult save(Collection<PublishedDataModel> publishedDataModels) throws DatabaseException {
        LOG.info("[Model publication] Starting data model serialization");
        // A DatabaseException from serialization propagates before anything is sent to external
        // storage.
        final Collection<ClipboardPage> pages = serializeAll(publishedDataModels);
        LOG.info("[Model publication] Attempting data model publication to external storage");
        final PublicationResult result = tryPublish(pages, PublishType.INCLUDE_DATA_MODEL);
        // Facade writes follow a successful external publication only; a DatabaseException during
        // the loop stops it and leaves the earlier pages written.
        if (result.isSuccessful()) {
            for (ClipboardPage page : pages) {
                logUpdatedPage(page, "[Model publication][%s:%s][Track: '%s'] Data model successfully published by '%s'");
                dataModelFacade.writeModelPage(page);
            }
        }
        return result;
    }

    @Override
    public PublicationResult delete(Collection<PublishedDataModel> publishedDataModels) throws DatabaseException {
        LOG.info("[Model publication] Starting data model serialization");
        final Collection<ClipboardPage> pages = serializeAll(publishedDataModels);
        LOG.info("[Model publication] Attempting data model publication to external storage");
        final PublicationResult result = tryPublish(pages, PublishType.EXCLUDE_DATA_MODEL);
        // Same gating as save: local model pages are removed only after the external storage
        // accepted the exclusion.
        if (result.isSuccessful()) {
            for (ClipboardPage page : pages) {
                logUpdatedPage(page, "[Model unpublication][%s:%s][Track: '%s'] Data model successfully unpublished by '%s'");
                dataModelFacade.deleteModelPage(page);
            }
        }
        return result;
    }

    private PublicationResult tryPublish(Collection<ClipboardPage> modelPages, PublishType publishType) {
        if (CollectionUtils.isNotEmpty(modelPages)) {
            // The whole batch is routed by the first page alone, so all pages are expected to
            // share one storage; a mixed batch still goes to the first page's storage.
            ClipboardPage representative = modelPages.iterator().next();
            ExternalStorageService storage = storageBridge.selectStorage("pyModelType", representative);
            DataModelPublisher publisher = publishers.get(storage);
            if (null != publisher) {
                // The publisher's issues are converted into the PublicationResult whose
                // isSuccessful decides the facade step.
                return PublicationResult.resultOf(publisher.tryPublishDataModel(storage, modelPages, publishType).getIssues());
            }
            // MISSING_PUBLISHER is returned when no publisher is registered for the selected
            // storage, and NO_CHANGES below when there are no pages.
            return PublicationResult.failure("MISSING_PUBLISHER");
        }
        return PublicationResult.failure("NO_CHANGES");
    }

    private void logUpdatedPage(ClipboardPage page, String message) {
        // The four values fill the placeholders in order: application name and version, tracking
        // id, then the update operator name.
        LOG.info(message,
                page.getString("pyAppName"),
                page.getString("pyAppVersion"),
                page.getString(".pzTrackId"),
                page.getString("pxUpdateOpName"));
    }

    private Collection<ClipboardPage> serializeAll(Collection<PublishedDataModel> publishedDataModels) throws DatabaseException {
        // Pages keep the order of the input models.
        final List<ClipboardPage> modelPages = new ArrayList<>(publishedDataModels.size());
        for (PublishedDataModel model : publishedDataModels) {
            modelPages.add(serializer.serialize(model));
        }
        return modelPages;
    }
}
