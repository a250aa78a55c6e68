package com.lanritec.decision.vbd.client.request;

import com.lanritec.decision.vbd.insert.InsertResults;

/**
 * The client request for inserting records and returning the results.
 */
public interface InsertWithResultsClientRequest extends ClientRequest<InsertResults> {

}
