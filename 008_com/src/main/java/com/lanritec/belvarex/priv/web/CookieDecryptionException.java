/*
 * Reports a cookie decryption failure as an HTTP operation error, passing its status and message
 * to HTTPOperationException, which checks that the status is 4xx or 5xx.
 */
package com.lanritec.belvarex.priv.web;

import com.lanritec.belvarex.priv.ModuleVersion;

public class CookieDecryptionException extends HTTPOperationException
{
  private static final String VERSION = ModuleVersion.register("$Id: CookieDecryptionException.java $");
  private static final long serialVersionUID = -3364820467830763262L;

  public CookieDecryptionException(int aHTTPErrorStatus, String aErrorMessage)
  {
    super(aHTTPErrorStatus, aErrorMessage);
  }

}
