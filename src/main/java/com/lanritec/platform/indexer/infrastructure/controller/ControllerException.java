package com.lanritec.platform.indexer.infrastructure.controller;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Thrown when the results of a controller command lack what its caller expects of them.
 */
public class ControllerException extends Exception {

    private static final long serialVersionUID = 1L;

    private static final String VERSION = ModuleVersion.register("$Id:$");

    public ControllerException(String message) {
        super(message);
    }
}
