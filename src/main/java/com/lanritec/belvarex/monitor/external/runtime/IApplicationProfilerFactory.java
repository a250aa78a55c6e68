/*
 * A pooled source of profilers: callers take one with acquire, by executable or by thread, and
 * give the same profiler back through release so the pool can hand it out again.
 */
package com.lanritec.belvarex.monitor.external.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

/**
 * Pool of the application profilers that profile a thread's rule executions, one profiler an
 * activity level.
 */
public interface IApplicationProfilerFactory
{
  /**
   * Registered when the interface is initialized, like the version constants of the other monitor
   * interfaces.
   */
  public static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * A profiler for the rule execution of an executable.
   */
  public ApplicationProfiler acquire(IExecutable aExecutable);

  /**
   * A profiler for a thread outside any rule execution.
   */
  public ApplicationProfiler acquire(PRThread aContext);

  /**
   * Gives a profiler back to the pool.
   */
  public void release(ApplicationProfiler aProfiler);
}
