/*
 * Defines the log-off behavior, which takes no configuration and always emits the same two
 * activity steps.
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

public class LogOff extends BaseUIAction {
	private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(LogOff.class);

	/**
	 * Constructor 
	 * @param aPrThread
	 * @param aConfig
	 */
	public LogOff(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
	}

	/**
	 * Ignores the page and returns a new empty map rather than null.
	 */
	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage aActionPage) {
		// There is no configuration for LogOff action
		return new HashMap<String, String>();
	}

	@Override
	public List<Map<String, String>> getStaticParams(Map<String, String> aActionConfig) {
		// Builds two steps in order, the LogOff activity first and then Code-Security.EndSession;
		// the config argument is ignored, so every call yields an equal list.
		List<Map<String, String>> featureList = new ArrayList<Map<String, String>>();
		Map<String, String> featureMap = new HashMap<String, String>();
		Map<String, String> endSessionMap = new HashMap<String, String>();
		
		featureMap.put("pyActivity", "LogOff");
		endSessionMap.put("pyActivity", "Code-Security.EndSession");
		
		featureList.add(featureMap);
		featureList.add(endSessionMap);
		return featureList;
	}

    @Override
    public ClipboardPage getDefaultActionPage() {
    	// The default page is looked up by the LOGOFF type and the Embed-Control-Mode-Behaviors
    	// class name.
    	return getBehaviorPage(IUIAction.ActionType.LOGOFF, "Embed-Control-Mode-Behaviors");
    }

}
