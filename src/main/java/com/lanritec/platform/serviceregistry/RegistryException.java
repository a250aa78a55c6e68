/*
 * Checked exception for service registry failures, carrying a message and a cause. Its nested
 * subclass signals that a service already exists and passes a null cause, so getCause returns null
 * for it.
 */
package com.lanritec.platform.serviceregistry;

import com.lanritec.belvarex.priv.ModuleVersion;

public class RegistryException extends Exception {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final long serialVersionUID = -3434319245530934914L;

    public RegistryException(final String message,
                             final Throwable cause) {
        super(message, cause);
    }

    public static class ServiceAlreadyExistsException extends RegistryException {

        private static final long serialVersionUID = 2977661053562372174L;

        public ServiceAlreadyExistsException(final String message) {
            super(message, null);
        }
    }
}
