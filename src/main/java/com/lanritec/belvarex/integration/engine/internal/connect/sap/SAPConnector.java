/*
 * Calls one SAP remote function per invoke. getDestination resolves the destination name, and the
 * function is looked up in that destination's repository. Import parameters are copied from
 * same-named properties of the context page, the function executes, and every export parameter is
 * written back to the page as a string. A connectivity test pings the destination and records one
 * step and the status on the results page.
 */
package com.lanritec.belvarex.integration.engine.internal.connect.sap;

import com.lanritec.belvarex.integration.config.internal.connect.Connector;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.services.ConnectorException;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoParameterList;

import java.util.Map;

/**
 * Connector of a Connect-SAP rule through SAP's Java Connector (JCo): the destination is the
 * connect method's EndPointURL (else the rule's pyEndPointURL), the remote function the rule's
 * pyFunctionName. The function's import parameters are taken from the context page's properties
 * of the same names, its export parameters are put back on it. IDoc rules (pyType IDoc) need SAP's
 * IDoc class library, which no registry serves.
 */
class SAPConnector implements Connector
{
  private final ClipboardPage mConnector;
  /**
   * Only the EndPointURL entry of these constructor parameters is ever read; invoke's own
   * parameters play no part in choosing the destination.
   */
  private final Map mParams;

  SAPConnector(ClipboardPage aConnector, Map aParams)
  {
    // A null page is rejected up front, because every later step reads rule properties from it.
    if (aConnector == null)
      throw new ConnectorException("Constructed a SAP connector without a connector page.");
    mConnector = aConnector;
    mParams = aParams;
  }

  public String getPegaConnectorClass()
  {
    return "Rule-Connect-SAP";
  }

  public String getPageClass()
  {
    return mConnector.getClassName();
  }

  private JCoDestination getDestination() throws JCoException
  {
    Object endPoint = mParams == null ? null : mParams.get("EndPointURL");
    // A non-empty EndPointURL parameter wins. Example: a parameter value ERP selects destination
    // ERP whatever the rule holds. An empty or missing parameter falls back to the rule's
    // pyEndPointURL.
    String name = endPoint != null && endPoint.toString().length() > 0 ? endPoint.toString() : mConnector.getString("pyEndPointURL");
    if (name.length() == 0)
      throw new ConnectorException("No SAP destination given for " + mConnector.getString("pyRuleName"));
    return JCoDestinationManager.getDestination(name);
  }

  public ClipboardPage invoke(ClipboardPage aPage, Map<String, Object> aParams) throws ConnectorException
  {
    // IDoc rules are refused before any destination is looked up.
    if ("IDoc".equals(mConnector.getString("pyType")))
      throw new ConnectorException("Sending IDocs needs SAP's IDoc class library, which is not part of this build");
    String functionName = mConnector.getString("pyFunctionName");
    try
    {
      JCoDestination destination = getDestination();
      JCoFunction function = destination.getRepository().getFunction(functionName);
      // This ConnectorException is unchecked, so the JCoException handler below does not catch it,
      // and it reaches the caller unwrapped.
      if (function == null)
        throw new ConnectorException("SAP function " + functionName + " not found");

      JCoParameterList imports = function.getImportParameterList();
      if (imports != null && aPage != null)
      {
        JCoListMetaData meta = imports.getListMetaData();
        for (int i = 0; i < meta.getFieldCount(); i++)
        {
          // Only properties present on the page are set. Import fields with no matching property
          // keep the function's defaults, and values are passed as strings for JCo to convert.
          ClipboardProperty prop = aPage.getIfPresent(meta.getName(i));
          if (prop != null)
            imports.setValue(meta.getName(i), prop.getStringValue());
        }
      }
      function.execute(destination);
      JCoParameterList exports = function.getExportParameterList();
      if (exports != null && aPage != null)
      {
        JCoListMetaData meta = exports.getListMetaData();
        for (int i = 0; i < meta.getFieldCount(); i++)
        {
          Object value = exports.getValue(meta.getName(i));
          // Every export field overwrites the page property of the same name, and a null value is
          // written as "". With a null page nothing is copied and null is returned.
          aPage.putString(meta.getName(i), value == null ? "" : value.toString());
        }
      }
      return aPage;
    }
    catch (JCoException ex)
    {
      throw new ConnectorException("SAP call of " + functionName + " failed: " + ex.getMessage(), ex);
    }
  }

  /** Pings the destination, recording the status on the results page. */
  public boolean testConnection(ClipboardPage aResultsPage)
  {
    ClipboardPage step = ConnectivityUtils.createStepPage(aResultsPage, "Reach SAP destination");
    try
    {
      ConnectivityUtils.markStepFailed(step);
      // Any exception, including a missing destination name, is caught below. The step then stays
      // failed and the status reads as a failure.
      getDestination().ping();
      ConnectivityUtils.markStepPassed(step);
      ConnectivityUtils.setStatusValue(aResultsPage, "Good");
      ConnectivityUtils.setStatusMessage(aResultsPage, "The SAP destination answered.");
      return true;
    }
    catch (Exception ex)
    {
      // toString puts the exception class before its message in the status message.
      ConnectivityUtils.setStatusValue(aResultsPage, "FAIL: Exception");
      ConnectivityUtils.setStatusMessage(aResultsPage, ex.toString());
      return false;
    }
  }
}
