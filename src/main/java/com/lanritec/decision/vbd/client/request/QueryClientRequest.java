package com.lanritec.decision.vbd.client.request;

import com.lanritec.decision.vbd.query.QueryResult;

/**
 * The client request for running a query.
 */
public interface QueryClientRequest extends ClientRequest<QueryResult> {

}
