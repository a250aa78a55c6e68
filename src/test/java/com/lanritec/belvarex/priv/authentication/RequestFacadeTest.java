/*
 * Builds a RequestFacade from a map of request contents and a parameter map. It checks that
 * parameters come back as String arrays and that a POST body with no character encoding is read as
 * ISO-8859-1.
 */
package com.lanritec.belvarex.priv.authentication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class RequestFacadeTest {

  /**
   * Gives every content key a neutral value, so only the encoding, the body and the parameters
   * vary between tests. The content length is taken from the same bytes, so the two always agree.
   */
  private static RequestFacade facade(String characterEncoding, byte[] postBytes, HashMap parameters) {
    HashMap contents = new HashMap();
    contents.put("characterEncoding", characterEncoding);
    contents.put("contentLength", Integer.valueOf(postBytes.length));
    contents.put("cookiesfulldata", new HashMap());
    contents.put("headers", new HashMap());
    contents.put("isSecure", Boolean.FALSE);
    contents.put("isRequestedSessionIdFromCookie", Boolean.FALSE);
    contents.put("isRequestedSessionIdFromURL", Boolean.FALSE);
    contents.put("isRequestedSessionIdValid", Boolean.FALSE);
    contents.put("locales", new ArrayList());
    contents.put("method", "POST");
    contents.put("postDataBytes", postBytes);
    contents.put("serverPort", Integer.valueOf(8080));
    return new RequestFacade(contents, parameters);
  }

  @Test
  public void parameterMapHoldsStringArrays() {
    HashMap parameters = new HashMap();
    // A plain String is stored; getParameterMap must hand it back wrapped in a one-element array.
    parameters.put("name", "Smith");
    Map map = facade("UTF-8", new byte[0], parameters).getParameterMap();

    assertArrayEquals(new String[] { "Smith" }, (String[]) map.get("name"));
  }

  @Test
  public void bodyPostedWithoutCharsetIsReadAsIsoLatin1() throws IOException {
    // 0xE9 on its own is not valid UTF-8. Under ISO-8859-1 each byte is one character, so the line
    // reads "a=é".
    byte[] body = { 'a', '=', (byte) 0xE9 };
    RequestFacade request = facade(null, body, new HashMap());

    assertEquals("a=\u00e9", request.getReader().readLine());
  }
}
