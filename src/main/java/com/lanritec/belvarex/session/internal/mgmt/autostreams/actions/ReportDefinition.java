/*
 * Produces fixed parameters for a report-definition UI action; the behavior page only decides
 * whether any are produced. getConfigFromActionPage returns the fixed activity and action name
 * when the page has a pyActionAPI page, and returns null otherwise. getStaticParams passes a
 * non-null config through as a one-element list.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIAction;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportDefinition extends BaseUIAction {
    private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(OpenURLInWindow.class);
	
	/**
	 * Constructor
	 * @param aConfig
	 * @param aPrThread
	 */
	public ReportDefinition(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
	}

	/**
	 * Get action related parameters from the ActionPage
	 * @param behaviorPage
	 * @return Map containing parameters specific to the implementing class.
	 */
	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage behaviorPage) {
		ClipboardPage pyActionAPI = getActionPage(behaviorPage);
		// Null when the behavior page lacks a pyActionAPI page; nothing from that page is copied,
		// only the fixed values.
		Map<String, String> params = null;
		if (pyActionAPI != null) {
			params = new HashMap<String, String>();
			params.put("pyActivity", "@baseclass.doUIAction");
			params.put("action", "reportDefinition");
		}
		
		return params;
	}

	@Override
	public List<Map<String, String>> getStaticParams(   Map<String, String> aActionConfig) {
		List<Map<String, String>> featureList = new ArrayList<Map<String, String>>();
		// A null config gives an empty list, so no request is built.
		if (aActionConfig != null) {
		    featureList.add(aActionConfig);
		}
		return featureList;
	}

	@Override
	public ClipboardPage getDefaultActionPage() {
		return getBehaviorPage(IUIAction.ActionType.REPORT_DEFINITION, "Embed-DesktopAPI-ReportDefinition");
	}

	/**
	 * Returns null for a null page, a missing pyActionAPI, or a pyActionAPI that is not a page.
	 */
	private ClipboardPage getActionPage(ClipboardPage behaviorPage) {
		ClipboardPage pg_pyActionAPI = null;
		if (behaviorPage != null) {
			ClipboardProperty cp_pyActionAPI = behaviorPage.getIfPresent("pyActionAPI");
			if ((cp_pyActionAPI != null) && cp_pyActionAPI.isPage()) {
				pg_pyActionAPI = cp_pyActionAPI.getPageValue();
			}
		}
		return pg_pyActionAPI;
	}
}
