package com.lanritec.decision.vbd.client.request;

import com.lanritec.decision.vbd.client.TimeRange;

/**
 * The client request for retrieving the time range of a collection.
 */
public interface GetCollectionTimeRangeClientRequest extends ClientRequest<TimeRange> {
}
