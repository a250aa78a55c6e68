/*
 * Marks commands passed to IndexingController.sendCommand, each able to supply an
 * ExceptionContext.
 */
package com.lanritec.platform.indexer.infrastructure.controller;

import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;

/**
 * Represents a plain old command
 */
public interface ControllerCommand {

    /**
     * Defaults to an empty context that allows propagation; override to attach data or disallow
     * propagation.
     */
    default ExceptionContext toExceptionContext() {
        return ExceptionContext.withPropagation();
    }
}
