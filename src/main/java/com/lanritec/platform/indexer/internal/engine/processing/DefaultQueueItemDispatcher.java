/*
 * Routes each resolved processing request to the handler registered for its exact runtime class.
 * The handler runs inside the processing group chosen for the request's external storage. Handlers
 * are indexed once at construction, by the request type each one reports. For each request,
 * dispatch asks ProcessingGroupFinder for a group, looks up the handler, and lets the group call
 * that handler with a new bulk indexer. Any exception in these steps goes to the pluggable
 * exception handler instead of propagating.
 */
package com.lanritec.platform.indexer.internal.engine.processing;

import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.processing.IndexRequest;
import com.lanritec.platform.indexer.infrastructure.error.PluggableExceptionHandler;
import com.lanritec.platform.indexer.infrastructure.processing.ProcessingRequest;
import com.lanritec.platform.indexer.infrastructure.processing.QueueItemDispatcher;
import com.lanritec.platform.indexer.infrastructure.processing.RequestHandler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

public class DefaultQueueItemDispatcher implements QueueItemDispatcher {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper LOG = new LogHelper(DefaultQueueItemDispatcher.class);

    /**
     * Keyed by exact request class and immutable after construction; entries keep the order in
     * which the injected set yielded its handlers.
     */
    private final Map<Class<? extends IndexRequest>, RequestHandler> handlers;
    private final ProcessingGroupFinder groupFinder;

    private final PluggableExceptionHandler pluggableExceptionHandler;

    @Inject
    public DefaultQueueItemDispatcher(Set<RequestHandler> requestHandlers,
                                      ProcessingGroupFinder groupFinder,
                                      PluggableExceptionHandler pluggableExceptionHandler) {
        // If two handlers report the same request type, the later one in set iteration order
        // replaces the earlier one; ImmutableMap.copyOf then rejects a null request type with a
        // NullPointerException.
        Map<Class<? extends IndexRequest>, RequestHandler> handlerBuilder = new LinkedHashMap<>();
        for (RequestHandler handler : requestHandlers) {
            handlerBuilder.put(getRequestType(handler), handler);
        }
        this.handlers = ImmutableMap.copyOf(handlerBuilder);
        this.groupFinder = Objects.requireNonNull(groupFinder);

        this.pluggableExceptionHandler = pluggableExceptionHandler;
    }

    /**
     * Wrapper for {@link RequestHandler#getRequestType()} to avoid <capture-#1, ? extends IndexRequest>
     */
    @SuppressWarnings("unchecked")
    private <T> T getRequestType(RequestHandler handler) {
        return (T) handler.getRequestType();
    }

    @Override
    public void dispatch(ProcessingRequest request) {
        // Unresolved requests are only logged and dropped, so neither the group finder nor the
        // exception handler sees them.
        if (!request.isResolved()) {
            LOG.warn("Unresolved %s dispatched.", request.getClass().getSimpleName());
            return;
        }

        try {
            // Group lookup runs first, so a request that has neither a group nor a handler reports
            // the missing group, not the missing handler.
            ProcessingGroup group = selectProcessingGroup(request);
            RequestHandler handler = selectHandler(request);
            group.runHandler(handler, request);
        } catch (Exception e) {
            // The exception context carries the request's tracking id, the same id that
            // ProcessingGroup stores as TRACKING_ID metadata on the bulk indexer.
            pluggableExceptionHandler.handle(e, request.toExceptionContext().withTrackingId(request.getTrackingId()));
        }
    }

    /**
     * Find handler for the type of the specific request
     */
    private RequestHandler selectHandler(ProcessingRequest request) {
        // Lookup uses request.getClass(), so a subclass of a registered request type finds no
        // handler.
        RequestHandler handler = handlers.get(request.getClass());
        if (null == handler) {
            throw new UnsupportedOperationException("The handler for requests '"
                    + request.getClass().getSimpleName() + "' is not implemented.");
        }
        return handler;
    }

    /**
     * Find processing group for specific processing request
     */
    private ProcessingGroup selectProcessingGroup(ProcessingRequest request) {
        return groupFinder.findProcessingGroup(request);
    }
}
