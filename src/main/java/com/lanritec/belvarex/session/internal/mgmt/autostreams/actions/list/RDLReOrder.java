/*
 * Builds a three-step request for drag-and-drop row reordering in a repeating dynamic layout.
 * getConfigFromActionPage takes the section name from the top-level page's pyRuleName, and
 * getStaticParams names that section in the reload step, so the config it receives should come
 * from that method. Both the reload step and the RDL action step carry REORDER, the same list
 * action the grid row-reorder action sends.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.list;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIAction;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.BaseUIAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drag-and-drop reordering of repeating dynamic layout rows.
 */
public class RDLReOrder extends BaseUIAction {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(RDLReOrder.class);
	private static final String PYACTIVITY = "pyActivity";

	public RDLReOrder(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
	}

	private static final String LIST_ACTION = "REORDER";

	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage layoutPage) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		// layoutPage must not be null, since it is dereferenced here; a null top-level page just
		// leaves the map empty.
		ClipboardPage topLevelPage = layoutPage.getTopLevelPage();
		if (topLevelPage != null) {
			String pyRuleName = topLevelPage.getString("pyRuleName");
			// Only the empty string is filtered out here; the reload step in getStaticParams
			// checks the value for null again before using it.
			if (!"".equals(pyRuleName)) {
				paramsMap.put("pySectionName", pyRuleName);
			}
		}
		return paramsMap;
	}

	/**
	 * The section reload (with the RDL pre-processing), then the RDL action, then the row markup,
	 * in that order, as for RDL pagination.
	 */
	@Override
	public List<Map<String, String>> getStaticParams(Map<String, String> aConfig) {
		List<Map<String, String>> paramsList = new ArrayList<Map<String, String>>();
		Map<String, String> reloadSection = new HashMap<String, String>();
		reloadSection.put(PYACTIVITY, "ReloadSection");
		reloadSection.put("listAction", LIST_ACTION);
		// A null config, or one without pySectionName, still yields all three steps, only with no
		// StreamName; e.g. {pySectionName=S} gives StreamName=S.
		if (aConfig != null && aConfig.get("pySectionName") != null) {
			reloadSection.put("StreamName", aConfig.get("pySectionName"));
		}
		reloadSection.put("StreamClass", "Rule-HTML-Section");
		reloadSection.put("PreActivity", "pzInvokeRDLPreProcessing");

		Map<String, String> rdlAction = new HashMap<String, String>();
		rdlAction.put(PYACTIVITY, "pzdoRDLAction");
		rdlAction.put("listAction", LIST_ACTION);

		Map<String, String> showStream = new HashMap<String, String>();
		showStream.put(PYACTIVITY, "ShowStream");
		showStream.put("pyTargetStream", "pzGetRowMarkup");

		// Adding the maps in this order fixes the order the steps are sent in, so reordering these
		// lines changes which step runs first.
		paramsList.add(reloadSection);
		paramsList.add(rdlAction);
		paramsList.add(showStream);
		return paramsList;
	}

	@Override
	public ClipboardPage getDefaultActionPage() {
		return getBehaviorPage(IUIAction.ActionType.RDLREORDER, "Embed-");
	}
}
