package com.lanritec.belvarex.priv.navigationgadget.node;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface NavigationGadgetNode {
	String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
	String VERSION = ModuleVersion.register("$Id: NavigationGadgetNode.java 0 2019-10-10 14:59:47Z - $");
	
	/**
	 * Loads children of a node
	 * @param nodeId
	 */
	void loadChildren(String nodeId, PublicAPI thePublicAPI);
	
	/**
	 * Gets node details
	 * @param nodeId
	 */
	ClipboardPage getNodeDetails(String nodeId, PublicAPI thePublicAPI);
}
