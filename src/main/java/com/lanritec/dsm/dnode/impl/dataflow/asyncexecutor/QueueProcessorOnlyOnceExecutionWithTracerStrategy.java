/*
 * Decorates another queue processor execution strategy so that only execute() is traced. It starts
 * the tracer session for tracerKey with a five-second client wait, runs the delegate's execute,
 * and always ends the session with the source requestor ID. before, run, after and init are passed
 * to the delegate unchanged, and calling them in order remains the caller's job.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.TimeCounter;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Wraps a queue processor execution strategy while its source requestor is being traced: the
 * tracer session of the session rack key is started before the wrapped execution and ended after
 * it, even when the execution throws. The other steps go to the wrapped strategy.
 */
public class QueueProcessorOnlyOnceExecutionWithTracerStrategy implements IQueueProcessorExecutionStrategy {

  private static final String VERSION = ModuleVersion.register("$Id: $");

  /**
   * How long the client is waited for to join the tracer session.
   */
  static final long TRACER_CLIENT_WAIT_MILLIS = TimeUnit.SECONDS.toMillis(5);

  private final PRSessionProviderForModules prSessionProvider;
  private final IQueueProcessorExecutionStrategy delegate;
  private final String sourceRequestorID;
  private final TracerUtilsForQueueProcessor tracerUtils;
  private final String tracerKey;
  private final PublicAPI tools;

  public QueueProcessorOnlyOnceExecutionWithTracerStrategy(PRSessionProviderForModules prSessionProvider,
      IQueueProcessorExecutionStrategy delegate, String sourceRequestorID, TracerUtilsForQueueProcessor tracerUtils,
      String tracerKey, PublicAPI tools) {
    // Only the session provider is null-checked, so construction fails at once without it; the
    // other arguments are stored as given.
    this.prSessionProvider = Objects.requireNonNull(prSessionProvider);
    this.delegate = delegate;
    this.sourceRequestorID = sourceRequestorID;
    this.tracerUtils = tracerUtils;
    this.tracerKey = tracerKey;
    this.tools = tools;
  }

  @Override
  public void execute() {
    // A new TimeCounter is made on every call, so each execution gets its own 5,000 ms budget for
    // the client to join.
    TracerSession session = tracerUtils.startTracerSession(tools, tracerKey, new TimeCounter(TRACER_CLIENT_WAIT_MILLIS));
    try {
      delegate.execute();
    } finally {
      // The session returned by the start call is the one ended, together with the source
      // requestor ID and the same tracer key.
      tracerUtils.endTracerSession(tools, sourceRequestorID, session, tracerKey);
    }
  }

  /**
   * This and the next three methods are plain pass-throughs; no tracing happens around them.
   */
  @Override
  public void before() {
    delegate.before();
  }

  @Override
  public void run() {
    delegate.run();
  }

  @Override
  public void after() {
    delegate.after();
  }

  @Override
  public void init() {
    delegate.init();
  }
}
