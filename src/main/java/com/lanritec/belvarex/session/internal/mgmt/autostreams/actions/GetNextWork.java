/*
 * Describes the getNextWork request as fixed parameter maps. getStaticParams returns one map that
 * routes through the doUIAction activity and, outside a web mashup, adds the portal read from the
 * thread page's pxPortal. getConfigFromActionPage contributes nothing, so no value from the action
 * page ever reaches the request. getDefaultActionPage supplies the GETNEXTWORK behavior page.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIAction;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Opens the next assignment from the operator's work list.
 */
public class GetNextWork extends BaseUIAction {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(GetNextWork.class);
	/**
	 * Key under which each parameter map names the activity to run; the other action classes in
	 * this package use the same key.
	 */
	private static final String PYACTIVITY = "pyActivity";

	public GetNextWork(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
	}

	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage aActionPage) {
		// Returns a new, empty map on each call, because this action takes no values from the
		// action page.
		return new HashMap<String, String>();
	}

	@Override
	public List<Map<String, String>> getStaticParams(Map<String, String> actionConfig) {
		List<Map<String, String>> featureList = new ArrayList<Map<String, String>>();
		if (actionConfig == null) {
			actionConfig = new HashMap<String, String>();
		}
		// Opened through doUIAction, as the URL tampering coverage lists this action.
		Map<String, String> uiAction = new HashMap<String, String>();
		uiAction.put(PYACTIVITY, "@baseclass.doUIAction");
		uiAction.put("action", "getNextWork");
		// The portal name is sent only outside a web mashup.
		if (!isWebMashup()) {
			uiAction.put("portalName", prThread.getThreadPage().getString("pxPortal"));
		}
		featureList.add(uiAction);
		return featureList;
	}

	@Override
	public ClipboardPage getDefaultActionPage() {
		return getBehaviorPage(IUIAction.ActionType.GETNEXTWORK, "Embed-DesktopAPI-GetNextWork");
	}
}
