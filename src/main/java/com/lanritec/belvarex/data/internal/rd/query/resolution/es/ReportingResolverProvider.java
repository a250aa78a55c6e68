package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;

import java.util.List;

/**
 * Supplies the resolver chains run against an Elasticsearch legacy resolved query.
 */
public interface ReportingResolverProvider
{
  /** id representing the module version. */
  String VERSION = "$Id:$";

  /** Provide Guardrails specific resolvers */
  List<Resolver<ESLegacyResolvedQuery>> getGuardrailsReportingResolvers();

  /** Provide standard report set of resolvers */
  List<Resolver<ESLegacyResolvedQuery>> getReportingResolvers(ESIndexMappingsCache esIndexMappingsCache);
}
