/*
 * A Cassandra driver bound statement that carries the requestor given at construction plus a
 * routing token, which can be set after construction and read back through RoutingTokenSettable.
 */
package com.lanritec.dsm.dnode.impl.cassandra.statement;

import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.Token;
import com.lanritec.belvarex.priv.context.PegaRequestor;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Enhanced {@link BoundStatement} class which apart from requestor
 * holds a routing token.
 */
public class RequestorAwareBoundStatement extends BoundStatement implements RequestorAware, RoutingTokenSettable {

    private final PegaRequestor requestor;
    /**
     * Volatile so that a token set by one thread is seen by another thread that later calls
     * getToken or toString.
     */
    private volatile Token token;

    public RequestorAwareBoundStatement(PreparedStatement preparedStatement, PegaRequestor requestor) {
        super(preparedStatement);
        this.requestor = requestor;
    }


    public PegaRequestor getRequestor() {
        return requestor;
    }

    public void setRoutingToken(Token token) {
        this.token = token;
    }

    public Token getToken() {
        return token;
    }

    @Override
    public String toString() {
        // Prints only the prepared query string and the token; bound values are left out.
        return new ToStringBuilder(this).append("statement", preparedStatement().getQueryString()).append("token", token).toString();
    }
}
