/*
 * Checks that a logout request with no signature is not reported as successful. String-answering
 * proxies stand in for the public API and the pages, and the stored SSO data lookup is overridden.
 */
package com.lanritec.belvarex.integration.engine.internal.util;

import static org.junit.Assert.assertFalse;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class PRSAMLv2UtilsTest {

  /**
   * The request XML has an issuer, name ID and session index but no signature element.
   */
  private static final String LOGOUT_REQUEST =
      "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
      + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"id1\" Version=\"2.0\""
      + " IssueInstant=\"2026-01-01T00:00:00Z\"><saml:Issuer>idp</saml:Issuer>"
      + "<saml:NameID>user</saml:NameID><samlp:SessionIndex>s1</samlp:SessionIndex>"
      + "</samlp:LogoutRequest>";

  /**
   * Any method that returns String and takes exactly one argument looks that argument up in the
   * map; every other call returns null.
   */
  private static <T> T stub(Class<T> type, final Map<String, String> strings) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            // With a single argument such as "LogoutProtocolBinding", the stub returns the
            // HTTP-POST binding URN.
            if (method.getReturnType() == String.class && args != null && args.length == 1) {
              return strings.get(args[0]);
            }
            return null;
          }
        }));
  }

  @Test
  public void unsignedLogoutRequestIsNotReportedValid() throws Exception {
    // The binding setting is the only value the tools stub supplies.
    PublicAPI tools = stub(PublicAPI.class,
        Map.of("LogoutProtocolBinding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"));
    final ClipboardPage stored = stub(ClipboardPage.class, Map.of("pyRequestorID", "requestor"));
    // The override skips the data lookup and returns a page whose pyRequestorID is "requestor".
    PRSAMLv2Utils utils = new PRSAMLv2Utils(tools) {
      @Override
      public ClipboardPage getSSODataInstance(String className, Map<String, String> propMap,
          Set<String> propertyNames) {
        return stored;
      }
    };
    String result = utils.processLogoutRequest(
        Base64.getEncoder().encodeToString(LOGOUT_REQUEST.getBytes("UTF-8")),
        stub(ClipboardPage.class, Map.<String, String>of()));
    // The request is Base64 encoded before the call, and the result is the failure message when
    // the check does not start with "Success".
    assertFalse(result, result.startsWith("Success"));
  }
}
