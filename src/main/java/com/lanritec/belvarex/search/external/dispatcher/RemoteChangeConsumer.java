/*
 * Contract for consuming a remote change message for a tenant.
 */
package com.lanritec.belvarex.search.external.dispatcher;

public interface RemoteChangeConsumer
{

	public static final String VERSION = "$Id:$";

	void consumeRemoteChange(Object message, String tenantId);

}
