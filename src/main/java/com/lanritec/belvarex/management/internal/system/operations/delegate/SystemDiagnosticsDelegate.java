/*
 * Handles the thread-dump management request. doAction reads the target node from the "NodeId"
 * parameter and matches the step page's service action. It then asks DiagnosticsAPI for that
 * node's dump and maps the result onto the step and response pages. The overridden mapper writes
 * the HTTP status to the step page. It then writes either the dump text as pyMessage or, as
 * pyErrorMessage, a JSON error built by the same API object.
 */
package com.lanritec.belvarex.management.internal.system.operations.delegate;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.DiagnosticsAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.platform.modules.PRModulesProvider;

/**
 * SystemDiagnosticsDelegate
 * Provides methods to execute actions defined in a step page to get thread dumps.
 *
 */
public class SystemDiagnosticsDelegate extends SystemOperationsManagementDelegate {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final String SERVICE_ACTION_GET_THREAD_DUMP = "GET_THREAD_DUMP";
    private DiagnosticsAPI api;

    public SystemDiagnosticsDelegate() {
        // Builds the API from the cluster remote-execution adapter and the current session node's
        // unique ID; the other constructor lets a prebuilt DiagnosticsAPI be supplied instead.
        this(new DiagnosticsAPI(PRModulesProvider.get().getClusterRemoteExecutionAdapter(), ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getNodeUniqueID()));
    }

    public SystemDiagnosticsDelegate(DiagnosticsAPI aAPI) {
        this.api = aAPI;
    }

    @Override
    public String getObjClass() {
        return "Pega-API-System-Operations-Diagnostics";
    }

    @Override
    public ClipboardPage doAction(ClipboardPage myStepPage, ParameterPage aParamPage, ClipboardPage httpResponsePage) {
            // Read before the switch and passed to getThreadDump as read; it is not checked here.
            String nodeId = aParamPage.getString("NodeId"); 
            // Upper-casing makes the match case-insensitive, so "get_thread_dump" selects the dump
            // case; any other value falls to default.
            switch (myStepPage.getString("pyServiceAction").toUpperCase()) {
            case SERVICE_ACTION_GET_THREAD_DUMP: {
                PegaManagementBytesResult result = api.getThreadDump(nodeId);
                mapStringResultsToResponsePage(myStepPage, httpResponsePage, result);
                break;
            }
            default:
                // The null result below takes the else branch of the overridden mapper, which
                // writes this same INVALIDINPUT status plus an "Invalid input" error JSON.
                myStepPage.putString("pyHTTPResponseCode", String.valueOf(PegaManagementResultBase.Status.INVALIDINPUT.getHttpStatus()));
                mapStringResultsToResponsePage(myStepPage, httpResponsePage, null);
           }
        return httpResponsePage; 
    }

    @Override
    public void mapStringResultsToResponsePage( ClipboardPage myStepPage, ClipboardPage httpResponsePage, PegaManagementResultBase<String> baseResult ) {
        if (baseResult != null) {
            int statusCode = baseResult.getStatus().getHttpStatus();
            myStepPage.putString("pyHTTPResponseCode", String.valueOf(statusCode));
            // Only SUCCESS fills pyMessage; every other status fills pyErrorMessage instead, so
            // unlike the inherited mapper this one never writes both.
            if (baseResult.getStatus() == PegaManagementResultBase.Status.SUCCESS) {
                httpResponsePage.putString("pyMessage", baseResult.getResult());
            } else {
                httpResponsePage.putString("pyErrorMessage", api.getErrorJSONMessage(baseResult.getMessage(), baseResult.getStatus().getHttpStatus()));
            }
        } else {
            myStepPage.putString("pyHTTPResponseCode", String.valueOf(PegaManagementResultBase.Status.INVALIDINPUT.getHttpStatus()));
            httpResponsePage.putString("pyErrorMessage", api.getErrorJSONMessage("Invalid input", PegaManagementResultBase.Status.INVALIDINPUT.getHttpStatus()));
        }        
    }
}
