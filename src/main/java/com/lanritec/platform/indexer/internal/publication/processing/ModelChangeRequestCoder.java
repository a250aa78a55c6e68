/*
 * Converts model change requests to and from clipboard pages so they can be queued, with decode
 * reading the same property names that encode writes. Storage is chosen and recorded through the
 * storage bridge under the "pyModelType" key. A page with neither an application name nor a
 * ruleset decodes to the shared UNRESOLVED constant instead of a new request.
 */
package com.lanritec.platform.indexer.internal.publication.processing;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.datamodeling.DataModelPublicationAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.indexer.engine.storage.StorageBridge;
import com.lanritec.platform.indexer.infrastructure.processing.RequestCoder;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * Encoder/decoder for the model change requests.
 */
public class ModelChangeRequestCoder implements RequestCoder<ModelChangeRequest> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final StorageBridge storageBridge;

    @Inject
    public ModelChangeRequestCoder(StorageBridge storageBridge) {
        this.storageBridge = storageBridge;
    }

    @Override
    public Class<ModelChangeRequest> getRequestType() {
        return ModelChangeRequest.class;
    }

    @Override
    public String getStringKey() {
        return "model-change-request";
    }

    @Override
    public ModelChangeRequest decode(ClipboardPage inputPage) {
        // Blank or missing values become null here, so an empty string and an absent property are
        // treated the same by the checks below.
        String applicationName = StringUtils.defaultIfBlank(inputPage.getString(".pyChangedApplicationName"), null);
        String applicationVersion = StringUtils.defaultIfBlank(inputPage.getString(".pyChangedApplicationVersion"), null);
        String ruleset = StringUtils.defaultIfBlank(inputPage.getString(".pyChangedRuleset"), null);
        String changeKey = inputPage.getString(".pyChangedRelatedElementKey");
        String timestamp = inputPage.getString(".pyChangeTimestamp");
        String trackingId = inputPage.getString(".pzTrackId");

        DataModelPublicationAPI.ApplicationData data = null;

        // The application name decides the case: with a name the request carries application data,
        // and the version may still be null; with neither a name nor a ruleset the page is an
        // unresolved filler.
        if (null != applicationName) {
            data = new DataModelPublicationAPI.ApplicationData(applicationName, applicationVersion);
        } else if (null == ruleset) {
            return ModelChangeRequest.UNRESOLVED;
        }

        // The timestamp is parsed as a decimal long, so a missing or non-numeric value throws
        // NumberFormatException; the change key and tracking ID are passed as read, and the
        // constructor rejects nulls.
        return new ModelChangeRequest(storageBridge.selectStorage("pyModelType", inputPage),
                data, ruleset, changeKey, Long.valueOf(timestamp), trackingId);
    }

    @Override
    public ClipboardPage encode(ModelChangeRequest request, String queueItemClassName, PRThread thread) {
        ClipboardPage page = thread.createPage(queueItemClassName, "modelChange");
        storageBridge.encodeStorageInformation("pyModelType", page, request.getExternalStorageType());
        // The ruleset is written only when present, and decode turns its absence back into null.
        if (null != request.getRuleset()) {
            page.putString(".pyChangedRuleset", request.getRuleset());
        }
        page.putString(".pyChangedApplicationName", request.getApplication().getName());
        page.putString(".pyChangedApplicationVersion", request.getApplication().getVersion());
        page.putString(".pyChangedRelatedElementKey", request.getChangeId());
        page.putString(".pyChangeTimestamp", Long.toString(request.getTimestamp()));
        page.putString(".pzTrackId", request.getTrackingId());
        return page;
    }
}
