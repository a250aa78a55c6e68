/*
 * Runs virtual-table rule operations. doAction picks LIST, RELOAD or REASSEMBLE from the step
 * page's service action. It calls the matching VirtualTableManagementAPI method with the rule
 * class and instance ID, both taken from the step page rather than the parameter page. The single
 * resulting PegaManagementStringResult goes through the inherited mapper. The API is built from
 * the cluster remote-execution adapter and engine data unless one is passed in.
 */
package com.lanritec.belvarex.management.internal.system.operations.delegate;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.VirtualTableManagementAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.modules.PRModulesProvider;

public class VirtualTableManagementDelegate extends SystemOperationsManagementDelegate {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(VirtualTableManagementDelegate.class);

    VirtualTableManagementAPI vTableMgmtAPI;
    public static final String SERVICE_ACTION_LIST     = "LIST";
    public static final String SERVICE_ACTION_RELOAD   = "RELOAD";
    public static final String SERVICE_ACTION_REASSEMBLE = "REASSEMBLE";
    
    public VirtualTableManagementDelegate() {
    	 this(new VirtualTableManagementAPI(PRModulesProvider.get().getClusterRemoteExecutionAdapter(),
    			                               PREngineProvider.getData()));
    }
    
    public VirtualTableManagementDelegate(VirtualTableManagementAPI api) {
    	vTableMgmtAPI = api;
    }
    
	/*
	 * (non-Javadoc) Implements the method declared by the abstract delegate parent class
	 */
    @Override
    protected ClipboardPage doAction(ClipboardPage myStepPage, ParameterPage aParamPage,ClipboardPage httpResponsePage) {
    	// Stays null when no case matches; the inherited mapper ignores a null result, so the
    	// default case leaves only the status code it sets.
    	PegaManagementStringResult result = null;
		switch(myStepPage.getString("pyServiceAction").toUpperCase()){
		// Only LIST takes a node ID (pySystemNodeId); RELOAD and REASSEMBLE pass just the rule
		// class and instance ID.
		case SERVICE_ACTION_LIST:{
			result = vTableMgmtAPI.getRuleDetail(myStepPage.getString("pySystemNodeId"), 
					                                 myStepPage.getString("pyRuleObjClass"), 
					                                 myStepPage.getString("pyRuleInsId"));
			break;
		}
		case SERVICE_ACTION_RELOAD:{
			result = vTableMgmtAPI.reloadRule(myStepPage.getString("pyRuleObjClass"), myStepPage.getString("pyRuleInsId"));
			break;
		}
		case SERVICE_ACTION_REASSEMBLE:{
			result = vTableMgmtAPI.reassembleRule(myStepPage.getString("pyRuleObjClass"), myStepPage.getString("pyRuleInsId"));
			break;
		}
		default:
			myStepPage.putString("pyHTTPResponseCode", String.valueOf(PegaManagementResultBase.Status.INVALIDINPUT.getHttpStatus()));
			break;
		}
		// Runs after the switch for every action, copying status, result text and error JSON from
		// the result onto the pages.
		mapStringResultsToResponsePage(myStepPage, httpResponsePage, result);
        return httpResponsePage;
    }

	@Override
	public String getObjClass() {
		return "Pega-API-System-Operations-Caches-VTable-";
	}
}
