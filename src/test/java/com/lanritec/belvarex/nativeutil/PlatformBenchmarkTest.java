/*
 * Starts PlatformBenchmark and ProfileAgent through LauncherRun and matches their logged output.
 */
package com.lanritec.belvarex.nativeutil;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;

/**
 * The platform benchmark through the launcher on the engine's CPU timer: the four loops are timed with
 * the process CPU they took (counts of their own, so no rating); the profile agent, without its native
 * library, says so.
 */
public class PlatformBenchmarkTest
{
  @Test
  public void timesTheLoopsWithTheirProcessCpu() throws Exception {
    // Small loop counts keep the run short, and each flag picks one of the four loops.
    LauncherRun r = LauncherRun.run(PlatformBenchmark.class.getName(), "-iop", "1000000", "-fop", "1000000",
        "-sop", "1000000", "-cop", "1000", "-float", "-swap", "-int", "-copy");
    // (?s) lets .* span lines. Total time and Total CPU must be on consecutive lines, followed by
    // the note. The log is the failure message.
    assertTrue(r.log, r.log.matches("(?s).*Total time \\.+ \\d+\\(ms\\)\nTotal CPU  \\.+ \\d+\\(ms\\) .*%CPU\n"
        + "Note: CPU rating not shown.*"));
  }

  @Test
  public void theProfileAgentHasNoNativeLibrary() throws Exception {
    LauncherRun r = LauncherRun.run(ProfileAgent.class.getName());
    // The log must state that ProfileAgent's native support is not available.
    assertTrue(r.log, r.log.contains("ProfileAgent native support not available."));
  }
}
