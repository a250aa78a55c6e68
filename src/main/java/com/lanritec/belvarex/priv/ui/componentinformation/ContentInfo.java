/*
 * Drives the building and saving of the UIContentInfo clipboard page. The constructor finds or
 * creates that page. initialize must run before buildUsage and buildTraversal, because it creates
 * the ComponentUsage and RuleTraversalInfo helpers they delegate to. saveToReport looks the page
 * up again, stamps the access group and runs the pzSaveComponentInfo activity on it.
 */
package com.lanritec.belvarex.priv.ui.componentinformation;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.componentusage.IComponentStore;
import com.lanritec.belvarex.priv.ui.componentusage.ITraversalReport;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

public class ContentInfo implements IContentInfo {
	public static final String VERSION = ModuleVersion.register("$Id: ContentInfo.java 0 2019-10-10 14:59:51Z - $");
	private static final LogHelper oLog = new LogHelper(ContentInfo.class);

	private ClipboardPage contentInfoPage = null;
	
	private IComponentUsage componentUsage;
	private ITraversalReport pathReport;
	private RuleTraversalInfo ruleTraversal;
	private IComponentStore store;
	private PublicAPI tools = null;
	private String accessGroup;
	
	public ContentInfo(PublicAPI tools) {
		this.tools = tools;
		
		createContentInfoPage();
	}
	
	@Override
	public ClipboardPage getContentInfoPage() {
		return contentInfoPage;
	}
	
	@Override
	public void initialize(IComponentStore store, ITraversalReport pathReport, String accessGroup) {
		this.store = store;
		this.pathReport = pathReport;
		this.accessGroup = accessGroup;
		
		// ComponentUsage receives this same page, so usage data and portal name end up on one
		// page; its constructor also resets pyComponents there.
		componentUsage = new ComponentUsage(this.store, contentInfoPage);
		ruleTraversal = new RuleTraversalInfo(tools);
	}
	
	/*
	 *	Process the component data from the component store and add it to the the content info page
	 */
	@Override
	public void buildUsage() {
		componentUsage.pushComponentUsageToClipboard();
	}
	
	/*
	 * Set the Portal Name on the content info page, creating the page if needed.
	 */
	@Override
	public void setPortalName(String portalName) {
		// Recreates the page if a save cleared the field. The second check covers the case where
		// neither lookup nor creation yields a page.
		if ( contentInfoPage == null ) {
			createContentInfoPage();
		}
		if ( contentInfoPage != null ) {
			contentInfoPage.putString("pyPortal", portalName); 
		}
	}	
	
	/*
	 *	Add rule traversal data from the traversal report to the the content info page
	 */	
	@Override
	public void buildTraversal(){
		ruleTraversal.pushTraversedRulesToClipboard(pathReport);
	}
	
	@Override
	public void saveToReport(){
		saveUIContentInfoPage(accessGroup);
	}
	
	public  void updateContentInfoPortalName(String portalName) {
		if ( contentInfoPage == null ) {
			createContentInfoPage();
		}
		if ( contentInfoPage != null ) {
			contentInfoPage.putString("pyPortal", portalName); 
		}
	}
	
	private void createContentInfoPage() {
		if (contentInfoPage == null) {
			// An existing UIContentInfo page is reused before a new one of class
			// Data-Admin-StaticContent-OptimizedInfo is created.
			contentInfoPage = tools.findPage("UIContentInfo", true);
			if (contentInfoPage == null) {
				contentInfoPage = tools.createPage("Data-Admin-StaticContent-OptimizedInfo", "UIContentInfo");
			}
		}
	}
	
	private void saveUIContentInfoPage(String accessGroup){
		// The field is replaced by a fresh lookup, so the save acts on the page currently named
		// UIContentInfo. If none exists, nothing is saved and the field becomes null.
		contentInfoPage = tools.findPage("UIContentInfo", true);
		
		if ( contentInfoPage != null ) {
			ParameterPage myParam = new ParameterPage();
			myParam.putParamValue("SkipHistory", 'S', true);

			contentInfoPage.putString("pyAccessGroup", accessGroup);
			
			// The activity is identified by name and class; the SkipHistory parameter set above is
			// passed with it.
			HashStringMap keys = new HashStringMap();
			keys.putString("pyActivityName", "pzSaveComponentInfo");
			keys.putString("pyClassName", "Data-Admin-StaticContent-OptimizedInfo");
			
			tools.doActivity(keys, contentInfoPage, myParam);
		}		
	}
}
