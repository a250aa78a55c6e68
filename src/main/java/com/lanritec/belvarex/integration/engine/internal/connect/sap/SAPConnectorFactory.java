/*
 * Hands out a new SAPConnector on every call, built from the connector rule page and the connect
 * method's parameter map. No state is kept between calls, so each call gets its own connector.
 */
package com.lanritec.belvarex.integration.engine.internal.connect.sap;

import com.lanritec.belvarex.integration.config.internal.connect.Connector;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Map;

/**
 * Builds the connector of a Connect-SAP rule for one call: the rule page, the step's context page
 * and the connect method's parameters (both null for a connectivity test).
 */
public class SAPConnectorFactory
{
  public Connector getSAPConnector(IPRThread aThread, ClipboardPage aConnectorPage, ClipboardPage aContextPage, Map aStepMethodsParams)
  {
    return new SAPConnector(aConnectorPage, aStepMethodsParams);
  }
}
