/*
 * An immutable ProcessingIssueEvent holding a message, an optional cause and a required execution
 * context. Getters return the stored values, and the cause is wrapped as an Optional.
 */
package com.lanritec.belvarex.monitor.internal.observability.pojo;

import com.lanritec.belvarex.monitor.internal.observability.event.ProcessingIssueEvent;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;
import java.util.Optional;

/**
 * An issue met while processing: its message (pyMessage) and, when there is one, the throwable
 * behind it.
 */
public class ProcessingIssueEventImpl implements ProcessingIssueEvent {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String message;
    private final Throwable cause;
    private final ExecutionContext executionContext;

    public ProcessingIssueEventImpl(String message, Throwable cause, ExecutionContext executionContext) {
      this.message = message;
      this.cause = cause;
      // Only the context is checked. The message and the cause may be null, and a null message is
      // returned as null.
      this.executionContext = Objects.requireNonNull(executionContext);
    }

    @Override
    public String getMessage() {
      return message;
    }

    @Override
    public Optional<Throwable> getCause() {
      // A null cause becomes Optional.empty, so callers never receive null from this getter.
      return Optional.ofNullable(cause);
    }

    @Override
    public ExecutionContext getExecutionContext() {
      return executionContext;
    }
}
