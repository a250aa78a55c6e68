/*
 * Serves the module-version report download: doAction normalises the NodeId parameter and, when
 * pyServiceAction is DOWNLOAD_MODULE_VERSION in any case, asks the report API for the report. The
 * byte result's status becomes pyHTTPResponseCode on the step page. Its body goes to the response
 * page as pyMessage, or as an error JSON in pyErrorMessage. That error JSON comes from the
 * operations API reached through the concrete ModuleVersionReportAPI.
 */
package com.lanritec.belvarex.management.internal.system.operations.delegate;

import com.lanritec.belvarex.management.internal.system.operations.ModuleVersionReportAPI;
import com.lanritec.belvarex.management.internal.system.operations.SystemOperationsProviderImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase.Status;
import com.lanritec.belvarex.priv.management.api.IModuleVersionReportAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public class ModuleVersionReportDelegate extends SystemOperationsManagementDelegate
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(ModuleVersionReportDelegate.class);

  private IModuleVersionReportAPI mModuleVersionReportAPI;
  public final static String DOWNLOAD_MODULE_VERSION = "DOWNLOAD_MODULE_VERSION";

  public ModuleVersionReportDelegate()
  {
    this((ModuleVersionReportAPI) SystemOperationsProviderImpl.getInstance().getModuleVersionReportAPI());
  }

  public ModuleVersionReportDelegate(IModuleVersionReportAPI aModuleVersionReportAPI)
  {
    mModuleVersionReportAPI = aModuleVersionReportAPI;
  }

  @Override
  public String getObjClass()
  {
    return "Pega-API-System-Operations-ModuleVersionReport";
  }

  /**
   * Perform an action on an instance of a specified class
   *
   * @param aMyStepPage      class step page
   * @param aParamPage       the parameter page
   * @param aHttpResponsePage http response page
   */
  @Override
  public ClipboardPage doAction(ClipboardPage aMyStepPage, ParameterPage aParamPage, ClipboardPage aHttpResponsePage)
  {
    String nodeID = aParamPage.getString("NodeId");
    // Any case of "all" becomes "All Nodes" before reaching the report API; other values,
    // including null, pass unchanged.
    if ("all".equalsIgnoreCase(nodeID))
    {
      nodeID = "All Nodes";
    }

    switch (aMyStepPage.getString("pyServiceAction").toUpperCase())
    {
      case DOWNLOAD_MODULE_VERSION:
        PegaManagementBytesResult result = mModuleVersionReportAPI.downloadModuleVersionReport(nodeID);
        mapStringResultsToResponsePage(aMyStepPage, aHttpResponsePage, result);
        break;

      default:
        // The null mapping below sets no status code, so this line alone gives unknown actions
        // their INVALIDINPUT code.
        aMyStepPage.putString("pyHTTPResponseCode", String.valueOf(Status.INVALIDINPUT.getHttpStatus()));
        mapStringResultsToResponsePage(aMyStepPage, aHttpResponsePage, null);
        break;
    }

    return aHttpResponsePage;
  }

  public void mapStringResultsToResponsePage(ClipboardPage myStepPage, ClipboardPage httpResponsePage, PegaManagementBytesResult baseResult)
  {
    if (baseResult != null)
    {
      int statusCode = baseResult.getStatus().getHttpStatus();
      myStepPage.putString("pyHTTPResponseCode", String.valueOf(statusCode));

      // A 207 status counts as success alongside SUCCESS, so a multi-status result still publishes
      // its body as pyMessage.
      if (baseResult.getStatus() != Status.SUCCESS && statusCode != 207)
      {
        httpResponsePage.putString("pyErrorMessage", getErrorJson(baseResult.getMessage(),baseResult.getStatus().getHttpStatus()));
      }
      else
      {
        // For Success scenario, the actual stringified JSON will be in the getResult() field
        httpResponsePage.putString("pyMessage", baseResult.getResult());
      }
    }
    else
    {
      httpResponsePage.putString("pyErrorMessage", getErrorJson("Invalid input",Status.INVALIDINPUT.getHttpStatus()));
    }
  }

  /**
   * Requires the field to be a ModuleVersionReportAPI, since it casts to reach the operations
   * API's error formatter.
   */
  protected String getErrorJson(final String errorMessage,final int httpStatusCode)
  {
    return ((ModuleVersionReportAPI)mModuleVersionReportAPI).getOperationsAPI().getErrorJSONMessage(errorMessage,httpStatusCode);
  }
}
