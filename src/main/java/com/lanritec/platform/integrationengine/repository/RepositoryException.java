/*
 * Unchecked exception tied to one RepositoryError, whose message becomes the exception message;
 * the optional cause keeps the underlying provider failure.
 */
package com.lanritec.platform.integrationengine.repository;

import com.lanritec.belvarex.priv.ModuleVersion;

public class RepositoryException  extends RuntimeException{

    private final static String VERSION = ModuleVersion.register("$Id:$");
    private static final long serialVersionUID = 5615828170610485937L;
    private final RepositoryError error;

    public RepositoryException(final RepositoryError error, final Throwable t) {
        super(error.getMessage(), t);
        this.error = error;
    }

    public RepositoryException(final RepositoryError error) {
        super(error.getMessage());
        this.error = error;
    }

    public RepositoryError getError() {
        return error;
    }

    /**
     * Gives an empty string when built without a cause; otherwise it gives the cause's own
     * message, which may itself be null.
     */
    public String getProviderError() {
        if (this.getCause() == null) return "";
        return this.getCause().getMessage();
    }
}
