/*
 * Process-wide registry of error handlers keyed by "class.rule|handlerClass". getErrorHandlerKey
 * derives the key from a run config page. get looks the handler up, or makes it by reflection from
 * the class after the last separator. unregister drops it, so the next get makes a new handler.
 */
package com.lanritec.dsm.dnode.impl.dataflow.resilience;

import com.lanritec.dsm.dnode.api.dataflow.resilience.ErrorHandler;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.policy.run.PersistToDbErrorHandler;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one error handler per single case data flow, so that the errors its executions hand over are held by the
 * same handler until the single case metrics are flushed. A key names the data flow and the class of its error
 * handler (the run config's pyResilience.pyErrorHandler, errors kept in the database when none is set); the handler
 * is made on first use, with the thread's tools when it takes them.
 */
public final class SingleCaseErrorHandlerManager {

    private static final Logger log = LoggerFactory.getLogger(SingleCaseErrorHandlerManager.class);
    private static final String SEPARATOR = "|";

    /**
     * Static and concurrent, so every thread of the process shares one handler per key until it is
     * unregistered.
     */
    private static final ConcurrentMap<String, ErrorHandler> HANDLERS = new ConcurrentHashMap<>();

    private SingleCaseErrorHandlerManager() {
    }

    public static String getErrorHandlerKey(ClipboardPage runConfigPage) {
        String handlerClass = null;
        ClipboardProperty resilience = runConfigPage.getIfPresent(DataFlowRunConfig.RESILIENCE);
        if (resilience != null && !resilience.isEmpty()) {
            // The handler class is read only when a non-empty resilience page is present.
            handlerClass = resilience.getPageValue().getStringIfPresent("pyErrorHandler");
        }
        if (StringUtils.isBlank(handlerClass)) {
            // A blank or missing setting falls back to this class's full name.
            handlerClass = PersistToDbErrorHandler.class.getName();
        }
        // For example class Data-Customer, rule Ingest and no handler setting give
        // "Data-Customer.Ingest|com.lanritec.dsm.dnode.impl.dataflow.resilience.policy.run.PersistToDbErrorHandler".
        return runConfigPage.getStringIfPresent(DataFlowRunConfig.APPLIES_TO) + "."
                + runConfigPage.getStringIfPresent(DataFlowRunConfig.RULE_NAME) + SEPARATOR + handlerClass;
    }

    /**
     * The handler of the key, made when the key is first asked for; empty when the handler class cannot be made.
     */
    public static Optional<ErrorHandler> get(String errorHandlerKey) {
        ErrorHandler handler = HANDLERS.get(errorHandlerKey);
        if (handler == null) {
            // A failed creation is not stored, so every later get for that key tries to create the
            // handler again.
            ErrorHandler created = create(errorHandlerKey);
            if (created == null) {
                return Optional.empty();
            }
            // Two threads may both create a handler for a new key; putIfAbsent keeps the first one
            // stored and both callers get that one, while the other instance is dropped.
            handler = HANDLERS.putIfAbsent(errorHandlerKey, created);
            if (handler == null) {
                handler = created;
            }
        }
        return Optional.of(handler);
    }

    public static void unregister(String errorHandlerKey) {
        HANDLERS.remove(errorHandlerKey);
    }

    private static ErrorHandler create(String errorHandlerKey) {
        // Everything after the last "|" is the class name, so a "|" in the flow's class or rule
        // does not confuse the lookup.
        String className = StringUtils.substringAfterLast(errorHandlerKey, SEPARATOR);
        try {
            Class<?> handlerClass = Class.forName(className);
            // A public constructor taking exactly one PublicAPI is preferred and gets the current
            // thread's tools; otherwise a public no-argument constructor is needed.
            boolean takesTools = Arrays.stream(handlerClass.getConstructors())
                    .anyMatch(c -> c.getParameterCount() == 1 && c.getParameterTypes()[0] == PublicAPI.class);
            if (takesTools) {
                return (ErrorHandler) handlerClass.getConstructor(PublicAPI.class)
                        .newInstance(ThreadContainer.get().getPublicAPI());
            }
            return (ErrorHandler) handlerClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            log.error("Unable to create error handler [{}]", className, e);
            return null;
        }
    }
}
