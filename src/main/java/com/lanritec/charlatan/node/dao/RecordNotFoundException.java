/*
 * A checked exception, so callers must handle a missing node or parent.
 */
package com.lanritec.charlatan.node.dao;

/**
 * No node is stored under the path (the message).
 */
public class RecordNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public RecordNotFoundException(String message) {
        super(message);
    }
}
