/*
 * Every run variant goes through start, which builds the child command line, captures standard
 * output and error together in a temporary file, and returns them with the exit code. loadSql and
 * listening work on the local database and local ports independently of any run.
 */
package com.lanritec.belvarex.pub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a class of the program through the launcher in a JVM of its own, as bin/belvarex runs it (the
 * jobs end with System.exit), and loads a job's input rows into the local database.
 */
public final class LauncherRun
{
  public final int exitCode;
  /**
   * Standard output and error of the child, interleaved as they were written.
   */
  public final String log;

  private LauncherRun(int aExitCode, String aLog) {
    exitCode = aExitCode;
    log = aLog;
  }

  public static LauncherRun run(String aClassName, String... aArgs) throws Exception {
    return runWithConfig(null, aClassName, aArgs);
  }

  /** As run, with the engine's settings file aConfig (the system property belvarex.config) when not null. */
  public static LauncherRun runWithConfig(String aConfig, String aClassName, String... aArgs) throws Exception {
    return start(aConfig, null, aClassName, aArgs);
  }

  /** As run, with aInput as the program's standard input (closed after it). */
  public static LauncherRun runWithInput(String aInput, String aClassName, String... aArgs) throws Exception {
    return start(null, aInput, aClassName, aArgs);
  }

  private static LauncherRun start(String aConfig, String aInput, String aClassName, String... aArgs) throws Exception {
    // The child uses this test JVM's java binary and class path; the add-opens flags open
    // java.lang and java.util to reflection from classpath code.
    List<String> cmd = new ArrayList<String>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED", "-cp", System.getProperty("java.class.path")));
    if (aConfig != null) {
      cmd.add("-Dbelvarex.config=" + aConfig);
    }
    cmd.addAll(Arrays.asList("com.lanritec.belvarex.pub.BelvaRex", aClassName));
    cmd.addAll(Arrays.asList(aArgs));
    File out = File.createTempFile("launcher", ".log");
    try {
      // Merging error into output keeps the order of both streams in one log, and writing to a
      // file means the child never waits on an unread pipe.
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
      if (aInput != null) {
        // Closing the stream gives the child end of input, so a program that reads standard input
        // to its end can finish.
        try (OutputStream in = p.getOutputStream()) {
          in.write(aInput.getBytes(StandardCharsets.UTF_8));
        }
      }
      // A child still running after 240 seconds is killed, and the test fails with the output it
      // wrote so far.
      if (!p.waitFor(240, TimeUnit.SECONDS)) {
        p.destroyForcibly();
        throw new AssertionError(aClassName + " did not end: " + new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
      }
      return new LauncherRun(p.exitValue(), new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }
    finally {
      // The log file is deleted on every path, after its text has been read.
      out.delete();
    }
  }

  public static void loadSql(String aFile) throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/belvarex", "belvarex", "belvarex");
         Statement s = c.createStatement()) {
      // The whole file is passed to a single execute call against the local belvarex database.
      s.execute(new String(Files.readAllBytes(Paths.get(aFile)), StandardCharsets.UTF_8));
    }
  }

  /** Whether a server accepts connections on the local port: the web start opens its port once its web application is up. */
  public static boolean listening(int aPort) {
    try (Socket s = new Socket("localhost", aPort)) {
      return true;
    }
    catch (IOException e) {
      return false;
    }
  }
}
