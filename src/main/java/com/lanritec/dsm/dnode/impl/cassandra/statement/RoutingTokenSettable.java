package com.lanritec.dsm.dnode.impl.cassandra.statement;

import com.datastax.driver.core.Token;

/**
 * A statement for which a routing token can be set and read back.
 *
 */
public interface RoutingTokenSettable {
    /**
     * Sets the token that getToken will return afterwards.
     */
    void setRoutingToken(Token token);

    Token getToken();
}
