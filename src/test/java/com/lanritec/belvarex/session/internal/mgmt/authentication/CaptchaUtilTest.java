/*
 * Drives the default CAPTCHA check through deep-stubbed authentication. The login error page asks
 * for a CAPTCHA, the requestor page holds an empty stored answer, and the request sends a
 * non-empty response, which must not validate.
 */
package com.lanritec.belvarex.session.internal.mgmt.authentication;

import static org.junit.Assert.assertFalse;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticateHTTP;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;

import org.junit.Test;

/**
 * The default CAPTCHA check of a login.
 */
public class CaptchaUtilTest
{
  @Test
  public void loginAskedForCaptchaFailsWhenNoAnswerIsStored()
  {
    // the login page asks for a CAPTCHA, but no challenge was fetched, so no answer is stored
    IAuthentication auth = mock(IAuthentication.class, RETURNS_DEEP_STUBS);
    // Deep stubs let each chained call be stubbed in one line. Here no page is found under
    // ALWAYS_CAPTCHA.
    when(auth.getThread().getPublicAPI().findPage(CaptchaUtil.ALWAYS_CAPTCHA, true)).thenReturn(null);
    when(auth.getThread().getPage(CaptchaUtil.LOGINERROR).getString(CaptchaUtil.PX_SHOW_CAPTCHA)).thenReturn("true");
    when(auth.getSecuritySettingAsString("pyCaptchaType")).thenReturn(CaptchaUtil.DEFAULT);
    when(auth.getRequestor().getRequestorPage().getString(CaptchaUtil.CAPTCHA_ANSWER)).thenReturn("");
    IAuthenticateHTTP http = mock(IAuthenticateHTTP.class);
    // Any non-empty answer would do, because it must fail against the empty stored one.
    when(http.getRequestParameter(CaptchaUtil.CAPTCHA_RESPONSE)).thenReturn("anything");

    assertFalse(CaptchaUtil.getInstance().validateCaptcha(auth, http, "user", "password"));
  }
}
