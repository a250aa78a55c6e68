/*
 * Converts processing requests to and from clipboard pages, and switches per-thread clipboard
 * processing off and back on. Encoding picks a coder by the request's class and writes that
 * coder's string key into ".pxRequestType". Decoding reads that key back to find the same coder,
 * after every raw handler has seen the page. A decoded request that is not resolved is passed to
 * the unresolved handlers registered for its class. prepareClipboard and resetClipboard form a
 * pair around work on the thread given by the supplier: the first resets the dictionary, clears
 * the declarative context and disables declarative processing, and the second restores that
 * processing.
 */
package com.lanritec.platform.indexer.internal.engine.facade;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.platform.indexer.engine.facade.PlatformFacade;
import com.lanritec.platform.indexer.engine.facade.queue.UnresolvedRequestHandler;
import com.lanritec.platform.indexer.engine.storage.StorageBridge;
import com.lanritec.platform.indexer.infrastructure.processing.ProcessingRequest;
import com.lanritec.platform.indexer.infrastructure.processing.RawRequestHandler;
import com.lanritec.platform.indexer.infrastructure.processing.RequestCoder;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacade;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacadeImpl;
import com.lanritec.platform.indexer.internal.infrastructure.toolset.Mappers;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * A facade providing access to Pega platform API:
 * <ul>
 *     <li>Clipboard handling - creation, encoding and decoding of request context. </li>
 *     <li>Reset of Thread facing APIs (clipboard declarative processing/ Dictionary/ ..)</li>
 * </ul>
 */
public class PlatformFacadeImpl implements PlatformFacade {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Coders keyed by the string written to ".pxRequestType"; fromClipboardPage uses this map to
     * find the coder that encoded a page.
     */
    private final Map<String, RequestCoder> codersByKey;

    /**
     * Coders keyed by request class; toClipboardPage uses this map to choose the coder for a
     * request.
     */
    private final Map<Class<?>, RequestCoder> codersByRequest;

    /**
     * Immutable, and may hold several handlers for one request class, kept in the order the
     * handler set was iterated.
     */
    private final Multimap<Class<?>, UnresolvedRequestHandler> unresolvedHandlersByRequest;

    /**
     * Called on every use rather than cached, so each call works on the thread facade that is
     * current at that moment.
     */
    private final Supplier<PRThreadFacade> threadSupplier;

    private final Set<RawRequestHandler> rawHandlers;
    private final StorageBridge storageBridge;

    @Inject
    public PlatformFacadeImpl(final Set<RequestCoder> coders, final Set<RawRequestHandler> rawHandlers,
                              final Set<UnresolvedRequestHandler> unresolvedHandlers, StorageBridge storageBridge) {
        // The default supplier wraps ThreadContainer.get() anew on each call, which binds it to
        // the calling thread's context.
        this(coders, rawHandlers, unresolvedHandlers, storageBridge, () -> new PRThreadFacadeImpl(ThreadContainer.get()));
    }

    /**
     * Constructor
     * @param coders all coders
     * @param rawHandlers all raw request handlers
     * @param unresolvedHandlers all unresolved request handlers
     * @param storageBridge bridge encoding the external storage information
     * @param threadSupplier supplier of facade for PRThread to avoid accessing {@link ThreadContainer} directly
     */
    public PlatformFacadeImpl(final Set<RequestCoder> coders, final Set<RawRequestHandler> rawHandlers,
                              final Set<UnresolvedRequestHandler> unresolvedHandlers, StorageBridge storageBridge,
                              final Supplier<PRThreadFacade> threadSupplier)
    {
        this.threadSupplier = Objects.requireNonNull(threadSupplier);
        codersByKey = Mappers.map(coders, RequestCoder::getStringKey);
        codersByRequest = Mappers.map(coders, RequestCoder::getRequestType);
        // Groups the handlers by request type, then freezes the result. A class with no handlers
        // gives an empty list on lookup, never null.
        unresolvedHandlersByRequest = ImmutableListMultimap.copyOf(prepareUnresolvedHandlers(unresolvedHandlers));
        this.rawHandlers = ImmutableSet.copyOf(rawHandlers);
        this.storageBridge = Objects.requireNonNull(storageBridge);
    }

