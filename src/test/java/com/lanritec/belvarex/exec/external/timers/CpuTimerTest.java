/*
 * Captures what CpuTimer.main prints and checks each timed step's wall time against its ticks and
 * ticks per second, as well as the order of the steps.
 */
package com.lanritec.belvarex.exec.external.timers;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class CpuTimerTest
{
  /** The benchmark (the job) times its four steps, each with a wall time in seconds that is its ticks over the ticks per second. */
  @Test
  public void theBenchmarkGivesTheWallTimeOfEachStep() throws Exception
  {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    try
    {
      // Autoflush makes every println reach the buffer; the finally block restores the real stream
      // even if main throws.
      System.setOut(new PrintStream(printed, true));
      CpuTimer.main(new String[0]);
    }
    finally
    {
      System.setOut(out);
    }
    // Group 1 is the step name, then the lazy line skip reaches its Wall block, where group 2 is
    // TPS, group 3 Ticks and group 4 Seconds; for example, 5000 ticks at 1000 TPS must print 5.0
    // seconds.
    Matcher wall = Pattern.compile("timing: (.*)\n(?:.*\n)*?Wall:\n.*\n +TPS: (\\d+)\n +Ticks: (\\d+)\n +Seconds: (\\S+)\n")
        .matcher(printed.toString("UTF-8"));
    List<String> steps = new ArrayList<String>();
    while (wall.find())
    {
      steps.add(wall.group(1));
      assertEquals(wall.group(0), Long.parseLong(wall.group(3)) / (double) Long.parseLong(wall.group(2)),
          Double.parseDouble(wall.group(4)), 1e-12);
    }
    // The four steps must appear in exactly this order, and no others may match.
    assertEquals("[new CpuTimer(), CpuTimer.update(), System.currentTimeMillis, new Date()]", steps.toString());
  }
}
