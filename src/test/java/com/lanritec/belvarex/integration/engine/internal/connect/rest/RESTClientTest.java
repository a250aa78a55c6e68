/*
 * Starts a JDK HttpServer on a free local port before each test. It serves one fixed JSON body
 * under /orders and records the request URI it received. Each test fills a raw parameter map, runs
 * RESTClient with a deep-stubbed IExecutable, and reads the results back from the same map.
 */
package com.lanritec.belvarex.integration.engine.internal.connect.rest;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;

import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A REST connector's request sent to a local endpoint: path placeholders and query parameters
 * filled in, the response body handed back; an unfilled placeholder sends nothing.
 */
public class RESTClientTest
{
  private HttpServer mServer;
  /**
   * JUnit makes a new instance for each test, so this starts at null and stays null unless the
   * server is reached.
   */
  private String mReceivedURI;

  @Before
  public void startServer() throws Exception
  {
    // Port 0 lets the OS pick a free port, which params() reads back through getAddress.
    mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    mServer.createContext("/orders", exchange -> {
      mReceivedURI = exchange.getRequestURI().toString();
      byte[] body = "{\"status\":\"shipped\"}".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      // The content length is given in advance from the byte count, and the body is then written
      // and closed.
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    });
    mServer.start();
  }

  @After
  public void stopServer()
  {
    mServer.stop(0);
  }

  private Map params()
  {
    Map params = new HashMap();
    // The path ends in an {orderId} placeholder that each test either fills or leaves open.
    params.put("pyResourcePath", "http://localhost:" + mServer.getAddress().getPort() + "/orders/{orderId}");
    params.put("pyHTTPMethod", "get");
    return params;
  }

  @Test
  public void placeholdersAndQueryAreFilledAndBodyHandedBack()
  {
    Map params = params();
    params.put("pyPathParameters", Collections.singletonMap("orderId", "A-17"));
    params.put("pyQueryParameters", Collections.singletonMap("fields", "status"));
    // Results are written into the map that was passed in: the response code as a String, the
    // body, and statusValue.
    new RESTClient(mock(IExecutable.class, RETURNS_DEEP_STUBS), params).execute();

    assertEquals("/orders/A-17?fields=status", mReceivedURI);
    assertEquals("200", params.get("pyHTTPResponseCode"));
    assertEquals("{\"status\":\"shipped\"}", params.get("pyResponseBody"));
    // Good marks a successful call.
    assertEquals("Good", params.get("statusValue"));
  }

  @Test
  public void unfilledPlaceholderSendsNothing()
  {
    Map params = params();
    // There is no pyPathParameters, so {orderId} stays open, no request is made, and statusValue
    // becomes Fail.
    new RESTClient(mock(IExecutable.class, RETURNS_DEEP_STUBS), params).execute();

    assertEquals(null, mReceivedURI);
    assertEquals("Fail", params.get("statusValue"));
  }

  @Test
  public void placeholderAfterAShorterValueIsFilledToo()
  {
    Map params = params();
    params.put("pyResourcePath", "http://localhost:" + mServer.getAddress().getPort() + "/orders/{orderId}/{line}");
    Map pathParams = new HashMap();
    pathParams.put("orderId", "7");
    pathParams.put("line", "2");
    params.put("pyPathParameters", pathParams);
    new RESTClient(mock(IExecutable.class, RETURNS_DEEP_STUBS), params).execute();

    assertEquals("/orders/7/2", mReceivedURI);
  }
}
