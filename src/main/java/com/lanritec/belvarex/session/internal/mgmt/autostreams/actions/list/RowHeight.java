/*
 * Builds the request for the grid's row-density action. The config comes from the layout page
 * through the inherited updateGridParamMap, and getStaticParams passes that config with the list
 * action ROWHEIGHT to updateStaticParams, whose result is the single step sent. getName and
 * getDefaultActionPage both key on ActionType.ROWHEIGHT.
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

/**
 * Grid action that changes the row density.
 */
public class RowHeight extends GridUIAction {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(RowHeight.class);
	private static final String PYACTIVITY = "pyActivity";

	public RowHeight(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
	}

	private static final String LIST_ACTION = "ROWHEIGHT";

	/**
	 * The grid's parameters, as the other template grid actions read them.
	 */
	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage layoutPage) {
		// A fresh map is handed to updateGridParamMap on each call, so calls share no map.
		return updateGridParamMap(layoutPage, new HashMap<String, String>());
	}

	@Override
	public List<Map<String, String>> getStaticParams(Map<String, String> aConfig) {
		List<Map<String, String>> paramsList = new ArrayList<Map<String, String>>();
		// The template grid runs the list action itself.
		paramsList.add(updateStaticParams(aConfig, LIST_ACTION));
		return paramsList;
	}

	@Override
	public String getName(ClipboardPage layoutPage) {
		// The layout page is not read; the name is always the enum constant's string.
		return IUIAction.ActionType.ROWHEIGHT.toString();
	}

	@Override
	public ClipboardPage getDefaultActionPage() {
		// The action type picks the behavior page, with the plain "Embed-" second argument.
		return getBehaviorPage(IUIAction.ActionType.ROWHEIGHT, "Embed-");
	}
}
