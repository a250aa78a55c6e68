/*
 * End-to-end tests that start bin/belvarex-web as a separate process once for the class. They wait
 * for its port and then send real HTTP requests with the JDK HttpClient. The process output goes
 * to a temporary log file, which tests scan for start messages and for errors that must not
 * appear. All tests share that one server and its engine state, and after the class the process is
 * stopped and the log deleted.
 */
package com.lanritec.belvarex.web.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;

/**
 * The web start as the README runs it (bin/belvarex-web, Jetty 9.4's runner on src/main/webapp): the
 * listener starts the engine on the local database, and real HTTP requests reach the servlets.
 */
public class WebStartTest
{
  /**
   * Port 18080 and context /prweb must match the arguments given to bin/belvarex-web and the port
   * polled in start.
   */
  private static final String BASE = "http://localhost:18080/prweb";
  /**
   * The shared client has no cookie handler, so each request through it arrives without a session.
   * Like any JDK HttpClient built this way it does not follow redirects, so the 303 answers can be
   * inspected.
   */
  private static final HttpClient CLIENT = HttpClient.newHttpClient();
  private static Process web;
  private static File log;

  @BeforeClass
  public static void start() throws Exception {
    // the service package class and the Credit package, as the JSR-94 example has them
    LauncherRun.loadSql("src/test/resources/jobs/jsr94-service-postgres.sql");
    log = File.createTempFile("web", ".log");
    // redirectErrorStream merges stderr into stdout, so the one log file holds everything the
    // process prints.
    web = new ProcessBuilder("bin/belvarex-web", "--port", "18080", "--path", "/prweb")
        .redirectErrorStream(true).redirectOutput(log).start();
    // Polls once a second until the port answers, the process exits or five minutes pass. start
    // returns in every case, so a failed start shows up as failing tests carrying the log as
    // message.
    long end = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
    while (!LauncherRun.listening(18080) && web.isAlive() && System.currentTimeMillis() < end) {
      Thread.sleep(1000);
    }
  }

  @AfterClass
  public static void stop() throws Exception {
    web.destroy();
    // destroy asks the process to end; only if it is still running after 60 seconds is it killed
    // forcibly.
    if (!web.waitFor(60, TimeUnit.SECONDS)) {
      web.destroyForcibly();
    }
    log.delete();
  }

  /**
   * Reads the whole file again on each call, so the text includes everything logged by requests
   * made so far.
   */
  private static String log() throws Exception {
    return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
  }

  private static HttpResponse<String> get(String aPath) throws Exception {
    return CLIENT.send(HttpRequest.newBuilder(URI.create(BASE + aPath)).build(), HttpResponse.BodyHandlers.ofString());
  }

  @Test
  public void theListenerStartsTheEngineInTheContainer() throws Exception {
    String out = log();
    assertTrue(out, out.contains("Now starting the BelvaRex Web Tier"));
    // The engine's start message must be in the log and the not-available message absent.
    assertTrue(out, out.contains("BelvaRex engine successfully started"));
    assertTrue(out, !out.contains("BelvaRex not available"));
  }

  @Test
  public void theHealthCheckAndSnoopServletsAnswer() throws Exception {
    HttpResponse<String> health = get("/PRClusterHealth");
    assertEquals(200, health.statusCode());
    assertEquals("healthy", health.body().trim());
    HttpResponse<String> snoop = get("/PRSnoop?x=1");
    assertEquals(200, snoop.statusCode());
    assertTrue(snoop.body(), snoop.body().contains("/prweb/PRSnoop"));
  }

  @Test
  public void aRequestToTheMainServletGetsThePortalPage() throws Exception {
    // without a context in its path, the engine redirects to the requestor's access group and thread
    HttpResponse<String> r = get("/PRServlet");
    assertEquals(303, r.statusCode());
    String to = r.headers().firstValue("Location").get();
    // The Location must be BASE/PRServlet, then one non-empty path segment, then /!STANDARD with
    // an empty query.
    assertTrue(to, to.matches(BASE + "/PRServlet/[^/]+/!STANDARD\\?"));
    // there it runs the default portal Data-Portal.Show, whose stream shows the requestor's context
    HttpResponse<String> page = get(to.substring(BASE.length()));
    assertEquals(200, page.statusCode());
    assertTrue(page.body(), page.body().contains("<p>Access group: BelvaRex:Extract</p><p>Application: BelvaRex 01.01.01</p>"));
    // The message and the condition each call log(), so the message shows the log as it was read
    // at that moment.
    assertTrue(log(), !log().contains("Unable to get Java formatter bridge method"));
  }

  @Test
  public void aPostIsRedirectedWithItsDataAndTheRedirectReachesThePortal() throws Exception {
    // a browser keeps the session's cookie, so the redirect finds the post data its requestor saved
    HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    HttpResponse<String> r = browser.send(HttpRequest.newBuilder(URI.create(BASE + "/PRServlet"))
        .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("a=1")).build(),
        HttpResponse.BodyHandlers.ofString());
    assertEquals(303, r.statusCode());
    String to = r.headers().firstValue("Location").get();
    // pzPostData carries an integer that may be negative, naming the post data the requestor
    // saved.
    assertTrue(to, to.matches(BASE + "/PRServlet/[^/]+/!STANDARD\\?pzPostData=-?\\d+"));
    HttpResponse<String> page = browser.send(HttpRequest.newBuilder(URI.create(to)).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(200, page.statusCode());
    assertTrue(page.body(), page.body().contains("Access group: BelvaRex:Extract"));
  }

