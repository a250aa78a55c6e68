/*
 * Holds, in final fields, the thread and public API an event was produced under, and is the type
 * every platform event returns as its context. Both parts are required at construction and both
 * take part in equality, hashing and the string form.
 */
package com.lanritec.belvarex.monitor.internal.observability.pojo;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Objects;

public class ExecutionContext {

  /**
   * Registered with ModuleVersion once, when the class is initialised.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final IPRThread thread;
  private final PublicAPI publicAPI;

  /**
   * Throws NullPointerException for a null thread or API, so neither getter can return null.
   */
  public ExecutionContext(IPRThread thread, PublicAPI publicAPI) {
    this.thread = Objects.requireNonNull(thread);
    this.publicAPI = Objects.requireNonNull(publicAPI);
  }

  public IPRThread getThread()
  {
    return thread;
  }

  public PublicAPI getPublicAPI()
  {
    return publicAPI;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
            .add("thread", thread)
            .add("api", publicAPI)
            .toString();
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    // Compares exact runtime classes, so a subclass instance never equals a plain ExecutionContext
    // even with the same thread and API.
    if (o == null || getClass() != o.getClass()) return false;
    ExecutionContext that = (ExecutionContext) o;
    return Objects.equals(thread, that.thread) && Objects.equals(publicAPI, that.publicAPI);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(thread, publicAPI);
  }

}
