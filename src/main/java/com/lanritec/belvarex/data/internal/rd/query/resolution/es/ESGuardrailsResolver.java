/*
 * Runs a fixed, non-empty list of guardrails reporting resolvers in order against the same
 * context. Anything a resolver throws is logged at debug level and ignored, and resolve returns
 * true whatever the individual results are.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * {@link Resolver} that runs the guardrails reporting resolvers, logging and ignoring their failures.
 */
public class ESGuardrailsResolver extends Resolver<ESLegacyResolvedQuery> {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper LOGGER = new LogHelper(ESGuardrailsResolver.class);

  private final Iterable<Resolver<ESLegacyResolvedQuery>> resolvers;

  public ESGuardrailsResolver(ReportingResolverProvider reportingResolverProvider) {
    this(reportingResolverProvider.getGuardrailsReportingResolvers());
  }

  @VisibleForTesting
  ESGuardrailsResolver(Iterable<Resolver<ESLegacyResolvedQuery>> resolvers) {
    // The resolvers are copied before the emptiness check, and an empty iterable throws
    // IllegalArgumentException at construction.
    this.resolvers = ImmutableList.copyOf(resolvers);
    Preconditions.checkArgument(!Iterables.isEmpty(resolvers));
  }

  @Override
  public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context) {
    resolvers.forEach(resolver -> {
      try {
        // The boolean result is ignored, and catching Throwable, errors included, keeps one
        // failing resolver from stopping the ones after it.
        resolver.resolve(context);
      } catch (Throwable e) {
        LOGGER.debug("Guardrails resolution failure.", e);
      }
    });
    return true;
  }
}
