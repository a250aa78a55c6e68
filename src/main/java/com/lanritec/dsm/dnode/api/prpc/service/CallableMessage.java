/*
 * Serializable message that runs against the receiving service, returning a serializable result.
 */
package com.lanritec.dsm.dnode.api.prpc.service;

import java.io.Serializable;

public interface CallableMessage<T extends Serializable> extends Serializable {
    T call(DsmService service);
}
