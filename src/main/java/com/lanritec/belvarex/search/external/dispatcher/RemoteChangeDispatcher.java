/*
 * Contract for sending a RemoteDispatchedChange to other nodes.
 */
package com.lanritec.belvarex.search.external.dispatcher;

public interface RemoteChangeDispatcher
{

	public static final String VERSION = "$Id:$";

	void dispatchRemoteChange(RemoteDispatchedChange remoteDispatchedChange);

}
