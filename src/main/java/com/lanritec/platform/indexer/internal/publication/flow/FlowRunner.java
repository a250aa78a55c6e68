/*
 * Runs a flow definition over a batch of applications. Each application becomes an input model,
 * passes through the named source and then through each named transformer in order. The whole
 * batch of results then goes to the named output, which saves it for a publish flow and deletes it
 * otherwise. Sources, outputs and transformers are injected as sets and indexed by name at
 * construction, and every lookup goes through take, which fails for an unknown name.
 */
package com.lanritec.platform.indexer.internal.publication.flow;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.datamodeling.DataModelPublicationAPI;
import com.lanritec.belvarex.priv.datamodeling.PublicationResult;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.indexer.internal.infrastructure.toolset.Mappers;
import com.lanritec.platform.indexer.publication.flow.FlowDefinition;
import com.lanritec.platform.indexer.publication.flow.FlowExecutor;
import com.lanritec.platform.indexer.publication.flow.FlowOutput;
import com.lanritec.platform.indexer.publication.flow.FlowSource;
import com.lanritec.platform.indexer.publication.flow.FlowTransformer;
import com.lanritec.platform.indexer.publication.flow.FlowType;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;
import com.lanritec.platform.search.TrackingIdGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.inject.Inject;

/**
 * The default implementation of the Flow Executor.
 * <p>
 * It runs every application through the source and the transformations of the flow definition and hands the
 * resulting models to the flow output.
 */
public class FlowRunner implements FlowExecutor {

    private static final String VERSION = ModuleVersion.register("$Id: $");

    private static final LogHelper oLog = new LogHelper(FlowRunner.class);

    private final Map<String, FlowSource> sources;

    private final Map<String, FlowOutput> outputs;

    private final Map<String, FlowTransformer> transformers;

    private final TrackingIdGenerator trackingIdGenerator;

    @Inject
    public FlowRunner(Set<FlowSource> sources, Set<FlowOutput> outputs, Set<FlowTransformer> transformers) {
        this.trackingIdGenerator = new TrackingIdGenerator();
        // Each set is keyed by getName; the lambda builds the IllegalArgumentException reported
        // for a name that appears twice.
        this.sources = Mappers.map(sources, FlowSource::getName, name -> new IllegalArgumentException("Duplicate flow source '" + name + "'"));
        this.outputs = Mappers.map(outputs, FlowOutput::getName, name -> new IllegalArgumentException("Duplicate flow output '" + name + "'"));
        this.transformers = Mappers.map(transformers, FlowTransformer::getName, name -> new IllegalArgumentException("Duplicate flow transformer '" + name + "'"));
    }

    @Override
    public PublicationResult executeModelFlow(FlowDefinition definition, Collection<DataModelPublicationAPI.ApplicationData> applications, FlowType flowType) throws DatabaseException {
        // All applications are transformed before the output is looked up, so an unknown output
        // name is reported only after every source and transformer has run, and then nothing is
        // saved or deleted.
        final Collection<PublishedDataModel> models = transformAll(definition, applications);
        if (FlowType.PUBLISH_DATA_MODEL == flowType) {
            return take(outputs, definition.getOutput()).save(models);
        } else {
            return take(outputs, definition.getOutput()).delete(models);
        }
    }

    private Collection<PublishedDataModel> transformAll(FlowDefinition definition, Collection<DataModelPublicationAPI.ApplicationData> applications) {
        // One master id per batch with a 1-based counter suffix: for master id T and three
        // applications the models get T-1, T-2 and T-3, following the collection's iteration
        // order.
        String masterTrackingId = trackingIdGenerator.nextTrackingId();
        int applicationId = 0;
        final List<PublishedDataModel> models = new ArrayList<>(applications.size());
        for (DataModelPublicationAPI.ApplicationData application : applications) {
            applicationId++;
            models.add(transformApplication(definition, application, masterTrackingId + "-" + applicationId));
        }
        return models;
    }

    private PublishedDataModel transformApplication(FlowDefinition definition, DataModelPublicationAPI.ApplicationData application, String trackingId) {
        PublishedDataModel inputModel = new PublishedDataModel(application.getName(), application.getVersion(), trackingId)
                .setModelType(definition.getStorage().getPrefix());

        // The model returned by the source, not inputModel, is what the transformers work on and
        // what is returned.
        PublishedDataModel publishedDataModel = take(sources, definition.getSource()).fetchDataModel(inputModel);

        for (String transformation : definition.getTransformations()) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("[Model publication][%s][Track: '%s'] Running model transformation '%s'", publishedDataModel.getAppName(),
                        publishedDataModel.getTrackingId().orElse(""), transformation);
            }
            // Transformers run in definition order and are called only for their effect on the
            // model; a missing name throws NoSuchElementException and aborts the whole batch
            // before any output call.
            take(transformers, transformation).transform(publishedDataModel);
        }
        return publishedDataModel;
    }

    private <T> T take(Map<String, T> input, String name) {
        T item = input.get(name);
        // An absent key yields null from the map and is turned into a NoSuchElementException that
        // names the missing element.
        if (null == item) {
            throw new NoSuchElementException("Flow failure: cannot find the element named '" + name + "'");
        }
        return item;
    }
}
