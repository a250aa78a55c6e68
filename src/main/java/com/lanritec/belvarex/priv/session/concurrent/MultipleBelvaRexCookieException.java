/*
 * Rejects a request that carries more than one belvarex cookie; it is the
 * RestrictRequestorException flagged as a bad request, with the operator id fixed to "NA".
 */
package com.lanritec.belvarex.priv.session.concurrent;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Thrown if multiple belvarex cookie is present in the request
 */
public class MultipleBelvaRexCookieException extends RestrictRequestorException {
  private static final long serialVersionUID = 5189433990331133350L;
  public static final String COPYRIGHT = "Copyright (c) 2013 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: MultipleBelvaRexCookieException.java 0 2019-10-10 14:59:50Z - $");

  public MultipleBelvaRexCookieException(String strMsg) {
    super(strMsg, "NA", true);
  }
}
