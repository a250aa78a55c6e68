/*
 * Carries a buffer and a service rule page into an EngineRunnable whose run appends a SOAP request
 * envelope for that rule to the buffer, through SOAPUtils.buildRequestEnvelope. The requestor that
 * runs it supplies the thread, always the one named STANDARD. run returns null, so the caller
 * reads the result from the buffer it passed in.
 */
package com.lanritec.belvarex.integration.engine.internal.util;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Map;

/**
 * Run with the service package's requestor locked: builds the sample SOAP request envelope of a
 * service rule into the buffer (SOAPUtils.createSOAPRequestEnvelope).
 */
class SOAPUtilsClosure implements EngineRunnable
{
  private final StringBuffer mBuf;
  private final ClipboardPage mRulePage;

  SOAPUtilsClosure(StringBuffer aBuf, ClipboardPage aRulePage)
  {
    mBuf = aBuf;
    mRulePage = aRulePage;
  }

  public Object run(IPRRequestor aRequestor, Object aCaller, Object aPage, Object[] aArguments, Map aInfo)
  {
    // The requestor's STANDARD thread must be an IPRThread for this cast to succeed.
    SOAPUtils.buildRequestEnvelope((IPRThread)aRequestor.getThread("STANDARD"), mBuf, mRulePage);
    return null;
  }
}
