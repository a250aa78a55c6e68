/*
 * Resolves and caches the search index structure for the report's class. It runs once per
 * execution context and skips the work when the context already holds a structure. Otherwise it
 * asks the index manager for a structure provider built from the custom index name parameter and
 * the report's field names plus .pxObjClass. It then looks up the structure for the class name and
 * descendants already stored on the resolved query. A missing structure raises
 * ClassNotIndexedIssue. A found one writes the index type and unique index names onto the resolved
 * query, and the structure is stored in the context. resolve always returns true when it does not
 * throw.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.platform.datastore.alert.AlertAnnotations;
import com.lanritec.platform.pegasearch.indexer.ClassIndexStructure;
import com.lanritec.platform.pegasearch.indexer.IndexDescription;
import com.lanritec.platform.pegasearch.indexer.PegaIndexManager;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

class ESClassIndexStructureResolver extends Resolver<ESLegacyResolvedQuery> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final String MSG_CLASS_NOT_INDEXED = "Class is not indexed. Cannot perform search on not indexed data.";

    private PegaIndexManager pegaIndexManager;

    @Inject
    ESClassIndexStructureResolver(PegaIndexManager pegaIndexManager) {
        this.pegaIndexManager = Objects.requireNonNull(pegaIndexManager);
    }

    @Override
    public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context) {
        // The null check makes repeated calls cheap: a second call reuses the cached structure and
        // leaves the resolved query untouched.
        if (context.getClassIndexStructure() == null) {
            ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();
            String className = resolvedQuery.getClassName();

            // The provider is keyed by the pyCustomIndexName parameter and the field list. The
            // third lookup argument is passed as null. An empty result throws the issue built by
            // toClassNotIndexedIssue rather than returning false.
            ClassIndexStructure indexStructure = (ClassIndexStructure) pegaIndexManager
                    .getStructureProvider(context.getParameterPage().getString("pyCustomIndexName"), getFieldNames(context))
                    .getIndexStructure(className, resolvedQuery.getDescendants(), null)
                    .orElseThrow(() -> toClassNotIndexedIssue(resolvedQuery, context.getDefinition()));

            // The resolved query is updated before the structure is cached. If retrieveIndexType
            // throws, the context keeps no structure, so a later call repeats the lookup.
            resolvedQuery.setIndexType(retrieveIndexType(indexStructure, className));
            resolvedQuery.setIndicesNames(indexStructure.getUniqueIndicesNames());
            context.setClassIndexStructure(indexStructure);
        }

        return true;
    }

    /**
     * .pxObjClass is always appended after the report's own fields, so fields [.A, .B] become [.A,
     * .B, .pxObjClass]. The builder keeps duplicates, so a report that already selects .pxObjClass
     * lists it twice.
     */
    private Collection<String> getFieldNames(ReportExecutionContext<ESLegacyResolvedQuery> context) {
        return ImmutableList.<String>builder()
                .addAll(context.getDefinition().getFieldNames())
                .add(".pxObjClass")
                .build();
    }

    /**
     * Only the description for the query's own class is looked up, not its descendants. Its
     * absence is an IllegalStateException naming the class, which this resolver does not catch.
     */
    private IndexType retrieveIndexType(ClassIndexStructure indexStructure, String className) {
        return ((IndexDescription) indexStructure.getIndexDescription(className).orElseThrow(
                () -> new IllegalStateException(MessageFormat.format("Missing index description for class {0}", className)))).getIndexType();
    }

    /**
     * Returns RuntimeException so it can serve as the orElseThrow supplier. The alert carries the
     * applying class, not the looked-up class name.
     */
    private RuntimeException toClassNotIndexedIssue(ESLegacyResolvedQuery resolvedQuery, ReportQueryDefinition queryDefinition) {
        return new ClassNotIndexedIssue(MSG_CLASS_NOT_INDEXED, resolvedQuery.getApplyingClass(), resolvedQuery.getReportName(), queryDefinition);
    }


    /**
     * Alert for unindexed classes with issue code 300. toIssue yields [reportName, message], so
     * {0} is the report name and {1} the message, giving "[ClassNotIndexed:<report>]\t<message>";
     * the display format shows only the message.
     */
    @VisibleForTesting
    @SuppressWarnings("squid:MaximumInheritanceDepth")
    static class ClassNotIndexedIssue extends ESNotSupportedFeatureAlert {

        private static final long serialVersionUID = -4012724062698089080L;

        private final String reportName;

        /**
         * The report name is kept here because the superclass constructor takes only message,
         * class name and definition.
         */
        private ClassNotIndexedIssue(String message, String className, String reportName, ReportQueryDefinition reportQueryDefinition) {
            super(message, className, reportQueryDefinition);
            this.reportName = reportName;
        }

        @Override
        @AlertAnnotations.Issue(
                code = 300,
                displayMessageFormat = "{1}",
                messageFormat = "[ClassNotIndexed:{0}]\t{1}"
        )
        public List<Object> toIssue() {
            return Lists.newArrayList(reportName, getMessage());
        }
    }
}
