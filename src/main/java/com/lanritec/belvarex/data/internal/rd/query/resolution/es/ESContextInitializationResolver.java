/*
 * Prepares the execution context for the other resolvers. On every call it copies the thread's
 * time zone name into the report's basic info. When the context has no resolved query yet, it
 * clones the definition and translates its legacy report content, input page and parameter page
 * into a base searcher request. It then stores a new ESResolvedQueryImpl built from these parts. A
 * null translation throws IllegalStateException; otherwise resolve returns true.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.service.ResolutionServices;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.modules.ModulesBridge;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.pegasearch.searcher.PegaSearcherRequest;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

class ESContextInitializationResolver extends Resolver<ESLegacyResolvedQuery> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ResolutionServices services;
    private final Supplier<ModulesBridge> modulesBridgeProvider;
    private final ReportTranslations reportTranslations;

    @Inject
    ESContextInitializationResolver(ResolutionServices services) {
        // The injected constructor uses default translations and a supplier that calls
        // PRModulesProvider.get only when asked, not at construction.
        this(ReportTranslations.create(), services, () -> PRModulesProvider.get());
    }

    /**
     * Lets translations, services and the modules bridge source be supplied directly; each must be
     * non-null.
     */
    @VisibleForTesting
    ESContextInitializationResolver(ReportTranslations reportTranslations, ResolutionServices services, Supplier<ModulesBridge> modulesBridgeProvider) {
        this.reportTranslations = Objects.requireNonNull(reportTranslations);
        this.services = Objects.requireNonNull(services);
        this.modulesBridgeProvider = Objects.requireNonNull(modulesBridgeProvider);
    }

    @Override
    public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context) {
        // Runs even when a resolved query already exists, so the basic info always reflects the
        // thread's current time zone.
        context.getReportContent().getBasicInfo().setUserTimeZone(context.getPRThread().getTimeZoneName());

        // The query is created only once, so later calls keep changes that other resolvers made to
        // it.
        if (context.getResolvedQuery() == null) {
            // Translation and the new resolved query use the cloned definition rather than
            // context.getDefinition() itself.
            ReportQueryDefinition reportDefinition = (ReportQueryDefinition) context.getDefinition().clone(context.getPRThread());
            // A null request becomes an IllegalStateException with no message, which this resolver
            // does not catch.
            PegaSearcherRequest searcherRequest = Optional.ofNullable(reportTranslations.translateBase(
                    reportDefinition.getLegacyStructure(ReportContent.class),
                    reportDefinition.getInputPage(),
                    context.getParameterPage(),
                    context.getPRThread()))
                    .orElseThrow(IllegalStateException::new);

            // The supplier is passed as a method reference, so the modules bridge is fetched only
            // when the resolved query asks for it.
            context.setResolvedQuery(new ESResolvedQueryImpl(
                    services,
                    modulesBridgeProvider::get,
                    searcherRequest,
                    reportDefinition.getLegacyStructure(ReportContent.class),
                    reportDefinition,
                    context.getParameterPage(),
                    context.getPRThread()));
        }

        return true;
    }

}
