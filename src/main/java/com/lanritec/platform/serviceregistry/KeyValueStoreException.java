/*
 * Checked exception for key-value store failures, built only from a message and a cause, which may
 * be null.
 */
package com.lanritec.platform.serviceregistry;

import com.lanritec.belvarex.priv.ModuleVersion;

public class KeyValueStoreException extends Exception {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final long serialVersionUID = 4834197020516114052L;

    public KeyValueStoreException(final String message,
                                  final Throwable cause) {
        super(message, cause);
    }
}
