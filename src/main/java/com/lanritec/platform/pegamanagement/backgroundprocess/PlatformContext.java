/*
 * Sets up a platform thread and executable context on the calling thread for background work, and
 * tears down only what it set up itself. prepare builds the instance and runs initializeContext.
 * When no IPRThread is registered in ThreadContainer, it borrows a batch requestor for the default
 * shared tenant, then creates and registers a thread. When the thread in use has no context, it
 * attaches an executable from the session provider. close releases the created pieces in reverse
 * order, so each prepare should be paired with close, for example in try-with-resources.
 */
package com.lanritec.platform.pegamanagement.backgroundprocess;

import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

final class PlatformContext implements AutoCloseable {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final PRSessionProviderForModules sessionProvider;

    /**
     * These three fields are set only when this instance created or borrowed the resource; null
     * means it belonged to the caller's thread, and close must leave it alone.
     */
    private IPRRequestor borrowedRequestor;
    private IPRThread createdThread;
    private IExecutable initializedApi;

    private PlatformContext(PRSessionProviderForModules sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    public static PlatformContext prepare(PRSessionProviderForModules sessionProvider) {
        PlatformContext context = new PlatformContext(sessionProvider);
        context.initializeContext();
        return context;
    }

    private void initializeContext() {
        if (!isThreadInitialized()) {
            initializeRequestor();
            initializeThread();
        }
        // The context check runs even when an existing thread was found, so a reused thread that
        // lacks a context still gets one.
        if (!isApiInitialized()) {
            initializeApi();
        }
    }

    private boolean isThreadInitialized() {
        return ThreadContainer.get() instanceof IPRThread;
    }

    private void initializeRequestor() {
        RequestDescriptor requestDescriptor = new RequestDescriptor(
                PRRequestor.RequestorType.BATCH,
                TenantIdentifier.oDefaultShared
        );
        borrowedRequestor = (IPRRequestor) sessionProvider.borrowRequestor(requestDescriptor);
        // The requestor is marked authenticated before any thread is created on it.
        borrowedRequestor.setDeleteTimeout(0);
        borrowedRequestor.getAuthentication().setUserAuthenticated(true);
    }

    private void initializeThread() {
        createdThread = (IPRThread) borrowedRequestor.getOrCreateThread("STANDARD", false, true);
        borrowedRequestor.setProcessingThread(createdThread);
        ThreadContainer.put(createdThread);
    }

    private boolean isApiInitialized() {
        IPRThread thread = getThread();
        return thread != null && thread.retrieveContext() != null;
    }

    private void initializeApi() {
        IPRThread thread = getThread();
        initializedApi = sessionProvider.getExecutableInstance(thread);
        thread.updateContext(initializedApi);
    }

    /**
     * Prefers the thread this instance created; otherwise it uses the registered one, whose type
     * isThreadInitialized already confirmed whenever no thread was created.
     */
    private IPRThread getThread() {
        if (createdThread != null) {
            return createdThread;
        }
        return (IPRThread) ThreadContainer.get();
    }

    @Override
    public void close() {
        // Undoes setup in reverse order: first the executable, then the thread, then the requestor
        // the thread belongs to.
        if (initializedApi != null) {
            initializedApi.pop();
        }
        if (createdThread != null) {
            sessionProvider.returnThread(createdThread);
        }
        if (borrowedRequestor != null) {
            sessionProvider.returnRequestor(borrowedRequestor);
        }
    }
}
