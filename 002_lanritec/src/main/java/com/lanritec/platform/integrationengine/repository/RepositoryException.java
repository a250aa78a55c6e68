package com.lanritec.platform.integrationengine.repository;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Exception class for reporting errors that occur during operations with the repository.
 */
public class RepositoryException extends RuntimeException {

    public static final String VERSION = ModuleVersion.register("$Id: RepositoryException.java 0 2019-10-10 14:59:57Z - $");

    private static final long serialVersionUID = 5615828170610485937L;

    private final RepositoryError error;

    /**
     * Creates the Repository exception by reading the canonical error message from {@link RepositoryError}.
     * Should provide the underlying exception which occurred. The underlying exception can be 3rd party exception or exceptions specific to the plugin implementation.
     *
     * @param error the error causing the operation to fail.
     * @param t the cause of the exception.
     */
    public RepositoryException(RepositoryError error, Throwable t){
        // Message always comes from the error enum, never from the cause; the cause's own text is
        // reachable through getProviderError.
        super(error.getMessage(), t);
        this.error = error;

    }

    /**
     * Creates the Repository exception by reading the canonical error message from {@link RepositoryError}.
     *
     * @param error the error causing the operation to fail.
     */
    public RepositoryException(RepositoryError error){
        // Use when there is no underlying exception; getProviderError then returns an empty
        // string.
        super(error.getMessage());
        this.error = error;
    }

    /**
     * Get the corresponding error
     *
     */
    public RepositoryError getError() {
        return error;
    }

    /**
     * Get the error provided by the vendor specific library
     *
     */
    public String getProviderError(){

        if(this.getCause() == null) {
            return "";
        }

        return this.getCause().getMessage();
    }
}
