/*
 * Times the parts of a traced run through start and stop pairs for activities, steps, models,
 * actions and when conditions, and getElapsedLast returns a long. TracerSession's end methods for
 * activities, steps, whens, models and model actions take a TraceProfiler as an argument.
 */
package com.lanritec.belvarex.monitor.external.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface TraceProfiler
  {
  public static final String VERSION = ModuleVersion.register("$Id: TraceProfiler.java 93988 2014-06-17 07:35:04Z DevUserD $");
    public abstract void startActivity();
    public abstract void stopActivity();
    public abstract void startStep();
    public abstract void stopStep();
    public abstract void startModel();
    public abstract void stopModel();
    public abstract void startAction();
    public abstract void stopAction();
    public abstract void startWhen();
    public abstract void stopWhen();
    public abstract long getElapsedLast();
  }
