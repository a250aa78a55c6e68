package com.lanritec.platform.indexer.internal.infrastructure.controller;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.infrastructure.controller.CommandResults;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommand;
import com.lanritec.platform.indexer.infrastructure.controller.IndexingController;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.function.Consumer;

/**
 * Implementation of {@link IndexingController} service which uses queue to process commands.
 *
 * Queued commands are processed one after another until there is no
 * commands left (new commands can be added on the fly)
 */
public class QueuedIndexingController implements IndexingController {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * The queue is a plain LinkedList with no synchronization, so one instance is meant for use on
     * a single thread.
     */
    private final Queue<ControllerCommand> queue = new LinkedList<>();
    private final CommandResults results;

    QueuedIndexingController(ControllerCommand initialCommand, CommandResults results) {
        this.results = Objects.requireNonNull(results);
        // The initial command is not null-checked here, unlike commands passed to sendCommand.
        queue.offer(initialCommand);
    }

    @Override
    public CommandResults sendCommand(ControllerCommand command) {
        // This only queues the command, so the returned results do not yet include its effects; it
        // runs once the current command returns.
        queue.offer(Objects.requireNonNull(command));
        return this.results;
    }

    CommandResults getResults() {
        return results;
    }

    List<ControllerCommand> getQueueSnapshot() {
        // Returns an immutable copy, so callers cannot change the live queue; this copy rejects
        // null entries.
        return ImmutableList.copyOf(queue);
    }

    /**
     * Executes commands in queue until the queue is empty.
     * If {@code commandConsumer} adds new commands into the queue then their execution will happen in order.
     *
     * @param commandConsumer which can handle any command
     */
    void executeCommandQueue(Consumer<ControllerCommand> commandConsumer) {
        // The loop ends only when handlers stop queueing commands, so a handler that always sends
        // another command keeps this running without end.
        while (!queue.isEmpty()) {
            commandConsumer.accept(queue.poll());
        }
    }
}