    @Override
    public ClipboardPage toClipboardPage(final ProcessingRequest request, final String queueItemClassName) {
        // The lookup matches the exact runtime class, so a subclass of a registered request type
        // finds no coder and takes the exception branch.
        final RequestCoder coder = codersByRequest.get(request.getClass());
        if (null == coder) {
            throw new IllegalArgumentException("No coder for request of type '" + request.getClass().getSimpleName() + "'");
        }

        final ClipboardPage page = coder.encode(request, queueItemClassName, threadSupplier.get().getThread());
        // Stores the coder's key in the page; without it, fromClipboardPage could not pick this
        // coder again.
        page.putString(".pxRequestType", coder.getStringKey());

        // Adds the request's external storage type to the page under "pxDispatchStrategyID", using
        // the bridge's own encoding.
        storageBridge.encodeStorageInformation("pxDispatchStrategyID", page, request.getExternalStorageType());

        return page;
    }

    @Override
    public ProcessingRequest fromClipboardPage(final ClipboardPage requestPage) {
        // Raw handlers run before the request key is read, so each one sees the page as received,
        // before any decoding.
        for (final RawRequestHandler rawHandler : rawHandlers) {
            rawHandler.handle(requestPage);
        }

        final String requestKey = requestPage.getString(".pxRequestType");

        final RequestCoder coder = codersByKey.get(requestKey);

        // A page with no registered key, or an unknown key, cannot be decoded and is rejected.
        if (null == coder) {
            throw new IllegalArgumentException("No coder for request of type '" + requestKey + "'");
        }

        final ProcessingRequest indexRequest = coder.decode(requestPage);

        // Only unresolved requests reach the handlers; a resolved request is returned as decoded.
        if (!indexRequest.isResolved()) {
            handleUnresolvedRequest(indexRequest, requestPage);
        }

        return indexRequest;
    }

    @Override
    public void prepareClipboard() {
        // The dictionary and declarative context both come from this single facade, so they all
        // belong to the same thread.
        PRThreadFacade threadFacade = threadSupplier.get();

        Dictionary theDictionary = threadFacade.getDictionary();
        if (null != theDictionary) {
            theDictionary.reset();
        }

        DeclarativeContext theDeclareContext = threadFacade.getDeclarativeContext();
        if (null != theDeclareContext) {
            theDeclareContext.clear();
        }

        if (null != threadFacade) {
            // disable declarative flow execution on clipboard modifications
            threadFacade.disableClipboardDeclarativeProcessing();
        }
    }

    @Override
    public void resetClipboard() {
        // Undoes the disabling done in prepareClipboard on the facade that the supplier returns
        // for the current thread.
        PRThreadFacade threadFacade = threadSupplier.get();

        // enable declarative processing on clipboard modifications
        threadFacade.restoreClipboardDeclarativeProcessing();
    }

    /**
     * Looks up handlers by the request's exact class and runs them in registration order; if none
     * are registered, the empty list means nothing runs.
     */
    private void handleUnresolvedRequest(final ProcessingRequest indexRequest, final ClipboardPage requestPage) {
        unresolvedHandlersByRequest
            .get(indexRequest.getClass())
            .forEach(handler -> handler.handle(requestPage));
    }

    /**
     * A LinkedHashMultimap keeps insertion order per type and stores a given handler only once
     * under its type.
     */
    private Multimap<Class<?>, UnresolvedRequestHandler> prepareUnresolvedHandlers(final Set<UnresolvedRequestHandler>
                                                                                           unresolvedHandlers)
    {
        final Multimap multimap = LinkedHashMultimap.create();

        for (final UnresolvedRequestHandler unresolvedHandler : unresolvedHandlers) {
            multimap.put(unresolvedHandler.getRequestType(), unresolvedHandler);
        }

        return multimap;
    }
}
