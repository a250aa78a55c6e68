/*
 * Begins or cancels quiesce for the node named by pySystemNodeId on the step page, through a
 * QuiesceManagementAPI built on the cluster remote execution adapter. The result is written out by
 * the inherited mapStringResultsToResponsePage.
 */
package com.lanritec.belvarex.management.internal.system.operations.delegate;

import com.lanritec.belvarex.management.internal.system.operations.QuiesceManagementAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.modules.PRModulesProvider;

public class QuiesceManagementDelegate extends SystemOperationsManagementDelegate {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private QuiesceManagementAPI api;

  private static final String  SERVICE_ACTION_QUIESCE   ="QUIESCE";
  private static final String  SERVICE_ACTION_UNQUIESCE ="UNQUIESCE";

  public QuiesceManagementDelegate(){
    this(new QuiesceManagementAPI(PRModulesProvider.get().getClusterRemoteExecutionAdapter()));
  }

  public QuiesceManagementDelegate(QuiesceManagementAPI api){
    this.api = api;
  }

  @Override
  protected ClipboardPage doAction(ClipboardPage myStepPage, ParameterPage aParamPage,
      ClipboardPage httpResponsePage) {

    // Stays null for an unknown action. In that case the default branch writes the INVALIDINPUT
    // status before the shared mapper runs.
    PegaManagementStringResult result = null;

    String serviceAction = myStepPage.getString("pyServiceAction").toUpperCase();

    switch (serviceAction) {
      case SERVICE_ACTION_QUIESCE:
        // The node id comes from the step page, not from the parameter page that the other
        // delegates read.
        result = api.beginQuiesce(myStepPage.getString("pySystemNodeId"));
        break;
      case SERVICE_ACTION_UNQUIESCE:
        result = api.cancelQuiesce(myStepPage.getString("pySystemNodeId"));
        break;
      default:
        myStepPage.putString("pyHTTPResponseCode",
            String.valueOf(PegaManagementResultBase.Status.INVALIDINPUT.getHttpStatus()));
    }
    mapStringResultsToResponsePage(myStepPage, httpResponsePage, result);
    return httpResponsePage;
  }

  @Override
  public String getObjClass() {
    return "Pega-API-System-Operations-Quiesce-";
  }
}
