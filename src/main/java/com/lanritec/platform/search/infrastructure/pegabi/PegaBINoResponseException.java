package com.lanritec.platform.search.infrastructure.pegabi;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;

/** Exception used to indicate that no response was received from PegaBI. */
public class PegaBINoResponseException extends RuntimeException {
    // register version with Pega
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The cause is always an IOException, which separates transport failures from
     * PegaBIResponseException, where a response did arrive.
     */
    public PegaBINoResponseException(String message, IOException exception) {
        super(message, exception);
    }
}
