/*
 * Configures the request that finishes the current assignment. getConfigFromActionPage contributes
 * an empty map, so getStaticParams works only from the map it is given and chooses the activity
 * from the current thread's name.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIAction;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FinishAssignment extends BaseUIAction{
	private static final String VERSION = ModuleVersion.register("$Id:$");	
	private static final String PYACTIVITY = "pyActivity";
	private static final String FINISHASSIGNMENT = "FinishAssignment";
	public FinishAssignment(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
	}

	@Override
	public Map<String, String> getConfigFromActionPage(
			com.lanritec.belvarex.pub.clipboard.ClipboardPage behaviorPage) {
		Map<String, String> params = new HashMap();
		return params;
	}

	/**
	 * Returns a list holding one map: the caller's map mutated in place, or a new map when null.
	 */
	@Override public List<Map<String, String>> getStaticParams(Map<String, String> actionConfig) {
		List<Map<String, String>> featureList = new ArrayList();
		String strThreadName = prThread.getName();
		if(actionConfig == null){
			actionConfig = new HashMap();
		}
		String strActivity ="";
		// A thread whose name ends with /$FlowModalProcess submits through
		// Work-.pzSubmitAssignment and sets FlowInModal to true. A null name or any other name
		// uses the FinishAssignment activity.
		if (strThreadName != null && strThreadName.endsWith("/$FlowModalProcess")) {
			strActivity = "Work-.pzSubmitAssignment";
			actionConfig.put("FlowInModal", "true");
		}else{
			strActivity = FINISHASSIGNMENT;
		}
		actionConfig.put(PYACTIVITY, strActivity);
		featureList.add(actionConfig);
		return featureList;
	}

	/**
	 * The action type constant is referenced as spelled in IUIAction.ActionType.
	 */
	@Override public ClipboardPage getDefaultActionPage() {
		return getBehaviorPage(IUIAction.ActionType.FINSIHASSIGNMENT,"Embed-SelectedContextAPI-FinishAssignment"); 
	}
}
