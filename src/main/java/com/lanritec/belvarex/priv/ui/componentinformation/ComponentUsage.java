/*
 * Copies component data from an IComponentStore onto a content-info clipboard page. The
 * constructor stores the store and page, then clears any filled pyComponents property and creates
 * a fresh Code-Pega-List page through the current thread's PublicAPI.
 * pushComponentUsageToClipboard rebuilds the pyJSComponentUsageList page with one entry per stored
 * component, and for each used component it nests one entry per rule. pushComponentsToClipboard
 * then attaches the page made in the constructor under pyComponents.
 */
package com.lanritec.belvarex.priv.ui.componentinformation;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.componentusage.IComponentStore;
import com.lanritec.belvarex.priv.ui.componentusage.ITraversalReportItem;
import com.lanritec.belvarex.priv.ui.componentusage.component.IComponent;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

public class ComponentUsage implements IComponentUsage
{	
	public static final String VERSION = ModuleVersion.register("$Id: ComponentUsage.java 0 2019-10-10 14:59:51Z - $");
	private static final LogHelper oLog = new LogHelper(RuleTraversalInfo.class);

	ClipboardPage contentInfoPage = null;
	ClipboardPage componentsPage = null;
	ClipboardPage componentStackPage = null;
	ClipboardProperty componentUsageProp = null;
	private IComponentStore store;
	
	Stack currentPath;
	HashMap dependencyRuleMap = null;

	/**
	 * contentInfoPage must be assigned before createComponentPage runs, because that method reads
	 * and removes pyComponents from it.
	 */
	public ComponentUsage(IComponentStore store, ClipboardPage contentInfoPage) {
		this.store = store;
		
		this.contentInfoPage = contentInfoPage;
		
		createComponentPage();
	}

