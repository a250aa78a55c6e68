/*
 * Dynamic-proxy handler that runs each call on a persistence interface inside a platform thread
 * context. If ThreadContainer already holds a thread, the call runs in it, after an executable
 * context is set when the thread's public API is missing. Otherwise a batch requestor for the
 * default shared tenant is borrowed and its STANDARD thread is obtained, given a context and
 * placed in ThreadContainer for the call; all of this is handed back and cleared afterwards. get()
 * builds the proxy, and subclasses fix the interface type and the wrapped implementation.
 */
package com.lanritec.platform.serviceregistry.internal.database.persistence;

import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Supplier;

/**
 * Base {@link InvocationHandler} performing {@link ThreadContainer} check and associating {@link PRRequestor} with the thread during persistence method execution.
 *
 * @param <T> type of interface which is extended here
 */
abstract class PrPersistenceProxy<T> implements InvocationHandler, Supplier<T> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final T persistence;
    private final Class<T> persistenceClass;
    private final PRSessionProviderForModules sessionProvider;

    PrPersistenceProxy(T persistence, Class<T> persistenceClass, PRSessionProviderForModules sessionProvider) {
        this.persistence = persistence;
        this.persistenceClass = persistenceClass;
        this.sessionProvider = sessionProvider;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // With an existing context nothing is borrowed, so nothing is returned or cleared after
        // the call.
        if (ThreadContainer.get() != null) {
            IPRThread thread = (IPRThread) ThreadContainer.get();
            if (thread.getPublicAPI() == null) {
                IExecutable tools = sessionProvider.getExecutableInstance(thread);
                thread.updateContext(tools);
            }
            // Reflection wraps exceptions from the target in InvocationTargetException, so the
            // original exception is unwrapped and rethrown to callers.
            try {
                return method.invoke(persistence, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        IPRRequestor requestor = (IPRRequestor) sessionProvider.borrowRequestor(new RequestDescriptor(PRRequestor.RequestorType.BATCH, TenantIdentifier.oDefaultShared));
        IPRThread thread = (IPRThread) requestor.getOrCreateThread("STANDARD", false, true);
        IExecutable tools = sessionProvider.getExecutableInstance(thread);
        thread.updateContext(tools);
        ThreadContainer.put(thread);
        try {
            return method.invoke(persistence, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            // Runs on success and failure alike: the thread is returned before its requestor, and
            // ThreadContainer is then cleared so this worker thread keeps no platform thread for
            // later calls.
            sessionProvider.returnThread(thread);
            sessionProvider.returnRequestor(requestor);
            ThreadContainer.clear();
        }
    }

    @Override
    public T get() {
        // The proxy implements only persistenceClass and uses the wrapped object's class loader,
        // and every method call on it goes through invoke.
        return (T) Proxy.newProxyInstance(persistence.getClass().getClassLoader(), new Class[]{persistenceClass}, this);
    }
}
