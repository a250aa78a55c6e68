/*
 * Serves the enhanced system-settings request. doAction reads nodeID, timestamp and infoLevel from
 * the parameter page and turns infoLevel into a cluster-information flag. For
 * GET_ENHANCED_SETTINGS it has the system-state API prepare the state, then maps the result onto
 * the pages. Its private mapper takes a PegaManagementBytesResult instead of overriding the
 * inherited one. It treats a 207 status like success and builds error JSON through the operations
 * API reached from the state API. Any other action yields an INVALIDINPUT status and an "Invalid
 * input" error.
 */
package com.lanritec.belvarex.management.internal.system.operations.delegate;

import com.lanritec.belvarex.management.internal.system.operations.SystemOperationsProviderImpl;
import com.lanritec.belvarex.management.internal.system.operations.SystemStateManagementAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.api.ISystemStateManagementAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public class SystemStateManagementDelegate extends SystemOperationsManagementDelegate {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(SystemStateManagementDelegate.class);

    private ISystemStateManagementAPI mSystemStateManagementAPI;

    public static final String GET_ENHANCED_SETTINGS = "GET_ENHANCED_SETTINGS";

    public SystemStateManagementDelegate() {
        // Casts the provider's API to SystemStateManagementAPI; getErrorJson relies on that
        // concrete type, so an API passed to the other constructor must also be one, or the cast
        // there throws ClassCastException.
        this((SystemStateManagementAPI)SystemOperationsProviderImpl.getInstance().getSystemStateManagementAPI());
    }

    public SystemStateManagementDelegate(ISystemStateManagementAPI aSystemStateManagementAPI) {
        this.mSystemStateManagementAPI = aSystemStateManagementAPI;
    }

    @Override
    public String getObjClass() {
        return "Pega-API-System-Operations-EnhancedSystemSettings";
    }

    @Override
    public ClipboardPage doAction(ClipboardPage aMyStepPage, ParameterPage aParamPage, ClipboardPage aHttpResponsePage) {

        String nodeID = aParamPage.getString("nodeID"); 
        String timestamp = aParamPage.getString("timestamp");
        String infoLevel = aParamPage.getString("infoLevel");
        boolean getClusterInfo = false;

        // Only "full", in any letter case, sets the flag; for example "FULL" gives true, while
        // null, "basic" or any other value leaves it false.
        if(infoLevel!=null && infoLevel.equalsIgnoreCase("full")){
            getClusterInfo = true;
        }

        switch(aMyStepPage.getString("pyServiceAction").toUpperCase()){
        case GET_ENHANCED_SETTINGS: {
            downloadSystemStateManagement(aMyStepPage, aHttpResponsePage, nodeID, timestamp, getClusterInfo);
            break;
        }
        default: {
            aMyStepPage.putString("pyHTTPResponseCode", String.valueOf(PegaManagementResultBase.Status.INVALIDINPUT.getHttpStatus()));
            // With a null argument the private PegaManagementBytesResult overload is chosen as the
            // more specific one; it writes only the error JSON, so the status code has to be set
            // on the line above.
            mapStringResultsToResponsePage(aMyStepPage, aHttpResponsePage, null);
            break;
        }
        }
        return aHttpResponsePage;
    }

    /**
     * The boolean named infoLevel is the cluster-information flag computed in doAction, passed on
     * as the third argument of prepareSystemState.
     */
    private void downloadSystemStateManagement(ClipboardPage aMyStepPage, ClipboardPage aHttpResponsePage, String aNodeId,String timestamp, boolean infoLevel) {
        PegaManagementBytesResult result = mSystemStateManagementAPI.prepareSystemState(aNodeId,timestamp, infoLevel);
        mapStringResultsToResponsePage(aMyStepPage, aHttpResponsePage, result);
    }

    private void mapStringResultsToResponsePage( ClipboardPage myStepPage, ClipboardPage httpResponsePage, PegaManagementBytesResult baseResult ) {
        if (baseResult != null) {
            int statusCode = baseResult.getStatus().getHttpStatus() ;
            myStepPage.putString("pyHTTPResponseCode", String.valueOf(statusCode)) ;

            //A 207 status is returned as a message, not as an error
            if (baseResult.getStatus() == PegaManagementResultBase.Status.SUCCESS || statusCode == 207) {
                // pyHTTPResponseCode still records 207, so a caller can tell a 207 result from a
                // full success even though both fill pyMessage.
                httpResponsePage.putString("pyMessage", baseResult.getResult());
            } else {
                httpResponsePage.putString("pyErrorMessage", getErrorJson(baseResult.getMessage(), baseResult.getStatus().getHttpStatus()));
            }
        } else {
            // Leaves pyHTTPResponseCode untouched; a caller passing null must set it first, as the
            // default case in doAction does.
            httpResponsePage.putString("pyErrorMessage", getErrorJson("Invalid input", PegaManagementResultBase.Status.INVALIDINPUT.getHttpStatus()));
        }
    }

    /**
     * Package-private; the cast requires mSystemStateManagementAPI to be a
     * SystemStateManagementAPI, and that API's operations API produces the JSON.
     */
    String getErrorJson(String errorMessage, int httpStatusCode) {
        return ((SystemStateManagementAPI)mSystemStateManagementAPI).getOperationsAPI().getErrorJSONMessage( errorMessage, httpStatusCode );
    }
}
