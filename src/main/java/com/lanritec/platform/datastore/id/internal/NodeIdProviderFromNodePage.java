/*
 * Supplies the current node's ID by reading the pxSystemNodeID property from the node page of the
 * thread bound to the calling context.
 */
package com.lanritec.platform.datastore.id.internal;

import com.google.inject.Singleton;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;

/**
 * Get node ID from node page.
 */
@Singleton
public class NodeIdProviderFromNodePage implements NodeIdProvider
{
	private static final String VERSION = ModuleVersion.register("$Id$");

	private static final String PXSYSTEM_NODE_ID = "pxSystemNodeID";

	@Override
	public String getNodeId()
	{
		final PRThread currentThread = ThreadContainer.get();
		final ClipboardPage pxProcess = currentThread != null ? currentThread.getNodePage() : null;
		// The placeholder is returned when either the thread or its node page is missing;
		// otherwise the property value is returned as getString yields it.
		return pxProcess != null ? pxProcess.getString(PXSYSTEM_NODE_ID) : "Unknown Node";
	}
}
