/*
 * Concrete builder for the plain DefaultQueryRuntimeContext. The base builder holds all settings;
 * this class only fixes the type parameters and builds the context from itself.
 */
package com.lanritec.platform.logicalqueryservice.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.logicalqueryservice.AbstractQueryRuntimeContextBuilder;
import com.lanritec.platform.logicalqueryservice.DefaultQueryRuntimeContext;

/**
 * Builder of the runtime context that callers of the logical query service fill (parameters,
 * services, alert observers) before a query runs; each store's transformer turns it into its own.
 */
public class LogicalQueryContextBuilder
    extends AbstractQueryRuntimeContextBuilder<DefaultQueryRuntimeContext, LogicalQueryContextBuilder> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public LogicalQueryContextBuilder() {
    // Passes 0 to the base builder, as the store builders do.
    super(0);
  }

  @Override
  public DefaultQueryRuntimeContext build() {
    // Each call creates a new context from the builder's current state, so one builder can produce
    // several contexts.
    return new DefaultQueryRuntimeContext(this);
  }
}
