package com.lanritec.belvarex.ra.cci;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;

/**
 * This class provides the implementation of the cci Interaction interface.
 */
public class PRInteractionImpl implements Interaction {

    private static final String VERSION = "$Id: PRInteractionImpl.java 0 2024-03-15 20:42:05Z - $";
    PRConnectionImpl connection = null; // the connection that was used to create

    // this interaction instance

    public PRInteractionImpl (Connection connection) {

        this.connection = (PRConnectionImpl) connection;

    }

    /**
     * This closes this interaction instance.
     */
    public void close () throws ResourceException {

        // After close, execute throws a NullPointerException because the connection is gone; close
        // does not close the connection itself.
        connection = null;

    }

    public Connection getConnection () {

        return connection;

    }

    /**
     * Executes the interaction through the connection, filling the given output record.
     */
    public boolean execute (final InteractionSpec interactionSpec, final Record inputRecord, final Record outputRecord) throws ResourceException {

        return connection.call(interactionSpec, inputRecord, outputRecord);

    }

    /**
     * This method executes an interaction and sends on specified inputs to be executed and returns the result. This
     * calls the connection method inside a privileged block.
     */
    public Record execute (final InteractionSpec interactionSpec, final Record inputRecord) throws ResourceException {
        Record result = null;
        final PRInteractionImpl fThis = this;
        try {
            // Runs the call with this class's own permissions, so callers lower in the stack do
            // not need them.
            result = (Record) AccessController.doPrivileged(new PrivilegedExceptionAction() {
              @Override
              public Object run () throws ResourceException {
                return fThis.connection.call(interactionSpec, inputRecord);
              }
            });
        } catch (PrivilegedActionException e) {
            Throwable cause = e.getCause();
            // A ResourceException from the call is unwrapped and rethrown unchanged, so callers
            // see the original exception.
            if (cause instanceof ResourceException) {
                throw (ResourceException) cause;
            }
            // Any other checked failure is printed and swallowed, and the method then returns
            // null.
            e.printStackTrace();
        }
        return result;
    }

    public ResourceWarning getWarnings () throws ResourceException {

        return null;

    }

    public void clearWarnings () throws ResourceException {
    }

}
