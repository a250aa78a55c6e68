/*
 * Checked exception for a failed component sync. It keeps the original Exception both as its cause
 * and in a field, so getRootException returns it typed as Exception rather than Throwable.
 */
package com.lanritec.platform.constellationui.dev;

import com.lanritec.belvarex.priv.ModuleVersion;

public class SyncComponentException extends Exception {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Exception rootException;

    public SyncComponentException(Exception rootException) {
        super(rootException);
        this.rootException = rootException;
    }

    public Exception getRootException() {
        return rootException;
    }
}
