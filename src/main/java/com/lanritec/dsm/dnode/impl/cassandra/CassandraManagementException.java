/*
 * A checked exception for a failed request to the node's Cassandra management interface, with or
 * without a cause.
 */
package com.lanritec.dsm.dnode.impl.cassandra;

/**
 * The node's Cassandra could not be asked or told something through its management interface.
 */
public class CassandraManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public CassandraManagementException(String message) {
        super(message);
    }

    public CassandraManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
