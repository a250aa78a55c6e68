package com.lanritec.decision.vbd.client.request;

import com.lanritec.decision.vbd.browse.BrowseResult;

/**
 * The client request for browsing a collection.
 */
public interface BrowseCollectionClientRequest extends ClientRequest<BrowseResult> {

}
