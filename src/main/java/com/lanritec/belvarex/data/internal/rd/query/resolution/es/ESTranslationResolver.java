/*
 * Delegates resolution to a ReportTranslations instance, which translates the context's resolved
 * query against its report query definition. The boolean that instance returns becomes this
 * resolver's result. The injected no-argument constructor builds a default instance through
 * ReportTranslations.create(), while the test-visible constructor accepts one supplied by the
 * caller.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/**
 * Translation of the supported ReportDefinition constructs.
 *
 */
class ESTranslationResolver extends Resolver<ESLegacyResolvedQuery> {

    /*
     * --------------------------------------------------------------------------------
     * 					Fields
     *
     * --------------------------------------------------------------------------------
     */

    /*
     * Module Version information
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final ReportTranslations reportTranslations;

    @Inject
    ESTranslationResolver() {
        this(ReportTranslations.create());
    }

    @VisibleForTesting
    ESTranslationResolver(ReportTranslations reportTranslations) {
        // A null translations object is rejected at construction rather than on the first resolve
        // call.
        this.reportTranslations = Objects.requireNonNull(reportTranslations);
    }

    /*
     * --------------------------------------------------------------------------------
     * 					Super Override Methods
     *
     * --------------------------------------------------------------------------------
     */

    @Override
    public boolean resolve(final ReportExecutionContext<ESLegacyResolvedQuery> context) {
        // The translation outcome is returned unchanged, and unlike the set-query and sub-report
        // resolvers, no alert is emitted here.
        return reportTranslations.translateResolved(context.getResolvedQuery(), context.getDefinition());
    }
}
