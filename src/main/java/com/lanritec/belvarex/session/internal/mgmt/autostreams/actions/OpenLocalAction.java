/*
 * Builds a two-step request for a local flow action. getConfigFromActionPage copies a literal
 * pyLocalAction into a NewTaskStatus entry. getStaticParams then emits a ProcessAction map
 * carrying it as NewTaskStatus, followed by a SubmitModalFlowAction map carrying the same value as
 * actionName. Both maps read that one entry, so they either name the same action or both omit it.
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
 * Opens a local flow action of a list item, submitted through the modal flow action.
 */
public class OpenLocalAction extends BaseUIAction {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(OpenLocalAction.class);
	private static final String PYACTIVITY = "pyActivity";

	public OpenLocalAction(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
	}

	/**
	 * Reads pyLocalAction from the action's pyActionAPI page (or the action page itself); only literal values
	 * are kept, since computed ones cannot be fixed in the registered request.
	 */
	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage aActionPage) {
		Map<String, String> params = new HashMap<String, String>();
		if (aActionPage == null) {
			return params;
		}
		ClipboardProperty cp_pyActionAPI = aActionPage.getIfPresent("pyActionAPI");
		// pyActionAPI counts only when it holds a page; otherwise actionAPI is null, and
		// pyLocalAction comes from the action page alone.
		ClipboardPage actionAPI = (cp_pyActionAPI != null && cp_pyActionAPI.isPage()) ? cp_pyActionAPI.getPageValue() : null;
		putLiteral(params, "NewTaskStatus", actionAPI, aActionPage, "pyLocalAction");
		return params;
	}

	/**
	 * Checks actionAPI first and uses the action page only when actionAPI is null or blank for the
	 * property; the processed value is stored only when it is non-blank and literal. Example: a
	 * literal pyLocalAction on actionAPI wins over any action-page value, while a computed one on
	 * actionAPI stores nothing, even if the action page holds a literal.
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

		Map<String, String> feature0 = new HashMap<String, String>();
		feature0.put(PYACTIVITY, "ProcessAction");
		if (StringUtils.isNotBlank(actionConfig.get("NewTaskStatus"))) {
			feature0.put("NewTaskStatus", actionConfig.get("NewTaskStatus"));
		}
		featureList.add(feature0);

		// Added after the ProcessAction map, so it comes second in the list; here the action name
		// goes under actionName rather than NewTaskStatus.
		Map<String, String> feature1 = new HashMap<String, String>();
		feature1.put(PYACTIVITY, "SubmitModalFlowAction");
		if (StringUtils.isNotBlank(actionConfig.get("NewTaskStatus"))) {
			feature1.put("actionName", actionConfig.get("NewTaskStatus"));
		}
		featureList.add(feature1);
		return featureList;
	}

	@Override
	public ClipboardPage getDefaultActionPage() {
		return getBehaviorPage(IUIAction.ActionType.OPEN_LOCAL_ACTION, "Embed-SelectedContextAPI-ContextLocalAction");
	}
}
