/*
 * Names the operation a retry message reports on; toString gives its display text, such as "Browse
 * operation retry".
 */
package com.lanritec.dsm.dnode.impl.dataflow.message.retry;

public enum RetriedOperation {
    BROWSE("Browse operation retry"),
    SAVE("Save operation retry");

    private final String toString;

    RetriedOperation(String toString) {
        this.toString = toString;
    }

    @Override
    public String toString() {
        return toString;
    }
}
