/*
 * Acts on queued model change requests by publishing the changed application's data model. Each
 * request is first checked against the indexer settings, then debounced against the last
 * publication this handler started, and only then published through the publish flow logic. The
 * debounce state lives in two volatile fields shared by all calls to handle. Outcomes are only
 * logged; nothing is returned to the caller.
 */
package com.lanritec.platform.indexer.internal.publication.processing;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.datamodeling.DataModelPublicationAPI;
import com.lanritec.belvarex.priv.datamodeling.PublicationResult;
import com.lanritec.platform.indexer.engine.configuration.IndexerSettings;
import com.lanritec.platform.indexer.infrastructure.processing.RequestHandler;
import com.lanritec.platform.indexer.internal.publication.PublicationConstants;
import com.lanritec.platform.indexer.internal.publication.controller.PublishFlowLogic;
import com.lanritec.platform.indexer.publication.flow.FlowDefinition;
import com.lanritec.platform.indexer.publication.flow.FlowType;
import com.lanritec.platform.search.dispatcher.Indexing;
import com.lanritec.platform.search.indexer.BulkIndexer;

import java.time.Clock;
import java.util.Objects;

import javax.inject.Inject;

/**
 * Handler for model change requests.
 */
public class ModelChangeRequestHandler implements RequestHandler<ModelChangeRequest> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(ModelChangeRequestHandler.class);

    private final PublishFlowLogic publishFlowLogic;
    private final IndexerSettings settings;
    private final Clock clock;

    /**
     * Debounce state: when the last publication started here and which application it was for.
     */
    private volatile long lastPublicationStartupTimeMillis;
    private volatile String lastPublicationRequestInfo = "";

    @Inject
    public ModelChangeRequestHandler(PublishFlowLogic publishFlowLogic, IndexerSettings settings, @Indexing Clock clock) {
        this.publishFlowLogic = Objects.requireNonNull(publishFlowLogic);
        this.settings = Objects.requireNonNull(settings);
        this.clock = Objects.requireNonNull(clock);
    }

    @Override
    public Class<ModelChangeRequest> getRequestType() {
        return ModelChangeRequest.class;
    }

    @Override
    public void handle(ModelChangeRequest request, BulkIndexer bulkIndexer) {

        request.logArrival(oLog);

        // The settings check runs before debounce, so a discarded change never updates the
        // debounce state.
        if (!isModelChangeAllowed(request)) {
            oLog.warn("[Indexer][Track '%s'] Model change '%s' discarded: automatic data model updates disabled in DSS, or ruleset '%s' is on the ignored ruleset list.",
                    request.getTrackingId(), request.getChangeId(), request.getRuleset());
            return;
        }

        if (debounce(request)) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("[Indexer][Track '%s'] Model change '%s' ignored - already included by the previous publication.",
                        request.getTrackingId(), request.getChangeId());
            }
            return;
        }

        publishApplication(request.getApplication(), request);
    }

    /**
     * Lets tests preset the debounce state without running a publication.
     */
    @VisibleForTesting
    void setLastPublicationStartupTimeMillis(long newTimestamp) {
        this.lastPublicationStartupTimeMillis = newTimestamp;
    }

    @VisibleForTesting
    void setLastPublicationRequestInfo(String newInfo) {
        this.lastPublicationRequestInfo = newInfo;
    }

    private void publishApplication(DataModelPublicationAPI.ApplicationData applicationData, ModelChangeRequest request) {
        // The flow key combines the request's storage with a flow name chosen from the application
        // name.
        String flowKey = FlowDefinition.key(request.getExternalStorageType(), resolveFlowName(request));

        if (oLog.isDebugEnabled()) {
            oLog.debug("[Indexer][Track '%s'] Application '%s' will be published using flow '%s'",
                    request.getTrackingId(), applicationData.toString(), flowKey);
        }

        // A list holding only this application is published with the PUBLISH_DATA_MODEL flow type.
        PublicationResult result = publishFlowLogic.publishUnpublishModel(flowKey, ImmutableList.of(applicationData),
                FlowType.PUBLISH_DATA_MODEL);

        if (result.isSuccessful()) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("[Indexer][Track '%s'] The data model has been successfully published for '%s'",
                        request.getTrackingId(), applicationData.toString());
            }
        } else {
            // The guard avoids joining the issue list when warnings would not be written anyway.
            if (oLog.isWarnEnabled()) {
                logFailedPublication(request, result);
            }
        }
    }

    private void logFailedPublication(ModelChangeRequest request, PublicationResult result) {
        oLog.warn("[Indexer][Track '%s'] The data model publish change triggered by '%s' failed due to the following issues: %s",
                request.getTrackingId(), request.getChangeId(), Joiner.on(", ").join(result.getIssues()));
    }

    private String resolveFlowName(ModelChangeRequest request) {
        // Only an application whose name equals the APPLICATIONS constant's name uses the
        // "Application" flow; every other name uses "Platform".
        if (PublicationConstants.APPLICATIONS.getName().equals(request.getApplication().getName())) {
            return "Application";
        } else {
            return "Platform";
        }
    }

    /**
     * Checks whether the change is allowed by the current settings.
     */
    private boolean isModelChangeAllowed(ModelChangeRequest request) {
        // Automatic updates must be enabled; then a request without a ruleset always passes, and
        // one with a ruleset passes only if that ruleset is not on the ignored list.
        return settings.isModelAutomaticUpdateEnabled()
                && ((null == request.getRuleset()) || (!settings.getModelIgnoredRulesets().contains(request.getRuleset())));
    }

    /**
     * Checks whether the change can be actually ignored due to a recent publication request.
     *
     * <p>It can ignore requests only when: <b>publication timestamp</b> is <i>after</i> the change
     * information timestamp which came in the request, <b>and</b> the publication was scheduled
     * for the <b>same application</b>.</p>
     *
     * @return result (request can be ignored).
     */
    private boolean debounce(ModelChangeRequest request) {
        // Only the application name is compared, not its version or ruleset; for example, after a
        // publication for "A" started at 1000, a change for "A" stamped 900 is skipped, while one
        // stamped 1000 or later, or any change for another application, goes through.
        String requestInfo = request.getApplication().getName();
        boolean debounce = request.getTimestamp() < lastPublicationStartupTimeMillis &&
                requestInfo.equals(lastPublicationRequestInfo);
        if (!debounce) {
            // The new start time is taken from the injected clock and recorded before the
            // publication runs, whether or not that publication later succeeds.
            lastPublicationStartupTimeMillis = clock.millis();
            lastPublicationRequestInfo = requestInfo;
        }
        return debounce;
    }
}
