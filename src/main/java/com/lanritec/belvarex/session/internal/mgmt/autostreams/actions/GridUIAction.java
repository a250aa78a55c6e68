/*
 * Shared base for grid list actions. Subclasses inherit a static-parameter builder that routes
 * each request to @baseclass.pzDoListAction under a given listAction name, a pass-through hook for
 * per-grid parameter changes, and a check on a layout page's grid properties.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.HashMap;
import java.util.Map;

public abstract class GridUIAction extends BaseUIAction {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(GridUIAction.class);	
	protected static final String BASECLASS_PZ_DO_LIST_ACTION = "@baseclass.pzDoListAction";
	protected static final String SUBMIT_MODAL_FLOW_ACTION = "SubmitModalFlowAction";	
	public GridUIAction(Map<String, String> aConfig,IPRThread aPrThread){
		super(aConfig,aPrThread);
	}	
	/**
	 * The default hook returns the same map unchanged; subclasses can override it to adjust
	 * parameters from the layout page.
	 */
	public Map<String, String> updateGridParamMap(ClipboardPage layoutPage, Map<String, String> paramsMap) { return paramsMap; }	
	public Map<String, String> updateStaticParams(Map<String, String> aConfig, String actionName) {
		Map<String, String> cateorizeMap = new HashMap();
		cateorizeMap.put("pyActivity",  BASECLASS_PZ_DO_LIST_ACTION);
		cateorizeMap.put("listAction", actionName);
		return cateorizeMap;
	}	
	public boolean isTemplateGridOrTreeGrid(ClipboardPage layoutPage) {
		// Reads grid properties from the second pySectionBody entry. The result is false when they
		// are absent; otherwise it is true when pyNextGenGrid is true or pyNextGenTreeGrid is
		// false.
		ClipboardProperty gridProps = layoutPage.getIfPresent(".pySectionBody(2).pyGridProps");
		Boolean pyNextGenGrid = false ;
		if(gridProps!=null){
			ClipboardPage gridPropsPage = gridProps.getPageValue();
			pyNextGenGrid = gridPropsPage.getBoolean("pyNextGenGrid") || !gridPropsPage.getBoolean("pyNextGenTreeGrid") ;
		}
			return pyNextGenGrid;
	}
}
