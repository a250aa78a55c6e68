/*
 * Fills a results clipboard page with mapping entries that describe how query columns map to
 * properties. The inner scope binds one results page to one resolved query and caches its
 * ReportQueryDefinition. setMappingInResultPage clears pyMapping, writes pyMaxRecords and picks
 * the base class. It then calls the subclass's grouping-and-aggregation or list update, which uses
 * the helper writers to fill indexed .pyMapping entries.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution;

import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;

/**
 *To Update the results page with the Mapping pages information
 */
public abstract class AbstractMappingsUpdater<T extends ResolvedQuery> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public abstract void setMappingInResultsPage(ClipboardPage resultsPage, T resolvedQuery);

    /**
     * Non-static inner class, so each scope needs an enclosing updater instance and shares its T.
     */
    public abstract class AbstractMappingsUpdaterScope {

        private final ClipboardPage resultsPage;
        private final ReportQueryDefinition queryDefinition;
        private final T resolvedQuery;

        protected AbstractMappingsUpdaterScope(ClipboardPage resultsPage, T resolvedQuery) {
            this.resultsPage = resultsPage;
            this.resolvedQuery = resolvedQuery;
            // Relies on resolvedQuery being assigned first, since getResolved reads that field.
            // The definition must be a ReportQueryDefinition or the cast fails.
            this.queryDefinition = (ReportQueryDefinition) getResolved().getQueryDefinition();
        }

        protected T getResolved() {
            return resolvedQuery;
        }

        protected ClipboardPage getResultsPage() {
            return resultsPage;
        }

        protected ReportQueryDefinition getQueryDefinition() {
            return queryDefinition;
        }

        public void setMappingInResultPage() {
            // Clearing first removes mapping entries left from an earlier run before new indexes
            // are written.
            getResultsPage().getProperty("pyMapping").clearValue();
            setMaxRecordsInResultsPage();
            ReportQueryDefinition query = (ReportQueryDefinition) getResolved().getQueryDefinition();
            // When approximation is allowed the query's source class is used, otherwise the
            // resolved query's class name; a summary query then takes the grouping path.
            String className = query.isApproximationAllowed() ?
                    query.sourceClass() : getResolved().getClassName();
            if (query.isSummary()) {
                updateMappingForGroupingAndAggregations(className);
            } else {
                updateMappingForList(className);
            }
        }

        protected void updateMappingInResultsPage(String fieldName, int mappingIndex, String baseClassName) {
            String mappingPrefix = buildMappingPrefix(mappingIndex);
            // pyObjClass is page-level and overwritten on every call. The other three values go
            // under the indexed prefix; for example, index 2 writes .pyMapping(2).pyColumnName.
            getResultsPage().putString("pyObjClass", baseClassName);
            getResultsPage().putString((mappingPrefix + "pyColumnName"), fieldName);
            getResultsPage().putString((mappingPrefix + "pyIsMetaData"), "false");
            getResultsPage().putString((mappingPrefix + "pyDoNotIgnoreRelatedClassInGroup"), "true");
        }

        protected abstract void updateMappingForGroupingAndAggregations(String baseClassName);

        protected abstract void updateMappingForList(String baseClassName);

        protected String buildMappingPrefix(int mappingIndex) {
            return ".pyMapping(" + mappingIndex + ").";
        }

        protected void updateGroupName(String mappingPrefix, String groupName) {
            getResultsPage().putString(mappingPrefix + "pyGroupName", groupName);
        }

        protected void updatePropertyName(String mappingPrefix, String propName) {
            getResultsPage().putString(mappingPrefix + "pyPropertyName", propName);
        }

        protected void updateClassName(String mappingPrefix, String className) {
            getResultsPage().putString(mappingPrefix + "pyClassName", className);
        }

        protected void setMaxRecordsInResultsPage() {
            long maxRecords = resolveMaxRecords();
            getResultsPage().putString("pyMaxRecords", String.valueOf(maxRecords));
        }

        private long resolveMaxRecords() {
            ReportContent content = getQueryDefinition().getLegacyStructure(ReportContent.class);
            long maxRecords = content.getBasicInfo().getMaxRecords();
            // Example: maxRecords -1 with paging enabled and index 3 gives 0. A value of -1 with
            // paging off or index 0 gives 500. Any other value, including 0, is used as is.
            if (maxRecords == -1L) {
                return content.getPagingInfo().isEnabled() && content.getPagingInfo().getIndex() > 0 ? 0L : 500L;
            } else {
                return maxRecords;
            }
        }
    }
}
