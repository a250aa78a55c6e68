/*
 * Accepts a service definition unless its state matches, ignoring case, one of three run-state
 * names treated as not active: shutting down, quiesce complete or stopped.
 */
package com.lanritec.platform.executor.util.map.updater.filter;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.platform.serviceregistry.ServiceDefinition;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * Represents a {@link Predicate} implementation which includes only active services in the query.
 *
 */
public class ActiveServiceDefinitionFilter implements Predicate<ServiceDefinition>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final Collection<String> NOT_ACTIVE_SATES = ImmutableSet.of(
      PegaNode.RunState.shuttingDown.name(),
      PegaNode.RunState.quiesceComplete.name(),
      PegaNode.RunState.stopped.name()
  );

  @Override
  public boolean test(ServiceDefinition serviceDefinition)
  {
    String state = serviceDefinition.getState().get();
    // Any state that matches none of the three names, including an unrecognised value, passes the
    // filter.
    return NOT_ACTIVE_SATES.stream().noneMatch(blackListed -> blackListed.equalsIgnoreCase(state));
  }
}
