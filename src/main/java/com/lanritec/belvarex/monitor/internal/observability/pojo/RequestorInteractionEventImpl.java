/*
 * Value object for a requestor interaction event, holding the requestor, its execution context and
 * a millisecond timestamp. A shorter constructor stamps the current wall-clock time and delegates
 * to the full one, which requires a non-null requestor and context. All three fields drive
 * equality, hashing and the string form.
 */
package com.lanritec.belvarex.monitor.internal.observability.pojo;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.monitor.internal.observability.event.RequestorInteractionEvent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Objects;

public class RequestorInteractionEventImpl implements RequestorInteractionEvent {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final IPRRequestor requestor;
  private final ExecutionContext executionContext;
  private final long timestamp;

  /**
   * The timestamp comes from System.currentTimeMillis, so two events built in the same millisecond
   * with equal requestor and context compare equal.
   */
  public RequestorInteractionEventImpl(IPRRequestor requestor, ExecutionContext executionContext) {
    this(requestor, executionContext, System.currentTimeMillis());
  }

  /**
   * The timestamp is taken as given with no range check; only the two references are validated.
   */
  public RequestorInteractionEventImpl(IPRRequestor requestor, ExecutionContext executionContext, long timestamp) {
    this.requestor = Objects.requireNonNull(requestor);
    this.executionContext = Objects.requireNonNull(executionContext);
    this.timestamp = timestamp;
  }

  @Override
  public IPRRequestor getRequestor() {
    return requestor;
  }

  @Override
  public ExecutionContext getExecutionContext() {
    return executionContext;
  }

  @Override
  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("requestor", requestor)
      .add("timestamp", timestamp)
      .add("ctx", executionContext)
      .toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Matches on the exact runtime class, so another RequestorInteractionEvent implementation with
    // identical values is not equal to this one.
    if (o == null || getClass() != o.getClass()) return false;
    RequestorInteractionEventImpl that = (RequestorInteractionEventImpl) o;
    return timestamp == that.timestamp &&
      Objects.equals(executionContext, that.executionContext) &&
      Objects.equals(requestor, that.requestor);
  }

  @Override
  public int hashCode() {
    return Objects.hash(requestor, executionContext, timestamp);
  }
}
