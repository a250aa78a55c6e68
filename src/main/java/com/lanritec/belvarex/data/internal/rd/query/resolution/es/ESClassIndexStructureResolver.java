/*
 * Looks up the search index structure for the query's class and stores its index type, index names
 * and structure on the query and context. The lookup uses an optional custom index alias from the
 * parameters, the definition's field names plus the class field, and the class's descendants. An
 * unindexed class raises ClassNotIndexedIssue, an alert with issue code 300 carrying the report
 * name.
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

    /**
     * Supplied by injection; null is rejected at construction.
     */
    private PegaIndexManager pegaIndexManager;

    @Inject
    ESClassIndexStructureResolver(PegaIndexManager pegaIndexManager) {
        this.pegaIndexManager = Objects.requireNonNull(pegaIndexManager);
    }

    @Override
    public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context) {
        // Skipped when a structure is already on the context, in which case index type and index
        // names are not set here.
        if (context.getClassIndexStructure() == null) {
            ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();
            String className = resolvedQuery.getClassName();

            // Optional alias parameter; may be null when the parameter page lacks it.
            String indexAliasName = context.getParameterPage().getString("pyCustomIndexName");

            // An empty lookup result throws ClassNotIndexedIssue built from the applying class,
            // report name and definition.
            ClassIndexStructure indexStructure = pegaIndexManager.getStructureProvider(indexAliasName, getFieldNames(context))
                    .getIndexStructure(className, resolvedQuery.getDescendants(), null)
                    .orElseThrow(() -> toClassNotIndexedIssue(resolvedQuery, context.getDefinition()));
            // Uses the description for the queried class itself; if the structure has none for it,
            // an IllegalStateException names the class.
            resolvedQuery.setIndexType(retrieveIndexType(indexStructure, className));
            resolvedQuery.setIndicesNames(indexStructure.getUniqueIndicesNames());
            context.setClassIndexStructure(indexStructure);
        }
        // Always true; failure is signalled only by the exceptions above.
        return true;
    }

    private Collection<String> getFieldNames(ReportExecutionContext<ESLegacyResolvedQuery> context) {
        // Definition fields come first, then .pxObjClass; the Guava builder throws on a null field
        // name.
        return ImmutableList.<String>builder()
                .addAll(context.getDefinition().getFieldNames())
                .add(".pxObjClass")
                .build();
    }

    private IndexType retrieveIndexType(ClassIndexStructure indexStructure, String className) {
        return indexStructure.getIndexDescription(className)
                .orElseThrow(() -> new IllegalStateException(MessageFormat.format("Missing index description for class {0}", className)))
                .getIndexType();
    }

    private RuntimeException toClassNotIndexedIssue(ESLegacyResolvedQuery resolvedQuery, ReportQueryDefinition queryDefinition) {
        return new ClassNotIndexedIssue(MSG_CLASS_NOT_INDEXED,
                resolvedQuery.getApplyingClass(), resolvedQuery.getReportName(), queryDefinition);
    }

    @VisibleForTesting
    static class ClassNotIndexedIssue extends ESNotSupportedFeatureAlert {
        private static final long serialVersionUID = -4012724062698089080L;
        private final String reportName;

        private ClassNotIndexedIssue(String message, String className, String reportName, ReportQueryDefinition reportQueryDefinition) {
            super(message, className, reportQueryDefinition);
            this.reportName = reportName;
        }

        @Override
        @AlertAnnotations.Issue(code = 300, displayMessageFormat = "{1}", messageFormat = "[ClassNotIndexed:{0}]\t{1}")
        public List<Object> toIssue() {
            return Lists.newArrayList(reportName, getMessage());
        }
    }
}
