/*
 * Runs SOAPClient against a JDK HttpServer that always answers with a SOAP 1.1 Client fault and
 * status 500, recording the SOAPAction header and request body it receives. The first constructor
 * argument lists the modules to engage. Results and fault details are read back from the parameter
 * map.
 */
package com.lanritec.belvarex.integration.engine.internal.connect.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;

import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A connector's SOAP request sent to a local endpoint: the SOAP fault it answers, the
 * WS-Addressing headers of the addressing module, and a module that cannot be engaged.
 */
public class SOAPClientTest
{
  /**
   * A minimal SOAP 1.1 envelope with no Header element, so the addressing module has to create
   * one.
   */
  private static final String ENVELOPE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
      + "<soapenv:Body><getQuote/></soapenv:Body></soapenv:Envelope>";

  private HttpServer mServer;
  private String mReceivedBody;
  /**
   * Both fields stay null when nothing reaches the server.
   */
  private String mReceivedAction;

  @Before
  public void startServer() throws Exception
  {
    mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    mServer.createContext("/quote", exchange -> {
      mReceivedAction = exchange.getRequestHeaders().getFirst("SOAPAction");
      mReceivedBody = read(exchange.getRequestBody());
      byte[] fault = ("<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"><env:Body><env:Fault>"
          + "<faultcode>env:Client</faultcode><faultstring>Unknown symbol</faultstring></env:Fault></env:Body></env:Envelope>")
          .getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
      // Status 500 with a fault body, which is how a SOAP 1.1 service over HTTP reports a fault.
      exchange.sendResponseHeaders(500, fault.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(fault); }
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
    params.put("pySOAPURL", "http://localhost:" + mServer.getAddress().getPort() + "/quote");
    params.put("pySOAPAction", "urn:quotes#getQuote");
    params.put("pyRequestEnvelope", ENVELOPE);
    return params;
  }

  @Test
  public void soapFaultIsHandedBackAsFailure()
  {
    Map params = params();
    // No modules, so the envelope is sent as given.
    new SOAPClient(Collections.emptyList(), params, mock(IExecutable.class, RETURNS_DEEP_STUBS)).execute();

    // The action is sent in double quotes in the SOAPAction header.
    assertEquals("\"urn:quotes#getQuote\"", mReceivedAction);
    assertEquals("500", params.get("pyHTTPResponseCode"));
    // The fault code and fault string come from the faultcode and faultstring elements of the
    // response.
    assertEquals("env:Client", params.get("pySOAPFaultCode"));
    assertEquals("Unknown symbol", params.get("pySOAPFaultString"));
    assertEquals("Fail", params.get("statusValue"));
  }

  @Test
  public void addressingModuleAddsHeadersBeforeBody()
  {
    Map params = params();
    params.put("pyReplyTo", "http://www.w3.org/2005/08/addressing/anonymous");
    // pyReplyTo supplies the address written into wsa:ReplyTo.
    new SOAPClient(Arrays.asList("addressing"), params, mock(IExecutable.class, RETURNS_DEEP_STUBS)).execute();

    int header = mReceivedBody.indexOf("<soapenv:Header>");
    // The Header must appear after the start of the body text and before the Body element.
    assertTrue(mReceivedBody, header > 0 && header < mReceivedBody.indexOf("<soapenv:Body>"));
    // wsa:Action carries the same value as pySOAPAction.
    assertTrue(mReceivedBody.contains(">urn:quotes#getQuote</wsa:Action>"));
    assertTrue(mReceivedBody.contains("<wsa:ReplyTo xmlns:wsa=\"http://www.w3.org/2005/08/addressing\"><wsa:Address>"));
  }

  @Test
  public void addressingHeadersGoInsideAnEmptyHeader()
  {
    Map params = params();
    // Here the envelope already has an empty self-closing Header, and the addressing headers must
    // go inside it rather than into a second Header.
    params.put("pyRequestEnvelope", ENVELOPE.replace("<soapenv:Body>", "<soapenv:Header/><soapenv:Body>"));
    new SOAPClient(Arrays.asList("addressing"), params, mock(IExecutable.class, RETURNS_DEEP_STUBS)).execute();

    assertTrue(mReceivedBody, mReceivedBody.contains("<soapenv:Header><wsa:To "));
    // wsa:To comes first and wsa:MessageID last, just before the Header closes.
    assertTrue(mReceivedBody, mReceivedBody.contains("</wsa:MessageID></soapenv:Header><soapenv:Body>"));
  }

  @Test
  public void moduleThatCannotBeEngagedSendsNothing()
  {
    Map params = params();
    // rampart cannot be engaged, so the client fails before anything is sent.
    new SOAPClient(Arrays.asList("rampart"), params, mock(IExecutable.class, RETURNS_DEEP_STUBS)).execute();

    assertEquals(null, mReceivedBody);
    assertEquals("Fail", params.get("statusValue"));
    // The status message names the module that failed.
    assertEquals("SOAP module cannot be engaged: rampart", params.get("statusMessage"));
  }

  /**
   * Reads the request body to its end and decodes it as UTF-8.
   */
  private static String read(InputStream aIn) throws java.io.IOException
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] chunk = new byte[4096];
    // read returns -1 at the end of the stream, and with a non-empty buffer it never returns 0, so
    // checking for more than 0 is the same test.
    for (int n; (n = aIn.read(chunk)) > 0;)
      buf.write(chunk, 0, n);
    return new String(buf.toByteArray(), StandardCharsets.UTF_8);
  }
}
