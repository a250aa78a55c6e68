package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.list;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIAction;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.GridUIAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Grid action that groups the rows by a column.
 */
public class Categorization extends GridUIAction {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(Categorization.class);
	private static final String PYACTIVITY = "pyActivity";

	public Categorization(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
	}

	private static final String LIST_ACTION = "CATEGORIZATION";

	/**
	 * The grid's parameters and, for a grid, the section to reload (the top-level rule's name).
	 */
	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage layoutPage) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		ClipboardProperty gridProps = layoutPage.getIfPresent(".pySectionBody(2).pyGridProps");
		if (gridProps != null) {
			updateGridParamMap(layoutPage, paramsMap);
			ClipboardPage topLevelPage = layoutPage.getTopLevelPage();
			if (topLevelPage != null) {
				paramsMap.put("StreamName", topLevelPage.getString("pyRuleName"));
			}
		}
		return paramsMap;
	}

	@Override
	public List<Map<String, String>> getStaticParams(Map<String, String> aConfig) {
		List<Map<String, String>> paramsList = new ArrayList<Map<String, String>>();
		String streamName = aConfig == null ? null : aConfig.get("StreamName");
		// Non-template grids run the grid action before reloading their section.
		if (StringUtils.isNotBlank(streamName)) {
			Map<String, String> nonTemplate = new HashMap<String, String>();
			nonTemplate.put(PYACTIVITY, "ReloadSection");
			nonTemplate.put("StreamClass", "Rule-HTML-Section");
			nonTemplate.put("PreActivity", "pzdoGridAction");
			nonTemplate.put("StreamName", streamName);
			paramsList.add(nonTemplate);
		}
		// Template grids run the list action itself.
		paramsList.add(updateStaticParams(aConfig, LIST_ACTION));
		return paramsList;
	}

	@Override
	public String getName(ClipboardPage layoutPage) {
		return IUIAction.ActionType.CATEGORIZATION.toString();
	}

	@Override
	public ClipboardPage getDefaultActionPage() {
		return getBehaviorPage(IUIAction.ActionType.CATEGORIZATION, "Embed-");
	}
}
