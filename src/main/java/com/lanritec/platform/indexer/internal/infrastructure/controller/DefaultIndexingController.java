/*
 * Dispatches each controller command to the one handler registered for its exact runtime class.
 * sendCommand wraps the command in a fresh QueuedIndexingController, whose queue starts with that
 * command and is drained in order. Handlers receive that queued controller, so commands they send
 * are appended and run later, all writing into one shared CommandResults. An exception stops the
 * rest of the queue and goes to the pluggable exception handler, and the results gathered so far
 * are still returned.
 */
package com.lanritec.platform.indexer.internal.infrastructure.controller;

import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.infrastructure.controller.CommandResults;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommand;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommandHandler;
import com.lanritec.platform.indexer.infrastructure.controller.IndexingController;
import com.lanritec.platform.indexer.infrastructure.error.PluggableExceptionHandler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.inject.Inject;

/**
 * Default implementation of indexing controller service.
 *
 * Executes command using respective {@link ControllerCommandHandler}
 */
public class DefaultIndexingController implements IndexingController {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper LOG = new LogHelper(DefaultIndexingController.class);

    private final Map<Class<?>, ControllerCommandHandler> handlers;
    private final PluggableExceptionHandler pluggableExceptionHandler;

    @Inject
    public DefaultIndexingController(Set<ControllerCommandHandler> handlerSet, PluggableExceptionHandler pluggableExceptionHandler) {
        // Keyed by the type each handler reports, in the handler set's iteration order; a second
        // handler for a type already present aborts construction before the map is frozen.
        Map<Class<?>, ControllerCommandHandler> builder = new LinkedHashMap<>(handlerSet.size());
        for (ControllerCommandHandler handler : handlerSet) {
            if (builder.containsKey(handler.getHandledCommandType())) {
                throw new IllegalArgumentException("Duplicate handlers for command '" + handler.getHandledCommandType().getSimpleName() + "'");
            }
            builder.put(handler.getHandledCommandType(), handler);
        }
        this.handlers = ImmutableMap.copyOf(builder);
        this.pluggableExceptionHandler = pluggableExceptionHandler;
    }


    @Override
    public CommandResults sendCommand(ControllerCommand command) {
        Objects.requireNonNull(command, "The command cannot be null");
        CommandResults results = new CommandResults();
        try {
            send(command, results);
        } catch (Exception e) {
            // The exception is handed off rather than rethrown, so the caller gets results holding
            // only the commands that finished before the failure; the context comes from the first
            // command even when a queued follow-up failed.
            pluggableExceptionHandler.handle(e, command.toExceptionContext());
        }

        return results;
    }

    private void send(ControllerCommand command, CommandResults results) {
        Objects.requireNonNull(command, "Null command passed!");
        QueuedIndexingController queuedController = new QueuedIndexingController(command, results);
        // The consumer is bound to this same queued controller, so commands sent by handlers join
        // its queue instead of starting a new sendCommand cycle.
        queuedController.executeCommandQueue(runExecutionOnHandlerWithCtrl(queuedController));
    }

    private Consumer<ControllerCommand> runExecutionOnHandlerWithCtrl(QueuedIndexingController queuedController) {
        return command -> {
            // The lookup uses the exact class, so a subclass of a handled command type finds no
            // handler.
            ControllerCommandHandler handler = handlers.get(command.getClass());

            if (null == handler) {
                // Thrown inside the queue loop, this skips all commands still queued and is caught
                // in sendCommand.
                throw new IllegalArgumentException("No handler registered for command '" + command.getClass().getSimpleName() + "'");
            }

            //log the executed command
            LOG.infoForced("[Indexer][Audit] Executing controller command '" + command.toString() + "'");

            // The queued controller passed here is how a handler schedules follow-up commands, and
            // getResults returns the same object that sendCommand gives back.
            handler.handle(command, queuedController.getResults(), queuedController);
        };
    }
}
