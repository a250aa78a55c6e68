/*
 * Contract for a navigation element with two operations: loadChildren, and a lookup by id that
 * returns node details as a ClipboardPage. Both receive the caller's PublicAPI.
 */
package com.lanritec.belvarex.priv.navigationgadget;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface NavigationGadget {

	public final static String VERSION = ModuleVersion.register("$Id: NavigationGadget.java 186660 2016-04-11 09:51:52Z cbrown $");
	void loadChildren(PublicAPI oPublic);

	ClipboardPage getNodeDetails(String id, PublicAPI oPublic);

}
