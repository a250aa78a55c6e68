/*
 * Runs a CMIS connectivity test for a connector or server page. Each test wraps the page in a new
 * CMISConnector that is dropped afterwards.
 */
package com.lanritec.belvarex.integration.engine.internal.connect.cmis;

import com.lanritec.belvarex.priv.util.ConnectorUtilsPriv;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * CMIS helpers of the service utilities.
 */
public final class CMISUtils
{
  private CMISUtils()
  {
  }

  /**
   * Tests the CMIS server of the given connector or server page: signs in, lists the repositories
   * and opens a session, recording the steps and the status on the results page.
   */
  public static boolean testCMISConnection(ConnectorUtilsPriv aConnUtils, ClipboardPage aPrimaryPage, ClipboardPage aResultsPage)
  {
    // Any session the test opens is cached only in this connector, so later tests do not reuse it.
    return new CMISConnector(aConnUtils, aPrimaryPage).testConnection(aResultsPage);
  }
}
