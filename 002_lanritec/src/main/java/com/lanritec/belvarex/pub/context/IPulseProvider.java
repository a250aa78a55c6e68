/*
 * Declares batch message exchange: broadcast a list of PRPulseMessage, receive a list, and process
 * messages as a separate call.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public interface IPulseProvider {
	public static final String COPYRIGHT = "Copyright (c) 2015  Example Vendor Co.";

	public static final String VERSION = ModuleVersion
			.register("$Id: IPulseProvider.java 0 2019-10-10 14:59:53Z - $");

	void broadcastMessages(List<PRPulseMessage> messages); 

	List<PRPulseMessage> receiveMessages();

	void processMessages();
}
