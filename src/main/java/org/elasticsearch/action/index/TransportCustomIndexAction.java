/*
 * Serves a single index request by wrapping it in a one-item CustomBulkRequest and running that
 * through TransportCustomBulkAction, so the same strip-and-retry rules apply. The answer for the
 * one item is unpacked: a failure goes to the listener as its cause, and a success as the
 * CustomIndexResponse built by CustomBulkItemResponse.getResponse. The bulk's type-to-property map
 * stays empty, so only a property named in the failure message can be removed.
 */
package org.elasticsearch.action.index;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.bulk.CustomBulkItemResponse;
import org.elasticsearch.action.bulk.CustomBulkRequest;
import org.elasticsearch.action.bulk.TransportCustomBulkAction;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.HandledTransportAction;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Indexes one document as a custom bulk request of one item.
 */
public class TransportCustomIndexAction extends HandledTransportAction<CustomIndexRequest, CustomIndexResponse> {

    private final TransportCustomBulkAction bulkAction;

    @Inject
    public TransportCustomIndexAction(Settings settings, ThreadPool threadPool, TransportService transportService,
            ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver,
            TransportCustomBulkAction bulkAction) {
        super(settings, CustomIndexAction.NAME, threadPool, transportService, actionFilters, indexNameExpressionResolver,
                CustomIndexRequest::new);
        this.bulkAction = bulkAction;
    }

    @Override
    protected void doExecute(CustomIndexRequest request, ActionListener<CustomIndexResponse> listener) {
        CustomBulkRequest bulk = new CustomBulkRequest();
        bulk.add(request);
        bulkAction.execute(bulk, ActionListener.wrap(response -> {
            // Exactly one item was added, so the answer holds exactly one item, at index 0.
            CustomBulkItemResponse item = response.getItems()[0];
            if (item.isFailed()) {
                // The item's failure is passed on as its underlying exception rather than as a
                // bulk response.
                listener.onFailure(item.getFailure().getCause());
            } else {
                // For an index item, getResponse builds a CustomIndexResponse, which is what makes
                // this cast hold.
                listener.onResponse((CustomIndexResponse) item.getResponse());
            }
        }, listener::onFailure));
    }
}
