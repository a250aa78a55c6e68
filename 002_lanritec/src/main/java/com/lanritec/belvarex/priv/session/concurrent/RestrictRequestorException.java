/*
 * Runtime exception that carries, besides its message, the operator id of the restricted requestor
 * and a flag that marks whether the request itself was malformed; each session subclass fixes that
 * flag for its own cause.
 */
package com.lanritec.belvarex.priv.session.concurrent;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

public class RestrictRequestorException extends PRRuntimeException {

  public static final String VERSION = ModuleVersion.register("$Id: RestrictRequestorException.java 0 2019-10-10 14:59:50Z - $");

  private static final long serialVersionUID = -3959815200954725645L;

  private final String mOperatorId;
  private final boolean isBadRequest;

  /**
   * Both extra values are stored as given, with no null check; the session subclasses pass "NA"
   * when no operator id is supplied.
   */
  public RestrictRequestorException(String strMsg, String operatorID, boolean bBadRequest) {
    super(strMsg);
    mOperatorId = operatorID;
    isBadRequest = bBadRequest;
  }

  public String getOperatorId() {
    return mOperatorId;
  }

  public boolean isBadRequest() {
    return isBadRequest;
  }

}