	/*
	 *	Adds component data from the store to the the content info page
	 */
	@Override
	public void pushComponentUsageToClipboard(){
		if ( contentInfoPage != null ) {
			ClipboardProperty cp_usageList = contentInfoPage.getProperty("pyJSComponentUsageList"); 
			ClipboardPage pg_usageList = cp_usageList.getPageValue();
			// The list page is cleared so a repeated call rebuilds it instead of appending to
			// earlier results, and pxObjClass is set again after the clear.
			pg_usageList.clear();
			pg_usageList.putString("pxObjClass", "Code-Pega-List");
			ClipboardProperty cp_pxResults = pg_usageList.getProperty("pxResults");
			
			if (cp_usageList != null ){
				Iterator componentItr = store.iterator();
				
				while (componentItr.hasNext()){
					IComponent component = (IComponent) componentItr.next();
					
					boolean bUsed = component.isUsed();

					// Each component gets its own entry page in pxResults. pyName and pyCategory
					// repeat the values written to pyComponentName and pyComponentType.
					ClipboardPage pg_componentUsageList = cp_pxResults.getPageValue(-1);
					pg_componentUsageList.putString("pxObjClass", "Embed-StaticContent-Component");
					pg_componentUsageList.putString("pyComponentName", getComponentName(component, false));
					pg_componentUsageList.putString("pyComponentUsageCount", Integer.toString(component.getUsedCount()));
					pg_componentUsageList.putString("pyIsUsed", Boolean.toString(bUsed));
					pg_componentUsageList.putString("pyComponentType", getComponentType(component));					
					pg_componentUsageList.putString("pyComponentExists", Boolean.toString(doesRuleExist(component)));
					pg_componentUsageList.putString("pyCategory", getComponentType(component));
					pg_componentUsageList.putString("pyName", getComponentName(component, false));				
					
					// A used component gets the checked icon and a label with its use count; for
					// example, name "Grid" used 3 times gives "Grid (3)". An unused one gets a
					// blank icon and the bare name. Undefined names appear as the id with "*",
					// such as "x1*" or "x1* (3)".
					if ( component.isUsed() ){
						pg_componentUsageList.putString("pyIcon", "webwb/pzgreencirclechecked.png");
						pg_componentUsageList.putString("pyComponentNamePlusCount", getComponentName(component, true) + " (" + Integer.toString(component.getUsedCount()) + ")");
						pg_componentUsageList.putString("pyLabel", getComponentName(component, true) + " (" + Integer.toString(component.getUsedCount()) + ")");
					}
					else{
						pg_componentUsageList.putString("pyIcon", "webwb/blank.gif");
						pg_componentUsageList.putString("pyComponentNamePlusCount", getComponentName(component, true));
						pg_componentUsageList.putString("pyLabel", getComponentName(component, true));
					}
					

					// Rule rows are written only for used components, and a null rule set writes
					// none. They go into a pxResults list nested on the component's own entry
					// page, one page per ITraversalReportItem.
					if (component.isUsed()){
						Set<ITraversalReportItem> componentRules = component.getRules();
						
						if (componentRules != null) {
							Iterator<ITraversalReportItem> ruleItr = componentRules.iterator();
							ClipboardProperty cp_pxResultsRule = pg_componentUsageList.getProperty("pxResults");
							
							while (ruleItr.hasNext()){							
								ITraversalReportItem compRule = ruleItr.next();
								ClipboardPage pg_usageRules = cp_pxResultsRule.getPageValue(-1);
								pg_usageRules.putString("pxObjClass", "Embed-StaticContent-Rules");
								pg_usageRules.putString("pzInsKey", compRule.getInsKey());
								pg_usageRules.putString("pxInsHandle", compRule.getInsName());
								pg_usageRules.putString("pyRuleName", compRule.getRuleName());
								pg_usageRules.putString("pyRuleType", compRule.getObjClass());
								pg_usageRules.putString("pyRuleSet", compRule.getRuleset());
								pg_usageRules.putString("pyRuleSetVersion", compRule.getRulesetVersion());
								pg_usageRules.putString("pyLabel", compRule.getRuleName());
								pg_usageRules.putString("pyIcon", "");
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * The first true check wins, in the order Action, Control, Layout, Rule, Process. A component
	 * that is both a control and a layout is reported as "Control", and one matching none gets the
	 * empty string.
	 */
	private String getComponentType(IComponent component){
		String sType = "";
		
		if ( component.isAction() ){
			sType = "Action";
		}
		else if ( component.isControl() ){
			sType = "Control";
		}
		else if ( component.isLayout() ){
			sType = "Layout";
		}
		else if ( component.isRule() ){
			sType = "Rule";
		}
		else if ( component.isProcess() ){
			sType = "Process";
		}
		
		return (sType);
	}


	/**
	 * The pyPurpose value is used when it is non-null and non-empty; otherwise the component id is
	 * used, with "*" appended only when bShowUndefined is true.
	 */
	private String getComponentName(IComponent component, boolean bShowUndefined){
		String componentName = component.uiComponentDefinitionPyPurpose(); //requires logic to get a value.
		
		if ( componentName == null || "".equals(componentName) ){
			componentName = component.id();
			
			if (bShowUndefined)
				componentName = componentName.concat("*");
		}

		return componentName;
	}
	
	
	/**
	 * Applies the same test as getComponentName, so pyComponentExists is false exactly when the
	 * displayed name falls back to the component id.
	 */
	private boolean doesRuleExist(IComponent component){		
		boolean bExists = true;
		String componentName = component.uiComponentDefinitionPyPurpose(); //requires logic to get a value.
		
		if ( componentName == null || "".equals(componentName) ){
			bExists = false;
		}
		
		return bExists;
	}	

	/*
	 *	Sets the components page as the value of pyComponents on the content info page
	 */
	public void pushComponentsToClipboard(){
		// Acts only once the constructor has produced componentsPage, and places it under
		// pyComponents, which the constructor emptied.
		if ( componentsPage != null ) {
			ClipboardProperty pyComponentsPage = contentInfoPage.getProperty("pyComponents");
			pyComponentsPage.setValue(componentsPage);
		}
	}

	public void updateContentInfoPortalName( String portalName ) {
		if ( contentInfoPage != null ) {
			contentInfoPage.putString( "pyPortal", portalName); 
		}
	}	
	
	/**
	 * tools stays null when no thread is bound to the ThreadContainer. Removing a filled
	 * pyComponents first keeps old component data from persisting next to the new page.
	 */
	private void createComponentPage(){
		PublicAPI tools = null;
		PRThread thisThread = ThreadContainer.get();
		if ( thisThread != null )
		{
			tools = thisThread.getPublicAPI();
		}
		
		if ( contentInfoPage != null ){
			ClipboardProperty componentsProp = contentInfoPage.getProperty("pyComponents");

			if ( componentsProp != null && !componentsProp.isEmpty() ){
				contentInfoPage.remove(componentsProp);
			}
		}
		
		componentsPage = tools.createPage("Code-Pega-List", "pyComponents");
	}
	
	/*
	 *	Clears the page for the current component stack
	 */
	private void createComponentStackPage(){
		// Empties the page held by pyComponentStack when the property exists, leaving the property
		// itself in place.
		if (contentInfoPage != null){
			ClipboardProperty componentStackProp = contentInfoPage.getProperty("pyComponentStack");
			
			if ( componentStackProp != null ){
				ClipboardPage pg_componentStack = componentStackProp.getPageValue();
				pg_componentStack.clear();
			}
		}
	}
	
	/*
	 *	Clears the existing component usage property and contents
	 */
	private void createComponentUsageProp(){
		// Empties the page held by pyComponentUsage when the property exists. The local variable
		// shadows the field of the same name, so the field is not changed.
		if ( contentInfoPage != null ){
			ClipboardProperty componentUsageProp = contentInfoPage.getProperty("pyComponentUsage");
			
			if ( componentUsageProp != null ){
				ClipboardPage pg_componentUsage = componentUsageProp.getPageValue();
				pg_componentUsage.clear();
			}
		}
	}
}
