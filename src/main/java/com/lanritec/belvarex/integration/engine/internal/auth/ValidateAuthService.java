/*
 * Static-only validator for an authentication service page. validate always throws
 * UnsupportedOperationException naming aPageName, so it never returns true or false, and a save
 * that calls it is stopped by the exception.
 */
package com.lanritec.belvarex.integration.engine.internal.auth;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Validation of a SAML authentication service record before it is saved. The rules it applies
 * to the record's settings are held by no part of this version, so validation fails naming them
 * rather than letting an unchecked record pass.
 */
public final class ValidateAuthService
{
  private ValidateAuthService()
  {
  }

  public static boolean validate(ClipboardPage aAuthServicePage, PublicAPI aTools, String aPageName)
  {
    throw new UnsupportedOperationException("Validation of authentication service " + aPageName
        + ": the validation rules of SAML authentication service records are held by no part of this version");
  }
}
