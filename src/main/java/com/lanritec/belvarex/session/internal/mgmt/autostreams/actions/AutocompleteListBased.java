/*
 * Registers the list-based autocomplete action as one fixed request: pyActivity names
 * pzRunActionWrapper and pySubAction names autocompleteListBased. Neither the action page nor the
 * configuration passed in is read, so every instance registers the same two parameters.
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
 * Implicit action of an autocomplete whose suggestions come from a list; the request runs
 * through the action wrapper with the action as its sub-action.
 */
public class AutocompleteListBased extends BaseUIAction {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(AutocompleteListBased.class);
	private static final String PYACTIVITY = "pyActivity";

	public AutocompleteListBased(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
	}

	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage aActionPage) {
		// Returns an empty map because the action has no per-instance settings.
		return new HashMap<String, String>();
	}

	@Override
	public List<Map<String, String>> getStaticParams(Map<String, String> actionConfig) {
		// actionConfig is ignored, and the list always holds one map with two entries.
		List<Map<String, String>> featureList = new ArrayList<Map<String, String>>();
		Map<String, String> feature0 = new HashMap<String, String>();
		feature0.put(PYACTIVITY, "pzRunActionWrapper");
		feature0.put("pySubAction", "autocompleteListBased");
		featureList.add(feature0);
		return featureList;
	}

	@Override
	public ClipboardPage getDefaultActionPage() {
		// Hands the AUTOCOMPLETELIST type and the "Embed-" prefix to the inherited
		// getBehaviorPage.
		return getBehaviorPage(IUIAction.ActionType.AUTOCOMPLETELIST, "Embed-");
	}
}
