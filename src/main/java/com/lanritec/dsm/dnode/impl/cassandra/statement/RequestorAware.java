package com.lanritec.dsm.dnode.impl.cassandra.statement;

import com.lanritec.belvarex.priv.context.PegaRequestor;

/**
 * This interface is supposed to be used to communicate requestor from the compute node
 * to the cassandra driver.
 *
 */
public interface RequestorAware {
    /**
     * Returns the requestor this statement was created with; any of the shown implementations may
     * return null, since none of their constructors checks it.
     */
    PegaRequestor getRequestor();
}
