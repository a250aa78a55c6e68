/*
 * Helps key-property resolvers decide whether a report should get key properties. shouldProcess
 * combines the scope's own summary test with the insert-with-select, distinct-rows and
 * summary-parent sub-report checks. isMappedToExternal looks up the class recorded in the basic
 * info and reports whether it maps to an external table.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution;

import com.lanritec.belvarex.data.internal.rd.query.resolution.es.ESLegacyResolvedQuery;
import com.lanritec.belvarex.data.internal.rd.resolve.UnexpectedResolveReportException;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;

import java.util.Optional;

/**
 * Common expected key properties for reports in multiple contexts.
 *
 */
public abstract class AbstractKeyPropertiesResolver<T extends ResolvedQuery> extends AbstractResolver<T> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    protected AbstractKeyPropertiesResolver() {}

    public static abstract class AbstractKeyPropertiesProcessingScope<T extends ResolvedQuery> extends AbstractProcessingScope<T> {

        protected AbstractKeyPropertiesProcessingScope(ReportExecutionContext<ESLegacyResolvedQuery> context) {
            super(context);
        }

        protected boolean isMappedToExternal() {
            try {
                // A null class definition counts as not mapped. A DatabaseException is rethrown
                // unchecked, carrying its message and its cause rather than the exception itself.
                Optional<ClassDefinition> classDef = Optional.ofNullable(getThread().getDatabase().getClassDef(getBasicInfo().getClassName()));
                return classDef.isPresent() && classDef.get().isMappedToExternalTable();
            } catch (DatabaseException ex) {
                throw new UnexpectedResolveReportException(ex.getMessage(), ex.getCause());
            }
        }

        protected boolean shouldProcess() {
            return !isSummary()
                && !getBasicInfo().isInsertWithSelect()
                && !getBasicInfo().isDistinctRows()
                && !isSubReportFromAggreagte();
        }

        protected boolean isSummary() {
            boolean isNotSummaryOnReport = ! getBasicInfo().isSummaryOnReport();
            // Example: summary true with summary-on-report false gives true. Row keys false with
            // summary-on-report false also gives true. Whenever summary-on-report is true, the
            // result is false.
            return (getBasicInfo().isSummary() && isNotSummaryOnReport) || ( !getBasicInfo().getRowKeys() && isNotSummaryOnReport);
        }

        private boolean isSubReportFromAggreagte() {
            // True only when the report is a sub-report whose parent report's basic info is marked
            // as a summary.
            return getContent().getSubreportFrom() != null
                    && getContent().getSubreportFrom()
                                   .getContent()
                                   .getBasicInfo()
                                   .isSummary();
        }
    }
}
