/*
 * Checks that the body is decoded in the charset named by Content-Type even when another parameter
 * follows it, using UTF-8 bytes of text with non-ASCII letters.
 */
package com.lanritec.platform.integrationcore.client.http;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The body of an HTTP message read as text in the charset its Content-Type names.
 */
public class HttpMessageTest {

  @Test
  public void theBodyIsReadInTheCharsetFollowedByAnotherParameter() throws Exception {
    HttpResponse response = new HttpResponse();
    response.setBody("Gr\u00fc\u00dfe".getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8; format=flowed");

    assertEquals("Gr\u00fc\u00dfe", response.getBodyAsString());
  }
}
