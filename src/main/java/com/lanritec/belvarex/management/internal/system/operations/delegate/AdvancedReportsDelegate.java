/*
 * Routes advanced-report download requests from a service call to the reports API and writes the
 * byte result back onto clipboard pages. doAction reads the node, type and source parameters,
 * uppercases the step page's service action and switches on it. Some cases call the API directly,
 * while others go through small helpers that first read extra filter parameters. Every branch ends
 * in mapStringResultToResponsePage, which sets the HTTP status on the step page and writes either
 * the report content or an error JSON onto the response page.
 */
package com.lanritec.belvarex.management.internal.system.operations.delegate;

import com.lanritec.belvarex.management.internal.system.operations.AdvancedReportsAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.api.IAdvancedReportsAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public class AdvancedReportsDelegate extends SystemOperationsManagementDelegate {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final static LogHelper oLog = new LogHelper(AdvancedReportsDelegate.class);
  /**
   * Set once by the constructor. getErrorJson casts it to AdvancedReportsAPI, so any other
   * implementation makes that cast throw ClassCastException.
   */
  private IAdvancedReportsAPI mAdvancedReportsAPI;

  /**
   * doAction compares these values against the uppercased service action, so an action matches
   * only if its constant value is all upper case.
   */
  public static final String DOWNLOAD_MRU_REPORT = "DOWNLOAD_MRU_REPORT";
  public static final String DOWNLOAD_PROPERTY_REFERENCE_REPORT = "DOWNLOAD_PROPERTY_REFERNCE_REPORT";
  public static final String DOWNLOAD_CONCLUSION_REPORT = "DOWNLOAD_CONCLUSION_REPORT";
  public static final String DOWNLOAD_DATABASE_REPORT = "DOWNLOAD_DATABASE_REPORT";
  public static final String DOWNLOAD_TABLE_REPORT = "DOWNLOAD_TABLE_REPORT";
  public static final String DOWNLOAD_CLASS_REPORT = "DOWNLOAD_CLASS_REPORT";

  public AdvancedReportsDelegate(IAdvancedReportsAPI aAdvancedReportsAPI) {
    mAdvancedReportsAPI = aAdvancedReportsAPI;
  }

  @Override
  public String getObjClass() {
    return "Pega-API-System-Operations-AdvancedReport"; //$NON-NLS-1$
  }

  @Override
  protected ClipboardPage doAction(final ClipboardPage aMyStepPage, final ParameterPage aParamPage, final ClipboardPage aHttpResponsePage)
  {
    String nodeID = aParamPage.getString("NodeId");
    String typeNmae = aParamPage.getString("typeName");
    String sourceName = aParamPage.getString("sourceName");

    // The literal all, in any case, becomes All Nodes before it reaches the API; for example, ALL
    // becomes All Nodes, and any other id passes through unchanged.
    if ("all".equalsIgnoreCase(nodeID)) {
      nodeID = "All Nodes";
    }

    // Uppercasing lets download_mru_report match DOWNLOAD_MRU_REPORT.
    final String operationType = aMyStepPage.getString("pyServiceAction").toUpperCase();

    switch (operationType) {
    case DOWNLOAD_MRU_REPORT:
      // result is declared in this case and reused by the later cases, since all switch cases
      // share one scope.
      PegaManagementBytesResult result = mAdvancedReportsAPI.downloadMRUReport(nodeID);

      mapStringResultToResponsePage(aMyStepPage, aHttpResponsePage, result);
      break;
    case DOWNLOAD_CONCLUSION_REPORT:
      result = mAdvancedReportsAPI.downloadConclusionCacheReport(nodeID, typeNmae, sourceName);
      mapStringResultToResponsePage(aMyStepPage, aHttpResponsePage, result);
      break;
    case DOWNLOAD_PROPERTY_REFERENCE_REPORT:
      downloadPropertyReferenceReport(aMyStepPage, aHttpResponsePage, nodeID);
      break;
    // The database report takes no arguments, so the node, type and source parameters are unused
    // here.
    case DOWNLOAD_DATABASE_REPORT:
      result = mAdvancedReportsAPI.downloadDatabaseReport();
      mapStringResultToResponsePage(aMyStepPage, aHttpResponsePage, result);
      break;
    case DOWNLOAD_TABLE_REPORT:
      getFilterCriteriaAndDownloadTableReport(aMyStepPage, aParamPage, aHttpResponsePage);
      break;
    case DOWNLOAD_CLASS_REPORT:
      getFilterCriteriaAndDownloadClassReport(aMyStepPage, aParamPage, aHttpResponsePage);
      break;
    default:
      // The status code is set here because mapStringResultToResponsePage writes only the error
      // message for a null result.
      aMyStepPage.putString("pyHTTPResponseCode", String.valueOf(PegaManagementResultBase.Status.INVALIDINPUT.getHttpStatus()));
      mapStringResultToResponsePage(aMyStepPage, aHttpResponsePage, null);
      break;
    }

    return aHttpResponsePage;
  }

  /**
   * Reads the database, schema and table names from the parameter page and passes them straight
   * through as the report filter.
   */
  private void getFilterCriteriaAndDownloadTableReport(final ClipboardPage aMyStepPage, final ParameterPage aParamPage, final ClipboardPage aHttpResponsePage) {
    final String databaseName = aParamPage.getString("databaseName");
    final String schemaName = aParamPage.getString("schemaName");
    final String tableName = aParamPage.getString("tableName");

    PegaManagementBytesResult result = mAdvancedReportsAPI.downloadTableReport(databaseName, schemaName, tableName);
    mapStringResultToResponsePage(aMyStepPage, aHttpResponsePage, result);
  }


  /**
   * The ruleset filter is read from the parameter named ruleSetName.
   */
  private void getFilterCriteriaAndDownloadClassReport(final ClipboardPage aMyStepPage, final ParameterPage aParamPage, final ClipboardPage aHttpResponsePage) {
    final String rulesetName = aParamPage.getString("ruleSetName");

    PegaManagementBytesResult result = mAdvancedReportsAPI.downloadClassReport(rulesetName);
    mapStringResultToResponsePage(aMyStepPage, aHttpResponsePage, result);
  }

  private void downloadPropertyReferenceReport(final ClipboardPage aMyStepPage, final ClipboardPage aHttpResponsePage, String aNodeId) {
    PegaManagementBytesResult result = mAdvancedReportsAPI.downloadPropertyReferenceReport(aNodeId);
    mapStringResultToResponsePage(aMyStepPage, aHttpResponsePage, result);
  }

  /**
   * this function only work for AdvanceReport API since it has content as its result other method using json as result format.
   * @param myStepPage
   * @param httpResponsePage
   * @param baseResult result object from the API call.
   */
  private void mapStringResultToResponsePage(final ClipboardPage myStepPage, final ClipboardPage httpResponsePage, final PegaManagementBytesResult baseResult) {
    if (null != baseResult) {
      // The status code is written before the branch, so the step page carries it on success and
      // on failure alike.
      final int statusCode = baseResult.getStatus().getHttpStatus();
      myStepPage.putString("pyHTTPResponseCode", String.valueOf(statusCode));
      // 207 is HTTP Multi-Status
      if ((baseResult.getStatus() == PegaManagementResultBase.Status.SUCCESS) || (statusCode == 207)) {
        httpResponsePage.putString("pyMessage", baseResult.getResult());
      } else {
        // Errors are sent as JSON built from the result's message and the same HTTP code.
        httpResponsePage.putString("pyErrorMessage", getErrorJson(baseResult.getMessage(), baseResult.getStatus().getHttpStatus()));
      }
    } else {
      httpResponsePage.putString("pyErrorMessage", getErrorJson("Invalid input", PegaManagementResultBase.Status.INVALIDINPUT.getHttpStatus()));
    }
  }

  /**
   * Package-private; it borrows the error formatter from the operations API of the concrete
   * AdvancedReportsAPI.
   */
  String getErrorJson(final String aMessage, final int aErrorCode) {
    return ((AdvancedReportsAPI) mAdvancedReportsAPI).getOperationsAPI().getErrorJSONMessage(aMessage, aErrorCode);
  }
}
