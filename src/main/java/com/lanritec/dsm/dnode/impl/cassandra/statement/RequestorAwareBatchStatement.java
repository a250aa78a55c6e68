/*
 * A Cassandra driver batch statement that also carries the requestor it was built for, and returns
 * it through RequestorAware so code holding only the statement can read it back.
 */
package com.lanritec.dsm.dnode.impl.cassandra.statement;

import com.datastax.driver.core.BatchStatement;
import com.lanritec.belvarex.priv.context.PegaRequestor;

public class RequestorAwareBatchStatement extends BatchStatement implements RequestorAware {
    private final PegaRequestor requestor;

    public RequestorAwareBatchStatement(PegaRequestor requestor) {
        this.requestor = requestor;
    }

    public RequestorAwareBatchStatement(Type batchType, PegaRequestor requestor) {
        super(batchType);
        this.requestor = requestor;
    }

    public PegaRequestor getRequestor() {
        return requestor;
    }
}
