/*
 * Turns a Throwable into the text printStackTrace writes. The overload without arguments captures
 * the calling thread's stack by creating a Throwable, removing its own frame, and formatting the
 * rest the same way.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Renders stack traces as text, for logs, error pages and diagnostic properties.
 */
public final class StackTrace
{
  public static final String VERSION = ModuleVersion.register("$Id: StackTrace.java 0 2019-10-10 14:59:41Z - $");

  /**
   * The private constructor prevents instantiation, because every member is static.
   */
  private StackTrace()
  {
  }

  /**
   * The stack of the calling thread at the point of the call, as printed for an exception,
   * without the frames of this class.
   */
  public static String getStackTrace()
  {
    Throwable here = new Throwable("Stack trace");
    StackTraceElement[] frames = here.getStackTrace();
    // Frame 0 is this method.
    StackTraceElement[] callers = new StackTraceElement[Math.max(frames.length - 1, 0)];
    // The copy starts at frames.length - callers.length, which is 1 when frames exist. For 5
    // frames that skips frame 0 and copies frames 1 to 4.
    System.arraycopy(frames, frames.length - callers.length, callers, 0, callers.length);
    here.setStackTrace(callers);
    return getStackTrace(here);
  }

  /**
   * The exception with its stack and causes, as printStackTrace writes them; an empty string
   * for null.
   */
  public static String getStackTrace(Throwable aThrowable)
  {
    // A null throwable gives "" instead of an exception.
    if (aThrowable == null) {
      return "";
    }
    StringWriter out = new StringWriter();
    PrintWriter writer = new PrintWriter(out);
    aThrowable.printStackTrace(writer);
    // Flushing before toString makes sure everything written to the PrintWriter has reached the
    // StringWriter.
    writer.flush();
    return out.toString();
  }
}
