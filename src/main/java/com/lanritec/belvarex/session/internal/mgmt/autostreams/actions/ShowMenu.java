/*
 * Maps a menu action to a pzGetMenu request. getConfigFromActionPage reads the data source from
 * the pyActionAPI page and stores it as "navName". getStaticParams copies a config map and adds
 * the activity name.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions;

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
 * ShowMenu action: shows a menu built from the configured data source.
 */

public class ShowMenu extends BaseUIAction {

	private static final String NAV_NAME = "navName";
	private static final String PY_DATA_SOURCE ="pyDataSource";
	private static final String PY_ACTION_API = "pyActionAPI";
	private static final String PZ_GET_MENU = "pzGetMenu";
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final String PYACTIVITY = "pyActivity";

	public ShowMenu(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
	}

	/**
	 * behaviorPage and its pyActionAPI property must be present, because neither is null-checked
	 * before use. The method returns null when pyDataSource is blank or absent.
	 */
	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage behaviorPage) {
		Map<String, String> configMap = null;
		ClipboardProperty cp_pyActionAPI = behaviorPage.getIfPresent(PY_ACTION_API);
		ClipboardPage actionPage= cp_pyActionAPI.getPageValue();
		String dataSource = actionPage.getStringIfPresent(PY_DATA_SOURCE);
		if(!StringUtils.isBlank(dataSource)){
			configMap = new HashMap<>();
			configMap.put(NAV_NAME, dataSource);
		}		
		return configMap;
	}

	/**
	 * Copies actionConfig, so the caller's map is left unchanged. A null argument makes the
	 * HashMap copy constructor throw. The result always holds exactly one map.
	 */
	@Override
	public List<Map<String, String>> getStaticParams(Map<String, String> actionConfig) {
		List<Map<String, String >> featureList = new ArrayList<>();
		Map<String, String> featureMap = new HashMap<>(actionConfig);
		featureMap.put(PYACTIVITY, PZ_GET_MENU);
		featureList.add(featureMap);
		return featureList;
	}

	@Override
	public ClipboardPage getDefaultActionPage() {
		return this.getBehaviorPage(IUIAction.ActionType.SHOWMENU, "Embed-SelectedContextAPI-ShowMenu");
	}
}
