/*
 * Starts PRCompilerEclipse as a child java process, captures its merged output in a temporary
 * file, and asserts on the exit code and the log text. run() is the only way to the child. Each
 * test passes the source directory first and then the file names.
 */
package com.lanritec.belvarex.generation.internal.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * The rule compiler's command-line job in a JVM of its own (it ends with System.exit): the source files named in a
 * directory are compiled with the Eclipse compiler; a file with an error fails the job with the compiler's message;
 * too few arguments print the usage.
 */
public class PRCompilerEclipseTest
{
  /**
   * Holds what one child run produced: its exit code and everything it wrote to stdout and stderr.
   */
  private static final class Run
  {
    int exitCode;
    String log;
  }

  private static Run run(String... aArgs) throws Exception {
    // Uses the test JVM's own java binary and class path, so the child can find PRCompilerEclipse
    // and the compiler classes.
    List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), PRCompilerEclipse.class.getName()));
    cmd.addAll(Arrays.asList(aArgs));
    File out = File.createTempFile("compiler", ".log");
    try {
      // Merging stderr into stdout puts every message in one file, so the assertions see compiler
      // errors and usage text alike.
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
      Run r = new Run();
      // After 240 seconds the child is killed and then awaited, so exitValue below has a value to
      // read; a killed run then fails the exit-code assertion, which shows whatever was logged.
      if (!p.waitFor(240, TimeUnit.SECONDS)) {
        p.destroyForcibly().waitFor();
      }
      r.exitCode = p.exitValue();
      // Read as UTF-8 before the finally block deletes the file.
      r.log = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
      return r;
    }
    finally {
      out.delete();
    }
  }

  @Test
  public void aGoodFileCompilesAndABadOneReportsItsError() throws Exception {
    Path dir = Files.createTempDirectory("compiler");
    try {
      Files.write(dir.resolve("Good.java"), "public class Good { public int f() { return 1; } }".getBytes(StandardCharsets.UTF_8));
      Files.write(dir.resolve("Bad.java"), "public class Bad { int x = undefinedName; }".getBytes(StandardCharsets.UTF_8));

      // Good is passed without .java and Bad.java with it; the class file and the expected error
      // show that both forms reach the compiler.
      Run good = run(dir.toString(), "Good");
      assertEquals(good.log, 0, good.exitCode);
      assertTrue(good.log, good.log.contains("Compilation completed"));
      // The class file may land anywhere under the directory, so the whole tree is walked.
      try (Stream<Path> files = Files.walk(dir)) {
        assertTrue(good.log, files.anyMatch(p -> p.endsWith("Good.class")));
      }

      Run bad = run(dir.toString(), "Bad.java");
      assertEquals(bad.log, 1, bad.exitCode);
      assertTrue(bad.log, bad.log.contains("Failed to compile"));
      assertTrue(bad.log, bad.log.contains("undefinedName cannot be resolved to a variable"));
    }
    finally {
      try (Stream<Path> files = Files.walk(dir)) {
        // Reverse order visits files before their parent directories, since File.delete fails on a
        // directory that is not empty.
        files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      }
    }
  }

  @Test
  public void tooFewArgumentsPrintTheUsage() throws Exception {
    // A single argument, the directory alone, is too few: the exit code is 1 and the usage text is
    // printed.
    Run r = run("/tmp");
    assertEquals(r.log, 1, r.exitCode);
    assertTrue(r.log, r.log.contains("arg2..n = name(s) of the Java source file(s) to compile"));
  }
}
