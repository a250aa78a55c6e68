/*
 * Turns a local-action behavior's pyActionAPI page into a config map, and that map into an ordered
 * list of activity steps. getConfigFromActionPage records the local action name and, for modal or
 * overlay targets, which section template to render. getStaticParams reads those two values back
 * through the NewTaskStatus and ActionSection keys to build one ProcessAction step followed by two
 * SubmitModalFlowAction steps. The two methods share only those keys, so renaming a key on one
 * side silently drops it on the other.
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

public class LocalAction extends BaseUIAction {

	private static final String ACTION_SECTION = "ActionSection";
	private static final String PY_OVERLAY_TEMPLATE = "pyOverlayTemplate";
	private static final String PY_MODAL_TEMPLATE = "pyModalTemplate";
	private static final String PY_CUSTOM_TEMPLATE_NAME = "pyCustomTemplateName";
	private static final String PY_OVERRIDE_TEMPLATE = "pyOverrideTemplate";
	private static final String NEW_TASK_STATUS = "NewTaskStatus";
	private static final String TRUE = "true";
	private static final String PY_LOCAL_ACTION = "pyLocalAction";
	private static final String OVERLAY = "overlay";
	private static final String PY_MODAL_DIALOG = "pyModalDialog";
	private static final String PY_LA_TARGET = "pyLATarget";
	private static final String PY_ACTION_API = "pyActionAPI";
	private static final String SUBMIT_MODAL_FLOW_ACTION = "SubmitModalFlowAction";
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final String PYACTIVITY = "pyActivity";

	/**
	 * Constructor
	 * @param aPrThread
	 * @param aConfig
	 */
	public LocalAction(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
	}


	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage behaviorPage) {
		Map<String, String> configMap = null;

		final ClipboardProperty cp_pyActionAPI = behaviorPage.getIfPresent(PY_ACTION_API);
		final ClipboardPage actionPage = cp_pyActionAPI.getPageValue();

		// The target comes from pyLATarget and falls back to pyModalDialog when blank; "true"
		// selects a modal template, "overlay" the overlay template, and any other value leaves
		// ActionSection unset.
		String laType = actionPage.getStringIfPresent(PY_LA_TARGET);
		if(StringUtils.isBlank(laType)){
			laType = actionPage.getStringIfPresent(PY_MODAL_DIALOG);
		}

		final String locaActionFA = actionPage.getStringIfPresent(PY_LOCAL_ACTION);

		configMap = new HashMap<String, String>();
		// NewTaskStatus holds the local action name, possibly null, and getStaticParams later
		// copies it into actionName and ModalActionName.
		configMap.put(NEW_TASK_STATUS, locaActionFA);

		if(TRUE.equals(laType) || OVERLAY.equals(laType)) {
			String actionSection = null;

			if(TRUE.equals(laType)) {
				boolean overrideTemplate = actionPage.getBoolean(PY_OVERRIDE_TEMPLATE);
				// A custom template is read only when pyOverrideTemplate is set or at run time; a
				// blank result, such as override off at design time, falls back to
				// pyModalTemplate.
				if(overrideTemplate || isRuntime()) {
					actionSection = actionPage.getStringIfPresent(PY_CUSTOM_TEMPLATE_NAME);
				}

				if(StringUtils.isBlank(actionSection)) {
					actionSection = PY_MODAL_TEMPLATE;
				}
			} else {
				actionSection = PY_OVERLAY_TEMPLATE;
			}
			configMap.put(ACTION_SECTION, actionSection);
		}
		return configMap;
	}

	@Override
	public List<Map<String, String>> getStaticParams(Map<String, String> actionConfig) {

		final List<Map<String, String>> featureList = new ArrayList<Map<String, String>>();
		final Map<String, String> featureMap = new HashMap<String, String>();

		// A null config yields an empty list, so no step is produced.
		if(actionConfig != null) {
			// Entries are copied into a new map, so adding pyActivity does not change the caller's
			// map.
			featureMap.putAll(actionConfig);
			featureMap.put(PYACTIVITY, "ProcessAction");
			final String modalSection = actionConfig.get(ACTION_SECTION);
			final String newTaskStatus = actionConfig.get(NEW_TASK_STATUS);

			final Map<String, String> submitModalFlowActionMap = new HashMap<String, String>();
			submitModalFlowActionMap.put(PYACTIVITY, SUBMIT_MODAL_FLOW_ACTION);   
			if(modalSection != null && !"".equals(modalSection)) {
				submitModalFlowActionMap.put("modalSection", modalSection);
			}

			final Map<String, String> submitModal = new HashMap<String, String>();
			submitModal.put(PYACTIVITY, SUBMIT_MODAL_FLOW_ACTION);
			if(newTaskStatus != null && !"".equals(newTaskStatus)) {
				submitModalFlowActionMap.put("actionName", newTaskStatus);
				submitModal.put("ModalActionName", newTaskStatus);
			}

			// For config NewTaskStatus=X and ActionSection=pyModalTemplate the list is
			// ProcessAction with both keys, then SubmitModalFlowAction with ModalActionName=X,
			// then SubmitModalFlowAction with modalSection=pyModalTemplate and actionName=X.
			featureList.add(featureMap);
			featureList.add(submitModal);
			featureList.add(submitModalFlowActionMap);
			return featureList;
		}
		return featureList;
	}

	@Override
	public ClipboardPage getDefaultActionPage() {
		return getBehaviorPage(IUIAction.ActionType.LOCAL_ACTION, "Embed-DesktopAPI-OpenModalWindow");
	}
}
