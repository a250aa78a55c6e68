/*
 * Builds the request that opens a work item. getConfigFromActionPage copies a literal pyItemId
 * into a key entry, and getStaticParams puts that entry into one doUIAction map with action
 * openWorkItem plus, outside a web mashup, the portal from the thread page's pxPortal. The item
 * reaches the request only when the first method's result is passed to the second as actionConfig.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIAction;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Opens a work item by its ID.
 */
public class OpenWorkItem extends BaseUIAction {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(OpenWorkItem.class);
	private static final String PYACTIVITY = "pyActivity";

	public OpenWorkItem(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
	}

	/**
	 * Reads pyItemId from the action's pyActionAPI page (or the action page itself); only literal values
	 * are kept, since computed ones cannot be fixed in the registered request.
	 */
	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage aActionPage) {
		Map<String, String> params = new HashMap<String, String>();
		if (aActionPage == null) {
			return params;
		}
		ClipboardProperty cp_pyActionAPI = aActionPage.getIfPresent("pyActionAPI");
		// pyActionAPI counts only when it holds a page; otherwise actionAPI stays null, and
		// pyItemId is read from the action page alone.
		ClipboardPage actionAPI = (cp_pyActionAPI != null && cp_pyActionAPI.isPage()) ? cp_pyActionAPI.getPageValue() : null;
		putLiteral(params, "key", actionAPI, aActionPage, "pyItemId");
		return params;
	}

	/**
	 * Reads actionAPI first and uses the action page only when actionAPI is null or blank for the
	 * property. A computed pyItemId on actionAPI therefore stores nothing, even if the action page
	 * holds a literal one; stored values go through processStringValue first.
	 */
	private void putLiteral(Map<String, String> params, String key, ClipboardPage actionAPI, ClipboardPage actionPage, String property) {
		String value = actionAPI != null ? actionAPI.getStringIfPresent(property) : "";
		if (StringUtils.isBlank(value)) {
			value = actionPage.getStringIfPresent(property);
		}
		if (StringUtils.isNotBlank(value) && StringUtils.isLiteral(value)) {
			params.put(key, processStringValue(value));
		}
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
		uiAction.put("action", "openWorkItem");
		// The portal name is sent only outside a web mashup.
		if (!isWebMashup()) {
			uiAction.put("portalName", prThread.getThreadPage().getString("pxPortal"));
		}
		// A non-null key is copied as is, so an empty key from a config built elsewhere passes
		// through; getConfigFromActionPage only stores values that were non-blank before
		// processing.
		if (actionConfig.get("key") != null) {
			uiAction.put("key", actionConfig.get("key"));
		}
		featureList.add(uiAction);
		return featureList;
	}

	@Override
	public ClipboardPage getDefaultActionPage() {
		return getBehaviorPage(IUIAction.ActionType.OPENWORKITEM, "Embed-DesktopAPI-OpenWorkItem");
	}
}
