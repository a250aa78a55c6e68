/*
 * Builds the parameters for a grid FILTER action. getConfigFromActionPage hands an empty map to
 * updateGridParamMap and returns whatever map that call gives back. getStaticParams then turns a
 * config into a fixed sequence of five entries: first the FILTER template entry, then the
 * submit-modal-flow-action, process-action, delete-filter-bar and filter-panel-actions activities,
 * in that order.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.list;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIAction;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.GridUIAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Filter extends GridUIAction{
	
	/** Version string registered with ModuleVersion. */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/** Logging variable. */
	private static final LogHelper oLog = new LogHelper(Filter.class);
	private static final String FILTER = "FILTER";
	private static final String SUBMIT_MODAL_FLOW_ACTION = "SubmitModalFlowAction";
	/**
	 * The same flow action name is sent as actionName to SubmitModalFlowAction and as
	 * NewTaskStatus to ProcessAction, so both steps work on one filter panel.
	 */
	private static final String newTaskStatus = "pzGridFilterPanelFA";
	/**
	 * Used both as modalSection and as ActionSection, so the modal submit and the local action
	 * name the same overlay section.
	 */
	private static final String modalSection = "pyOverlayTemplate";
	
	public Filter(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
	}

	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage layoutPage) {
		Map<String, String> paramsMap = new HashMap<String,String>();
		// The map returned by updateGridParamMap replaces the local one, so the caller gets that
		// call's result.
		paramsMap= updateGridParamMap(layoutPage, paramsMap);
		return paramsMap;
	}

	/**
	 * Function Handles forming a list of Stream/Templates to be consumed for Rendering
	 */
	@Override
	public List<Map<String, String>> getStaticParams(Map<String, String> aConfig) {
	    // The five maps are added in a fixed order, and the rendering list follows that order.
	    List<Map<String, String>> paramsList = new ArrayList<Map<String, String>>();

	    // The FILTER template entry is added first, with no null check, and is the only entry that
	    // depends on aConfig.
	    Map<String, String> filterMap = updateStaticParams(aConfig, FILTER);
    	paramsList.add(filterMap);
	    
	    Map<String, String> submitModalFlowActionMap = new HashMap<String, String>(); 
        submitModalFlowActionMap.put("pyActivity", SUBMIT_MODAL_FLOW_ACTION);
        submitModalFlowActionMap.put("actionName", newTaskStatus);
        submitModalFlowActionMap.put("modalSection", modalSection);
        paramsList.add(submitModalFlowActionMap);
		
	    Map<String, String> localAction = new HashMap<String, String>(); 
	    localAction.put("pyActivity", "ProcessAction");
	    localAction.put("ActionSection", modalSection);
	    localAction.put("NewTaskStatus", newTaskStatus);
	    paramsList.add(localAction);
	    
	    Map<String, String> deleteFilterBar = new HashMap<String, String>(); 
	    deleteFilterBar.put("pyActivity", "pzDeleteFilterBar");
	    paramsList.add(deleteFilterBar);

	    Map<String, String> filterPanelAction = new HashMap<String, String>(); 
	    filterPanelAction.put("pyActivity", "pzFilterPanelActions");
	    paramsList.add(filterPanelAction);
	    
	    return paramsList;
	}

	@Override
	public String getName(ClipboardPage layoutPage) {
		// Gives the FILTER action type whatever layoutPage is passed.
		return IUIAction.ActionType.FILTER.toString();
	}

	@Override
	public ClipboardPage getDefaultActionPage() {
		// The default behavior page is looked up for FILTER with the "Embed-" prefix.
		return getBehaviorPage(IUIAction.ActionType.FILTER, "Embed-");
	}

}
