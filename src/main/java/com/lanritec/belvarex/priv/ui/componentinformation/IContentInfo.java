package com.lanritec.belvarex.priv.ui.componentinformation;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.componentusage.IComponentStore;
import com.lanritec.belvarex.priv.ui.componentusage.ITraversalReport;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface IContentInfo {
	public static final String VERSION = ModuleVersion.register("$Id: IContentInfo.java 0 2019-10-10 14:59:51Z - $");

	/**
	 * May return null if no page could be found or created.
	 */
	public ClipboardPage getContentInfoPage();
	
	public void initialize(IComponentStore store, ITraversalReport pathReport, String accessGroup);
	
	public void setPortalName(String portalName);
	
	/*
	 *	Process the component data from the component store and add it to the the content info page
	 */
	public void buildUsage();
	
	/*
	 *	Add rule traversal data from the traversal report to the the content info page
	 */	
	public void buildTraversal();
	
	/**
	 * Call after the build steps, since it saves whatever the page currently holds.
	 */
	public void saveToReport();	
}
