/*
 * Builds the fixed set of background requests a harness needs, and registers related actions as a
 * side effect. getStaticParams returns five maps in order: window naming, document page deletion,
 * before-window-close handling, tracker change retrieval and a gateway ping. Along the way it may
 * register an activity for the top harness, unconditionally registers the logOff action, and
 * registers a refresh action when the PMC 8 runtime feature is on. Each action page fetched for
 * registration is removed from the clipboard afterwards.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.priv.runtime.IUIAction;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HarnessDefaultActions extends BaseUIAction {
	private static final String VERSION = ModuleVersion.register("$Id:$");	
	private static final LogHelper oLog = new LogHelper(HarnessDefaultActions.class);
	private static final String PYACTIVITY = "pyActivity";
	

public HarnessDefaultActions(Map<String, String> aConfig, IPRThread aPrThread) {
	super(aConfig, aPrThread);
}

@Override
public Map<String, String> getConfigFromActionPage(
		com.lanritec.belvarex.pub.clipboard.ClipboardPage aActionPage) {
	Map<String, String> params = new HashMap();
	return params;
}

/**
 * The caller's map, mutated in place or replaced when null, becomes the first of the five returned
 * maps.
 */
@Override
public List<Map<String, String>> getStaticParams(Map<String, String> actionConfig) {
	List<Map<String, String>> featureList = new ArrayList();
	PublicAPI tools = prThread.getPublicAPI();
	if(actionConfig == null){
		actionConfig = new HashMap();
	}
	actionConfig.put(PYACTIVITY, "SetProcessWindowName");
	// The window-naming and before-close requests both carry pzAuth=guest.
	actionConfig.put("pzAuth","guest");
	actionConfig.put("returnWindowName", "true");

	Map<String, String> deleteDocumentPg = new HashMap();
	deleteDocumentPg.put(PYACTIVITY, "pyDeleteDocumentPg");

	Map<String, String> beforeWindowClose = new HashMap();
	beforeWindowClose.put(PYACTIVITY, "pyOnbeforeWindowClose");
	beforeWindowClose.put("pzAuth","guest");
	
	Map<String, String> getTrackerChanges = new HashMap();
	getTrackerChanges.put(PYACTIVITY, "pzGetTrackerChanges");
	getTrackerChanges.put("pzKeepPageMessages", "true");
	
	Map<String, String> prGatewayPing = new HashMap();
	prGatewayPing.put(PYACTIVITY, "PRGatewayPing");
	prGatewayPing.put("dartmouth", "true");

	featureList.add(actionConfig);
	featureList.add(deleteDocumentPg);
	featureList.add(beforeWindowClose);
	featureList.add(getTrackerChanges);
	featureList.add(prGatewayPing);
	
	// topHarness is taken from the current parameters, or from the root parameters when null or
	// empty; the cast requires the PublicAPI to be a StreamBuilderToolKit.
	String strTopHarness = tools.getParamValue("topHarness");
	if(strTopHarness == null || strTopHarness.isEmpty()) strTopHarness = ((StreamBuilderToolKit)tools).getRootParamValue("topHarness");
	// Only the exact value "yes" triggers the reflective registration of
	// pzUpdateAssociateReqModel.
	if("yes".equals(strTopHarness)){
		LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "pzRegisterActivity--(PublicAPI,String)", new Object[]{tools,"pzUpdateAssociateReqModel"});
	}
	// The logOff action page is created, its action registered, and the page then removed so it
	// does not remain on the clipboard.
	ClipboardPage logOffActionAPI = ((PegaAPI)tools).getUIEngine().getUIActionPage("logOff");
	((PegaAPI)tools).getUIEngine().getUIAction(logOffActionAPI).register();
	logOffActionAPI.removeFromClipboard();
	
	registerMobileRefreshActionIfNeeded(tools);
	return featureList;
}

/**
 * Uses the Embed- class under the HARNESSDEFAULTS action type as the default behavior page.
 */
@Override public ClipboardPage getDefaultActionPage() { return getBehaviorPage(IUIAction.ActionType.HARNESSDEFAULTS, "Embed-"); }

/**
 * Does nothing when D_pxPMCRuntimeFeatures is absent or pxIsPMC8 is false.
 */
private void registerMobileRefreshActionIfNeeded(PublicAPI tools) {
	ClipboardPage features = tools.findPage("D_pxPMCRuntimeFeatures");
	if(features!=null){
		boolean isPIMC = features.getBoolean("pxIsPMC8");
		if(isPIMC){
			ClipboardPage refreshHarness = ((PegaAPI) tools).getUIEngine().getUIActionPage("refresh");
			// pyTarget is set to currentHarness before register, so the registered refresh action
			// targets the current harness.
			refreshHarness.getPage("pyActionAPI").putString("pyTarget", "currentHarness");
			((PegaAPI) tools).getUIEngine().getUIAction(refreshHarness).register();
			refreshHarness.removeFromClipboard();
		}	
	}
}
}
