package com.lanritec.platform.datastore.connection.internal.cassandra.session;

/**
 * Interface for removing connections.
 *
 */
public interface ConnectionRemover {

    String VERSION = "$Id:$";

    /**
     * Removes the connection this remover was created for; takes no arguments, so the target is
     * fixed when the remover is made.
     */
    void remove();
}
