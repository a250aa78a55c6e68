package com.lanritec.platform.indexer.infrastructure.controller;

/**
 * Interface used for defining indexing process commands
 *
 * @param <C> the desired command type
 */
public interface ControllerCommandHandler<C extends ControllerCommand> {
    /**
     * @return the type of the handled command
     */
    Class<C> getHandledCommandType();


    /**
     * Handles the provided command
     *
     * @param command the command to process (its expected type is retrieved in #getHandledCommandType())
     * @param results the results of the given command, to be returned to the previous stage of the processing pipeline,
     *                the command gateway
     * @param controller the gateway used for raising domain events
     */
    void handle(C command, CommandResults results, IndexingController controller);
}
