/*
 * Unchecked exception whose message is built with String.format from the given format and
 * arguments.
 */
package com.lanritec.platform.pegamanagement.backgroundprocess;

import com.lanritec.belvarex.priv.ModuleVersion;

class InvalidServiceDescriptionException extends RuntimeException {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    InvalidServiceDescriptionException(final String format, final Object... args) {
        super(String.format(format, args));
    }
}
