/*
 * Takes queue items read as clipboard pages and accepts those with a pxDispatchStrategyID whose
 * selected storage is available. Accepted items are converted through the platform facade and
 * handed to the QueueItemDispatcher. The work happens inside a clipboard that is prepared before
 * and reset after.
 */
package com.lanritec.platform.indexer.internal.engine.dispatcher;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.facade.PlatformFacade;
import com.lanritec.platform.indexer.engine.storage.StorageBridge;
import com.lanritec.platform.indexer.infrastructure.processing.QueueItemDispatcher;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;
import com.lanritec.platform.search.dispatcher.IndexingStrategy;

import java.util.Objects;

import javax.inject.Inject;

public class QueueDispatchStrategy implements IndexingStrategy<ClipboardPage> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final PlatformFacade platformFacade;
    private final QueueItemDispatcher requestDispatcher;
    private final StorageBridge storageBridge;

    @Inject
    public QueueDispatchStrategy(PlatformFacade platformFacade, QueueItemDispatcher requestDispatcher,
                                 StorageBridge storageBridge) {
        this.platformFacade = Objects.requireNonNull(platformFacade);
        this.requestDispatcher = Objects.requireNonNull(requestDispatcher);
        this.storageBridge = Objects.requireNonNull(storageBridge);
    }

    /**
     * Accepts the queue item only if it carries a dispatch strategy key and the storage selected
     * by that key is available.
     *
     * @param requestLite clipboard page read queue item
     * @return true if the item should be processed by this strategy
     */
    @Override
    public boolean accepts(ClipboardPage requestLite) {
        if (requestLite.containsKey("pxDispatchStrategyID")) {
            // StorageBridge chooses the storage from the page using the key name. A null result
            // throws NullPointerException with the given message instead of rejecting the item.
            ExternalStorageService storage = storageBridge.selectStorage("pxDispatchStrategyID", requestLite);
            Objects.requireNonNull(storage, "storageBridge.selectStorage() returned null unexpectedly");
            if ( null != storage ) {
                return storageBridge.isAvailable(storage);
            }
        }
        return false;
    }

    @Override
    public void processQueueItem(ClipboardPage requestLite) {
        // The clipboard is prepared before conversion. The finally block resets it even when
        // conversion or dispatch throws, and the exception still propagates to the caller.
        platformFacade.prepareClipboard();
        try {
            requestDispatcher.dispatch(platformFacade.fromClipboardPage(requestLite));
        } finally {
            platformFacade.resetClipboard();
        }
    }
}