  @Test
  public void theSecurityManagerAndModuleServiceServletsAnswer() throws Exception {
    HttpResponse<String> secman = get("/PRSecMan");
    assertEquals(200, secman.statusCode());
    // With no security manager installed, the servlet reports that in place of a class name.
    assertTrue(secman.body(), secman.body().contains("SecurityManager is a (no security manager in use)"));
    // the module service (POJO ModuleServiceImpl) reports the registered modules the path names
    HttpResponse<String> modules = get("/PRModuleService/ModuleServiceImpl");
    assertEquals(200, modules.statusCode());
    assertTrue(modules.body(), modules.body().contains("report all entries matching: 'ModuleServiceImpl")
        && modules.body().contains("1: $Id: ModuleServiceImpl.java $"));
  }

  @Test
  public void aPathNoServletServesAndAServiceUriWithoutItsKeysAreRefused() throws Exception {
    // A path that no servlet is mapped to is answered 404.
    assertEquals(404, get("/nosuch").statusCode());
    HttpResponse<String> r = get("/PRRestService/x");
    // /x gives only one key where the service URI needs package, class and method, so the request
    // is refused with 401 before any lookup.
    assertEquals(401, r.statusCode());
    assertTrue(r.body(), r.body().contains("Request URI must contain service package, class, and method keys"));
  }

  @Test
  public void aSoapRequestReachesTheSoapServantAndGetsItsFault() throws Exception {
    String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
        + "<soapenv:Body><NoSuchMethod/></soapenv:Body></soapenv:Envelope>";
    HttpResponse<String> r = CLIENT.send(HttpRequest.newBuilder(URI.create(BASE + "/PRSOAPServlet/SOAP/NoSuchPackage/NoSuchClass/NoSuchMethod"))
        .header("Content-Type", "text/xml; charset=UTF-8").POST(HttpRequest.BodyPublishers.ofString(envelope)).build(),
        HttpResponse.BodyHandlers.ofString());
    // A SOAP fault comes back as HTTP 500 with faultcode soap:Server.
    assertEquals(500, r.statusCode());
    assertTrue(r.body(), r.body().contains("<soap:Fault>") && r.body().contains("<faultcode>soap:Server</faultcode>"));
    // the fault names the failed lookup of the service rule
    assertTrue(r.body(), r.body().contains("Failed to retrieve Rule-Service-SOAP instance NOSUCHPACKAGE.NoSuchClass.NoSuchMethod"));
    // a service type with no rule class fails the lookup before the database is asked, and the
    // requestor given back is not used again
    r = CLIENT.send(HttpRequest.newBuilder(URI.create(BASE + "/PRSOAPServlet/NoSuchType/NoSuchPackage/NoSuchClass/NoSuchMethod"))
        .header("Content-Type", "text/xml; charset=UTF-8").POST(HttpRequest.BodyPublishers.ofString(envelope)).build(),
        HttpResponse.BodyHandlers.ofString());
    assertEquals(500, r.statusCode());
    // With an unknown service type the message differs from the one above, as the lookup fails on
    // the type before any rule is read.
    assertTrue(r.body(), r.body().contains("find Rule-Service-NoSuchType instance NOSUCHPACKAGE.NoSuchClass.NoSuchMethod"));
  }

  @Test
  public void aSoapRequestForTheRuleBasesServiceGetsItsResult() throws Exception {
    // the rule base's SOAP service Greeting.Node.Hello runs its activity with the request's Name
    String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
        + "<soapenv:Body><ns:Hello xmlns:ns=\"urn:BelvaRex:SOAP:Greeting:Node\"><Name>Ada</Name></ns:Hello></soapenv:Body></soapenv:Envelope>";
    HttpResponse<String> r = CLIENT.send(HttpRequest.newBuilder(URI.create(BASE + "/PRSOAPServlet/SOAP/Greeting/Node/Hello"))
        .header("Content-Type", "text/xml; charset=UTF-8").POST(HttpRequest.BodyPublishers.ofString(envelope)).build(),
        HttpResponse.BodyHandlers.ofString());
    // The body is the assertion message, so an unexpected status shows the fault text.
    assertEquals(r.body(), 200, r.statusCode());
    assertTrue(r.body(), r.body().contains("<ns:HelloResponse xmlns:ns=\"urn:BelvaRex:SOAP:Greeting:Node\"")
        && r.body().contains("<Greeting xsi:type=\"xsd:string\">Hello, Ada, from BelvaRex (access group BelvaRex:Extract)</Greeting>"));
  }

  @Test
  public void theSoapServicesPackageAndClassServeTheirWsdl() throws Exception {
    // A ?wsdl query on the package and class path, with no method, returns the WSDL of the class's
    // operations.
    HttpResponse<String> r = get("/PRSOAPServlet/SOAP/Greeting/Node?wsdl");
    assertEquals(r.body(), 200, r.statusCode());
    assertTrue(r.body(), r.body().contains("<operation name=\"Hello\">")
        && r.body().contains("soapAction=\"urn:BelvaRex:SOAP:Greeting:Node#Hello\""));
    // nor does the start miss what it reads (the stream service's nodes, the service types, the health check's
    // stream), nor fail to time out a requestor or time out one that a thread of its own still holds
    for (String error : new String[] { "Caught exception running with the service requestor",
        "tenant visibility for the class Data-Decision-StreamService-Node", "browsing for Data-Admin-ServiceType",
        "Health check HTML-Stream-Check failed", "Error timing out requestor", "Trying to use a recycled thread" })
      assertTrue(error, !log().contains(error));
  }
}
