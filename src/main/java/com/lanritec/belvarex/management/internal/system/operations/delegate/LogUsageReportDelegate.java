/*
 * Serves the log-usage report download: doAction reads NodeId, startTime and stopTime from the
 * parameter page and, when pyServiceAction is DOWNLOAD_LOG_USAGE in any case, passes them
 * unchanged to the report API. The byte result's status becomes pyHTTPResponseCode on the step
 * page. Its body goes to the response page as pyMessage, or as an error JSON in pyErrorMessage.
 * That error JSON comes from the operations API reached through the concrete LogUsageReportAPI.
 */
package com.lanritec.belvarex.management.internal.system.operations.delegate;

import com.lanritec.belvarex.management.internal.system.operations.LogUsageReportAPI;
import com.lanritec.belvarex.management.internal.system.operations.SystemOperationsProviderImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase.Status;
import com.lanritec.belvarex.priv.management.api.ILogUsageReportAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public class LogUsageReportDelegate extends SystemOperationsManagementDelegate
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(LogUsageReportDelegate.class);

  /**
   * getErrorJson casts this to LogUsageReportAPI, so that method requires this concrete type.
   */
  private ILogUsageReportAPI mLogUsageReportAPI;
  public final static String DOWNLOAD_LOG_USAGE = "DOWNLOAD_LOG_USAGE";

  public LogUsageReportDelegate()
  {
    this((LogUsageReportAPI) SystemOperationsProviderImpl.getInstance().getLogUsageReportAPI());
  }

  public LogUsageReportDelegate(ILogUsageReportAPI aLogUsageReportAPI)
  {
    mLogUsageReportAPI = aLogUsageReportAPI;
  }

  @Override
  public String getObjClass()
  {
    return "Pega-API-System-Operations-LogUsageReport";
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
    final String nodeID = aParamPage.getString("NodeId");
    final String startTime = aParamPage.getString("startTime");
    final String stopTime = aParamPage.getString("stopTime");
    
    switch (aMyStepPage.getString("pyServiceAction").toUpperCase())
    {
      case DOWNLOAD_LOG_USAGE:
        downloadLogUsageReport(aMyStepPage, aHttpResponsePage, nodeID, startTime, stopTime);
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

  private void downloadLogUsageReport(ClipboardPage aMyStepPage, ClipboardPage aHttpResponsePage, final String aNodeId, final String startTime, final String stopTime)
  {
    PegaManagementBytesResult result = mLogUsageReportAPI.downloadLogUsageReport(aNodeId, startTime, stopTime);
    mapStringResultsToResponsePage(aMyStepPage, aHttpResponsePage, result);
  }

  private void mapStringResultsToResponsePage(ClipboardPage myStepPage, ClipboardPage httpResponsePage, PegaManagementBytesResult baseResult)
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
   * Package-private; hands error formatting to the operations API of the concrete
   * LogUsageReportAPI.
   */
  String getErrorJson(final String errorMessage,final int httpStatusCode)
  {
    return ((LogUsageReportAPI)mLogUsageReportAPI).getOperationsAPI().getErrorJSONMessage(errorMessage,httpStatusCode);
  }
}
