/*
 * Runs the script runner through a separate launcher run against an in-process server that answers
 * every request under /prweb/ with a 200 and a fixed body. It then checks the exit code, two log
 * lines, the number of requests the server saw and two rows of the CSV file. The server and the
 * temporary CSV path are shared only within the one test and are cleaned up in the finally block.
 */
package com.lanritec.belvarex.perftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;
import com.sun.net.httpserver.HttpServer;

/**
 * The performance script runner through the launcher, on the shipped script pointed at a server of the
 * test's own: the baseline and two scored tests each send their priming and 20 timed requests, the
 * PUT test is refused by the script check, and the scores are written to the CSV file.
 */
public class ScriptRunnerTest
{
  @Test
  public void runsTheTestsOfTheScript() throws Exception {
    AtomicInteger requests = new AtomicInteger();
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/prweb/", exchange -> {
      // Priming requests are counted too, so each test that reaches the server adds one priming
      // request plus its twenty timed ones.
      requests.incrementAndGet();
      byte[] body = "healthy".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    File csv = File.createTempFile("perftest", ".csv");
    // Only the name is kept. The file is deleted, so the runner creates it, and it is deleted
    // again in the finally block.
    csv.delete();
    try {
      LauncherRun r = LauncherRun.run(ScriptRunner.class.getName(), "src/test/resources/tools/perftest/health.xml",
          "-h", "http://localhost:" + server.getAddress().getPort() + "/prweb", "-f", csv.getPath());
      assertEquals(r.log, 0, r.exitCode);
      assertTrue(r.log, r.log.contains("Configuration problem for test 4: unsupported HTTP method"));
      assertTrue(r.log, r.log.contains("2 tests completed and contributing to overall score"));
      // 3 * 21 = 63: the baseline and the two scored tests each send 21 requests, and the refused
      // PUT test sends none.
      assertEquals(3 * 21, requests.get());
      String written = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
      assertTrue(written, written.contains("\nSnoop with a form,"));
      // (?s) lets .* span line breaks, so the row may sit anywhere after the header. It must start
      // a line and end with a line break. Only the \d+ columns may vary between runs; the other
      // columns are fixed literals.
      assertTrue(written, written.matches("(?s).*\nCluster health,[^\n]*,20,0,\\d+,260,0,\\d+,13\n.*"));
    }
    finally {
      server.stop(0);
      csv.delete();
    }
  }
}
