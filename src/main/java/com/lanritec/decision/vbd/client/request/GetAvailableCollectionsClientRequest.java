package com.lanritec.decision.vbd.client.request;

import com.lanritec.decision.vbd.configuration.CollectionConfiguration;

import java.util.Collection;

/**
 * The client request for retrieving the available collections.
 */
public interface GetAvailableCollectionsClientRequest extends
		ClientRequest<Collection<CollectionConfiguration>> {

}
