package com.lanritec.platform.indexer.infrastructure.controller;

/**
 * Provides access to the execution of controller commands
 */
public interface IndexingController {

    /**
     * Sends a command to execution and receives the results through a bundle
     * @param command the command to be executed
     *
     * @return bundle of results encapsulating the all results of interest returned from the server.
     *         They should be group in some logical grouping criteria previously agreed between the interacting parties
     */
    CommandResults sendCommand(ControllerCommand command);
}
