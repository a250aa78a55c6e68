/*
 * Pulse listener that routes queue processor events to the registrar, marking each call with
 * whether the event came from another node. It does nothing while the async executor is disabled,
 * or when the event lacks a type or a purpose. Registrar failures are logged, not rethrown.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.PulseEvent;
import com.lanritec.platform.executor.PulseListener;
import com.lanritec.platform.executor.internal.config.ModeConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorException;

import java.util.Objects;

import javax.inject.Inject;

/**
 * Applies the pulse events meant for the queue processors (see
 * PulseEvent.isPulseMessageForQueueProcessor) to their registrations: a change of the ruleset
 * context validates and re-registers them all; a saved queue processor rule is registered again
 * from its new definition; a deleted one is registered again, which drops its configuration and
 * deletes its data flow runs.
 */
public class QueueProcessorPulseListener implements PulseListener {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(QueueProcessorPulseListener.class);

  private final QueueProcessorRegistrarInternal registrar;

  private final ModeConfig modeConfig;

  @Inject
  public QueueProcessorPulseListener(QueueProcessorRegistrarInternal registrar, ModeConfig modeConfig) {
    this.registrar = Objects.requireNonNull(registrar);
    this.modeConfig = Objects.requireNonNull(modeConfig);
  }

  @Override
  public void processPulseEvent(PulseEvent event) {
    // As for the job scheduler, nothing is applied while the async executor service is disabled.
    if (!modeConfig.isAsyncExecutorEnabled()) {
      oLog.debug("Queue processor pulse processing is being skipped due to: %s", modeConfig.getDisableReason());
      return;
    }
    // The purpose is required even for a ruleset context change, which does not use it.
    if (event.getEventType() == null || event.getPurpose() == null) {
      return;
    }
    try {
      switch (event.getEventType()) {
        case RULESET_CONTEXT_CHANGE:
          // The purpose is not passed on, and every queue processor is validated and registered
          // again.
          registrar.validateAndReRegisterAllQueueProcessors(event.isFromARemoteNode());
          break;
        case CREATE_OR_UPDATE_JOB:
          registrar.registerQueueProcessor(event.getPurpose(), event.isFromARemoteNode(), false);
          break;
        case CANCEL_JOB:
          // The same call as for a save, with the last flag set to true for a deleted rule.
          registrar.registerQueueProcessor(event.getPurpose(), event.isFromARemoteNode(), true);
          break;
        default:
          // An unknown type throws IllegalArgumentException, which the catch below does not take,
          // so it reaches the caller.
          throw new IllegalArgumentException("Unknown pulse event type " + event.getEventType());
      }
    } catch (QueueProcessorException e) {
      // Only QueueProcessorException is caught. The event is logged and is not retried here.
      oLog.error("Failed to apply the pulse event " + event + " to the queue processors", e);
    }
  }
}
