/*
 * A Cassandra driver simple statement that carries the requestor given at construction; the three
 * constructors differ only in how query values reach the superclass: none, positional or named.
 */
package com.lanritec.dsm.dnode.impl.cassandra.statement;

import com.datastax.driver.core.SimpleStatement;
import com.lanritec.belvarex.priv.context.PegaRequestor;

import java.util.Map;

public class RequestorAwareSimpleStatement extends SimpleStatement implements RequestorAware {
    private final PegaRequestor requestor;


    public RequestorAwareSimpleStatement(String query, PegaRequestor requestor) {
        super(query);
        this.requestor = requestor;
    }

    public RequestorAwareSimpleStatement(String query, PegaRequestor requestor, Object... values) {
        super(query, values);
        this.requestor = requestor;
    }

    /**
     * Here the requestor comes after the map, while in the varargs form it must come before the
     * values.
     */
    public RequestorAwareSimpleStatement(String query, Map<String, Object> values, PegaRequestor requestor) {
        super(query, values);
        this.requestor = requestor;
    }

    public PegaRequestor getRequestor() {
        return requestor;
    }
}
