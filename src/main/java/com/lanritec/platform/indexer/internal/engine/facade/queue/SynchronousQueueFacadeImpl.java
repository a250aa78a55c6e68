/*
 * Resolves the queue configuration of a request's storage and has the platform facade convert the
 * request into a page of that configuration's queue item class. It then passes the page to the
 * dispatcher that matches the qualifier, so the request is handled before enqueue returns.
 * Configuration and dispatcher are looked up on every call, and nothing is kept between requests
 * beyond the map built at construction.
 */
package com.lanritec.platform.indexer.internal.engine.facade.queue;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.facade.PlatformFacade;
import com.lanritec.platform.indexer.engine.facade.queue.QueueFacade;
import com.lanritec.platform.indexer.engine.storage.QueueConfiguration;
import com.lanritec.platform.indexer.infrastructure.processing.ProcessingRequest;
import com.lanritec.platform.indexer.internal.infrastructure.toolset.Mappers;
import com.lanritec.platform.modules.ModulesBridge;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;
import com.lanritec.platform.search.dispatcher.Indexing;
import com.lanritec.belvarex.search.external.dispatcher.QueueDispatcher;

import java.lang.annotation.Annotation;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Queue facade of JUnit mode: instead of handing the request to a queue processor, it turns the
 * request into the queue item page it would be queued as and dispatches that page at once, on the
 * calling thread, through the queue dispatcher of the same queue kind (qualifier).
 */
public class SynchronousQueueFacadeImpl implements QueueFacade {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Class<? extends Annotation> qualifier;
    private final PlatformFacade platformFacade;
    private final Map<ExternalStorageService, QueueConfiguration> queues;

    public SynchronousQueueFacadeImpl(Class<? extends Annotation> qualifier, PlatformFacade platformFacade,
            Set<QueueConfiguration> queues) {
        // The qualifier and facade are checked for null at construction, whereas an unknown
        // qualifier fails only when a request is dispatched.
        this.qualifier = Objects.requireNonNull(qualifier);
        this.platformFacade = Objects.requireNonNull(platformFacade);
        this.queues = Mappers.map(queues, QueueConfiguration::getStorage);
    }

    @Override
    public void enqueue(ProcessingRequest request) {
        // Checked first, so a request with no configuration for its storage fails before any page
        // is built or dispatched.
        final QueueConfiguration configuration = queues.get(request.getExternalStorageType());
        if (null == configuration) {
            throw new IllegalStateException("Unable to process request '" + request.toString()
                    + "': no queue configuration for storage '" + request.getExternalStorageType()
                    + "'. Check dependency injection bindings.");
        }
        final ClipboardPage queueItem = platformFacade.toClipboardPage(request, configuration.getQueueItemClassName());
        findDispatcher().dispatchIndexingQueueItem(queueItem);
    }

    private QueueDispatcher<ClipboardPage> findDispatcher() {
        final ModulesBridge modules = PRModulesProvider.get();
        // Qualifiers are matched by Class identity, which suffices because each annotation type is
        // one Class object in its loader; the order of the checks does not matter, since at most
        // one can match.
        if (Indexing.Batch.class == qualifier) {
            return modules.getBatchIndexingQueueDispatcher();
        }
        if (Indexing.Incremental.class == qualifier) {
            return modules.getIncrementalIndexingQueueDispatcher();
        }
        if (Indexing.Control.class == qualifier) {
            return modules.getControlIndexingQueueDispatcher();
        }
        if (Indexing.ClassReindex.class == qualifier) {
            return modules.getClassReindexQueueDispatcher();
        }
        // Any other qualifier has no dispatcher and fails the enqueue call.
        throw new IllegalStateException("No queue dispatcher for the queue kind '" + qualifier.getSimpleName() + "'");
    }
}
