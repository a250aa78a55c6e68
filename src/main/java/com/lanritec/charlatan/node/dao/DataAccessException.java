/*
 * An unchecked exception, so store methods can throw it without declaring it.
 */
package com.lanritec.charlatan.node.dao;

/**
 * The store of nodes or sessions could not be read or written.
 */
public class DataAccessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
