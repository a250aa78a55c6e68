/*
 * Produces one fixed Open request in Review mode: getStaticParams sets Action and HarnessPurpose
 * to Review, with AllowInput false. getConfigFromActionPage adds nothing from the action page, and
 * getDefaultActionPage fetches the REVIEW behavior page under the bare Embed- name.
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
 * Opens the work item read-only for review (the harness REVIEW button).
 */
public class Review extends BaseUIAction {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(Review.class);
	private static final String PYACTIVITY = "pyActivity";

	public Review(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
	}

	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage aActionPage) {
		// A new, empty map on each call; the request takes no action-page values.
		return new HashMap<String, String>();
	}

	@Override
	public List<Map<String, String>> getStaticParams(Map<String, String> actionConfig) {
		List<Map<String, String>> featureList = new ArrayList<Map<String, String>>();
		Map<String, String> feature0 = new HashMap<String, String>();
		// Same keys as the ReOpenScreen request; only the Review values and AllowInput set to the
		// string false tell the two apart.
		feature0.put(PYACTIVITY, "Open");
		feature0.put("Action", "Review");
		feature0.put("AllowInput", "false");
		feature0.put("HarnessPurpose", "Review");
		featureList.add(feature0);
		return featureList;
	}

	@Override
	public ClipboardPage getDefaultActionPage() {
		return getBehaviorPage(IUIAction.ActionType.REVIEW, "Embed-");
	}
}
