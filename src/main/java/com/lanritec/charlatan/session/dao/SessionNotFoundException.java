/*
 * Checked exception the session store throws when asked to read or update a session id it does not
 * hold, with an optional cause.
 */
package com.lanritec.charlatan.session.dao;

/**
 * No session of the id is stored.
 */
public class SessionNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public SessionNotFoundException(String message) {
        super(message);
    }

    public SessionNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
