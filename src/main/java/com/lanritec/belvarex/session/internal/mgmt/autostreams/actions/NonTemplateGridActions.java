/*
 * Supplies the non-template grid action, which has no configuration of its own and runs a single
 * removeThead activity step.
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

public class NonTemplateGridActions  extends BaseUIAction {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(NonTemplateGridActions.class);

	/**
	 * Constructor 
	 * @param aPrThread
	 * @param aConfig
	 */
	public NonTemplateGridActions(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
	}

	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage aActionPage) {
		// Returns null, not an empty map as LogOff does.
		return null;
	}

	@Override
	public List<Map<String, String>> getStaticParams(Map<String, String> aActionConfig) {
		// The config argument is ignored; each call builds a fresh one-step list holding only
		// pyActivity=removeThead.
		List<Map<String, String>> paramsList = new ArrayList<Map<String, String>>();

		Map<String, String> nonTemplateRemoveThread = new HashMap<String, String>();

		nonTemplateRemoveThread.put("pyActivity", "removeThead");
		
		paramsList.add(nonTemplateRemoveThread);

		return paramsList;
	}

    @Override
    public ClipboardPage getDefaultActionPage() {
    	// The default page is looked up by the NONTEMPLATEGRIDACTIONS type with the class name
    	// Embed- as given.
    	return getBehaviorPage(IUIAction.ActionType.NONTEMPLATEGRIDACTIONS, "Embed-");
    }


}
