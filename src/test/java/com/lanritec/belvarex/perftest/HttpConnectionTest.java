/*
 * Starts an in-process HTTP server on a free local port that serves a frameset page with a
 * relative frame source and the frame page itself. It then points an HttpConnection at it and runs
 * one message. The handler counts only frame responses, so the count shows whether the relative
 * source was followed against the main page's directory.
 */
package com.lanritec.belvarex.perftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HttpConnectionTest
{
  @Test
  public void followsARelativeFrameSourceAgainstThePageItCameFrom() throws Exception {
    AtomicInteger frameRequests = new AtomicInteger();
    // Port 0 lets the system choose a free port, which the base URL below reads back from the
    // server address.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    // Every path under the context gets an answer: a path ending in /frame.html gets the frame,
    // and any other path gets the frameset. A frame source resolved outside /prweb/ reaches no
    // handler, so the count stays at 0.
    server.createContext("/prweb/", exchange -> {
      String page = exchange.getRequestURI().getPath().endsWith("/frame.html") ? "<html>frame</html>"
          : "<html><frameset rows=\"*\"><frame src=\"frame.html\"></frameset></html>";
      if (page.contains(">frame<")) {
        frameRequests.incrementAndGet();
      }
      byte[] body = page.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      HttpConnection hc = new HttpConnection();
      hc.setBaseURL("http://localhost:" + server.getAddress().getPort() + "/prweb");
      hc.setDocument("main.html");
      hc.setMethod("GET");
      hc.setHeaders(new HashMap());
      hc.setPostValues(new HashMap());
      // The PrintStream flushes on each write, so the log text is complete when it serves as the
      // assertion message below.
      hc.setLogStream(new PrintStream(log, true));
      hc.setTestResult(new TestResult());

      // A run that fails shows what the connection logged.
      assertTrue(log.toString(), hc.doOneMessage());
      assertEquals(1, frameRequests.get());
    }
    finally {
      // A delay of 0 stops the server at once, whether or not the assertions passed.
      server.stop(0);
    }
  }
}
