/*
 * Hands ES resolution to a ReportTranslations instance and returns its boolean unchanged for the
 * context's resolved query and definition.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/**
 * Translation resolver.
 */
@SuppressWarnings("PMD.CommentRequired")
class ESTranslationResolver extends Resolver<ESLegacyResolvedQuery> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ReportTranslations reportTranslations;

    /**
     * The injection constructor builds its default translator with ReportTranslations.create().
     */
    @Inject
    ESTranslationResolver() {
        this(ReportTranslations.create());
    }

    @VisibleForTesting
    ESTranslationResolver(ReportTranslations reportTranslations) {
        // A null translator fails here with NullPointerException at construction, not later inside
        // resolve.
        this.reportTranslations = Objects.requireNonNull(reportTranslations);
    }

    @Override
    public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context) {
        return reportTranslations.translateResolved(context.getResolvedQuery(), context.getDefinition());
    }

}
