/*
 * Root level of a navigation tree. Both methods run against the PublicAPI that the caller passes
 * in, and node details come back as a ClipboardPage.
 */
package com.lanritec.belvarex.priv.navigationgadget;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface NavigationGadget {
	String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
	String VERSION = ModuleVersion.register("$Id: NavigationGadget.java 0 2019-10-10 14:59:47Z - $");
	
	/**
	 * Loads top nodes
	 */
	void loadChildren(PublicAPI thePublicAPI);
	
	/**
	 * Gets node details
	 * @param nodeId
	 */
	ClipboardPage getNodeDetails(String nodeId, PublicAPI thePublicAPI);
}
