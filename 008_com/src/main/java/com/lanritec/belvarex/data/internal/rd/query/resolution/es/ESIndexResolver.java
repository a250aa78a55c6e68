/*
 * Validates that an Elasticsearch query can be served by its index, or reports why it cannot.
 * resolve first requires an index description for the queried class and checks every class entry
 * of the context's index structure for property descriptions compatible with that class. It then
 * stores the index names and index type on the resolved query and, unless the parameter page names
 * a custom index, checks each index's health. The helpers signal failure by throwing alert
 * exceptions, which resolve catches, publishes to the context's alert observer and turns into a
 * false result. The three nested alert classes carry the details that their tracer, guardrail and
 * issue methods format.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.service.ResolutionServices;
import com.lanritec.belvarex.data.internal.rd.query.alert.ReportableQueryExecutionAlert;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSException;
import com.lanritec.belvarex.priv.search.nextgen.SearchIndexStatus;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.datastore.alert.AlertAnnotations;
import com.lanritec.platform.datastore.alert.QueryExecutionAlert;
import com.lanritec.platform.datastore.query.PhysicalQueryExecutor;
import com.lanritec.platform.pegasearch.indexer.ClassIndexStructure;
import com.lanritec.platform.pegasearch.indexer.IndexDescription;
import com.lanritec.platform.pegasearch.indexer.PropertyDescription;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Index structure and availability resolver for Elasticsearch executor.
 */
class ESIndexResolver extends Resolver<ESLegacyResolvedQuery> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Message formats
     */
    @VisibleForTesting
    static final String PROPERTY_DESCRIPTION_MISMATCH_MSG = "Property description mismatch";
    /**
     * Filled through String.format with the class whose index description is absent, which is
     * either the queried class or a key of the structure map.
     */
    @VisibleForTesting
    static final String INDEX_STRUCTURE_NOT_RESOLVED_FOR_CLASS_MSG = "Index structure not resolved for class: %s";
    @VisibleForTesting
    static final String MSG_INDEXING_IN_PROGRESS = "Indexing in progress, falling back to RDBMS";
    @VisibleForTesting
    static final String MSG_INDEXING_IS_NOT_ENABLED = "Index is not enabled";
    @VisibleForTesting
    static final String MSG_INDEX_IS_NOT_AVAILABLE = "Index is unavailable";

    /**
     * Supplies the health check service that checkIndexStatus queries.
     */
    private final ResolutionServices services;
    private final PropertyCollector propertyCollector;
    private final PropertyValidator propertyValidator;

    /**
     * Injection entry point; it builds its own collector and validator, so only the private
     * constructor accepts other instances.
     */
    @Inject
    ESIndexResolver(ResolutionServices services) {
        this(services, new PropertyCollector(), new PropertyValidator());
    }

    private ESIndexResolver(
            ResolutionServices services,
            PropertyCollector propertyCollector,
            PropertyValidator propertyValidator
    ) {
        this.services = services;
        this.propertyCollector = propertyCollector;
        this.propertyValidator = propertyValidator;
    }

    @Override
    public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context) {
        ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();
        ParameterPage paramPage = context.getParameterPage();
        String className = resolvedQuery.getClassName();
        // Read once and handed to every alert this resolver creates.
        final boolean queryOnlyMode = context.getReportContent().getBasicInfo().isQueryOnlyMode();
        
        try {
            // Validate index structure for class
            ClassIndexStructure indexStructure = context.getClassIndexStructure();
            // The later get calls here and in resolveIndexName depend on this presence check
            // having passed.
            if (!indexStructure.getIndexDescription(className).isPresent())
                throw new ReportableQueryExecutionAlert(String.format(INDEX_STRUCTURE_NOT_RESOLVED_FOR_CLASS_MSG, className), resolvedQuery, PhysicalQueryExecutor.DataStoreID.ES, queryOnlyMode);
            // Validate index properties for inherited classes
            Set<String> propertiesToCheck = propertyCollector.getProperties(resolvedQuery);
            // The references set is passed unchanged to the validator for every property and class
            // pair.
            Set<String> propertyReferencesToCheck = propertyCollector.getPropertiesReferences(resolvedQuery);
            IndexDescription classIndexDescription = indexStructure.getIndexDescription(className).get();
            validateIndexStructure(resolvedQuery, propertiesToCheck, propertyReferencesToCheck, classIndexDescription, indexStructure, queryOnlyMode);
            // Must run before checkIndexStatus, which asks for the health of the indices names set
            // here.
            resolveIndexName(resolvedQuery, indexStructure);

            // Skip index status check in case of custom index.
            if (!paramPage.containsKey("pyCustomIndexName")) {
                // Skipped when the parameter page contains pyCustomIndexName. A failing status
                // check throws ESIndexStatusAlert, which the second catch handles as an
                // ESResolutionAlert.
                checkIndexStatus(resolvedQuery, queryOnlyMode);
            }
            return true;
        } catch (FTSException ex) {
            // The FTSException is wrapped in an alert that keeps its message and cause but has an
            // empty class name.
            QueryExecutionAlert alert = new ESIndexStatusLegacyAlert(ex.getMessage(), ex, queryOnlyMode);
            context.getQueryAlertObserver().onNext(alert);
        } catch (ESResolutionAlert | ReportableQueryExecutionAlert ex) {
            // The caught exception is itself the alert that is published.
            context.getQueryAlertObserver().onNext(ex);
        }
        // Reached only after one alert has been published, so a false result always comes with
        // exactly one reason.
        return false;
    }

    // Checks properties in descendant classes against what is defined in the current class
    private void validateIndexStructure(
            ESLegacyResolvedQuery resolvedQuery,
            Set<String> propertiesToCheck,
            Set<String> propertyReferencesToCheck,
            IndexDescription baseClassIndex,
            ClassIndexStructure indexStructure, final boolean queryOnlyMode
    ) {
        // Keyed by property name; a property's entry can hold several descriptions, and the whole
        // collection is compared.
        Multimap<String, PropertyDescription> baseClassProperties = baseClassIndex.getProperties();
        // Visits every entry of the structure map, whatever its key.
        indexStructure.getStructure().forEach((key, value) ->
        {
            // An empty description for any entry aborts the whole check with the not-resolved
            // message, naming that entry's key.
            IndexDescription description =
                    value.orElseThrow(() -> new ReportableQueryExecutionAlert(String.format(INDEX_STRUCTURE_NOT_RESOLVED_FOR_CLASS_MSG, key), resolvedQuery, PhysicalQueryExecutor.DataStoreID.ES, queryOnlyMode));
            // The first incompatible property throws, which ends both loops, so at most one
            // mismatch is reported for each call.
            propertiesToCheck.forEach(property -> {
                if (!propertyValidator.propertiesAreCompatible(
                        propertyReferencesToCheck,
                        baseClassProperties.get(property),
                        description.getProperties().get(property))) {
                    // Carries the base and entry description collections along with the entry key,
                    // so the alert can name both sides.
                    throw new ESIndexPropertyResolutionAlert(
                            PROPERTY_DESCRIPTION_MISMATCH_MSG,
                            baseClassProperties.get(property),
                            description.getProperties().get(property),
                            resolvedQuery,
                            key,
                            property, queryOnlyMode
                    );
                }
            });
        });
    }

    // Checks indices statuses
    private void checkIndexStatus(ESLegacyResolvedQuery resolvedQuery, final boolean queryOnlyMode) {
        // For each index, the checks run in this order: not indexing, enabled, AVAILABLE. The
        // first one that fails throws, so later checks and later indices are skipped. For example,
        // an index that is enabled and available but still indexing produces
        // MSG_INDEXING_IN_PROGRESS.
        services.getHealthCheckService().getIndicesStatus(resolvedQuery.getIndicesNames())
                .forEach(searchIndexHealth -> {
                    ESIndexStatusAlert.checkState(
                            !searchIndexHealth.isIndexingInProgress(),
                            searchIndexHealth.getIndexName(),
                            MSG_INDEXING_IN_PROGRESS,
                            resolvedQuery, queryOnlyMode);
                    ESIndexStatusAlert.checkState(
                            searchIndexHealth.isIndexEnabled(),
                            searchIndexHealth.getIndexName(),
                            MSG_INDEXING_IS_NOT_ENABLED,
                            resolvedQuery, queryOnlyMode);
                    ESIndexStatusAlert.checkState(
                            searchIndexHealth.getHealth().equals(SearchIndexStatus.IndexHealth.AVAILABLE),
                            searchIndexHealth.getIndexName(),
                            MSG_INDEX_IS_NOT_AVAILABLE,
                            resolvedQuery, queryOnlyMode);
                });
    }

    /**
     * The names come from every class in the structure, but the index type comes only from the
     * queried class's description.
     */
    private void resolveIndexName(ESLegacyResolvedQuery resolvedQuery, ClassIndexStructure indexStructure) {
        resolvedQuery.setIndicesNames(indexStructure.getUniqueIndicesNames());
        resolvedQuery.setIndexType(indexStructure.getIndexDescription(resolvedQuery.getClassName()).get().getIndexType());
    }

    @VisibleForTesting
    @SuppressWarnings("squid:S2162")
    static class ESIndexPropertyResolutionAlert extends ESResolutionAlert {
        private static final long serialVersionUID = 1L;
        /**
         * These fields are transient, so Java serialization of this alert keeps only
         * descendantClassName and propertyName.
         */
        private final transient Collection<PropertyDescription> propertyDescription1;
        private final transient Collection<PropertyDescription> propertyDescription2;
        private final transient ESLegacyResolvedQuery resolvedQuery;
        private final String descendantClassName;
        private final String propertyName;

        private ESIndexPropertyResolutionAlert(
                String message,
                Collection<PropertyDescription> propertyDescription1,
                Collection<PropertyDescription> propertyDescription2,
                ESLegacyResolvedQuery resolvedQuery,
                String descendantClassName,
                String propertyName, final boolean validationOnlyMode
        ) {
            // The className that the formatting methods read is set through this call to the
            // queried class, not the descendant.
            super(message, resolvedQuery.getClassName(), validationOnlyMode);
            this.propertyDescription1 = propertyDescription1;
            this.propertyDescription2 = propertyDescription2;
            this.resolvedQuery = resolvedQuery;
            this.descendantClassName = descendantClassName;
            this.propertyName = propertyName;
        }

        @Override
        public String toString() {
            // Lists both description collections; toTracer uses this string as the reason.
            return createStringHelper()
                    .add("property1", propertyDescription1)
                    .add("property2", propertyDescription2)
                    .toString();
        }

        @AlertAnnotations.Guardrail(code = "pxESPropertyMismatch")
        public StringMap toGuardrail() {
            // The capacity of 3 matches the three entries put below.
            StringMap params = new HashStringMap(3);
            params.putString("classNameA", className);
            params.putString("classNameB", descendantClassName);
            params.putString("propertyName", propertyName);
            return params;
        }

        @AlertAnnotations.Tracer(
                highLevelOpMessageFormat = "report resolution of class {0} and name {1}",
                detailMessageFormat = "Falling back to RDBMS. Reason: {2}"
        )
        public List<String> toTracer() {
            // The list order fills the placeholders: class name is {0}, report name is {1}, and
            // toString is {2}.
            return Lists.newArrayList(className, resolvedQuery.getReportName(), toString());
        }

        @AlertAnnotations.Issue(
                code = 450,
                displayMessageFormat = "Properties mismatch detected between {1}.{3} and {2}.{4}.",
                messageFormat = "[IndexResolution:{0}]\tProperties mismatch detected between {1}.{3} and {2}.{4}. {5}"
        )
        public List<Object> toIssue() {
            // Six values fill {0} to {5}: report name, queried class, descendant class, the two
            // description collections and the message. The display text therefore pairs each class
            // with a description, as in {1}.{3}.
            return Lists.newArrayList(
                    resolvedQuery.getReportName(),
                    className,
                    descendantClassName,
                    propertyDescription1.toString(),
                    propertyDescription2.toString(),
                    getMessage()
            );
        }
    }

    //Used to notify query alert observers.
    @SuppressWarnings("squid:S2162")
    @VisibleForTesting
    static class ESIndexStatusLegacyAlert extends ESResolutionAlert {

        /**
         * Used for FTSException failures, which have no class to report, so an empty class name is
         * passed.
         */
        ESIndexStatusLegacyAlert(String message, Throwable thrown, final boolean validationOnlyMode) {
            this(message, thrown, "", validationOnlyMode);
        }

        private ESIndexStatusLegacyAlert(String message, Throwable thrown, String className, boolean validationOnlyMode) {
            super(message, thrown, className, validationOnlyMode);
        }

        @AlertAnnotations.Tracer(
                highLevelOpMessageFormat = "{0}",
                detailMessageFormat = "{0}"
        )
        public List<String> toTracer() {
            // The single message fills {0} in both tracer formats.
            return Lists.newArrayList(getMessage());
        }

        @AlertAnnotations.Issue(
                code = 400,
                displayMessageFormat = "{0}",
                messageFormat = "[IndexResolution]\tIndex issue detected. {0}"
        )
        public List<Object> toIssue() {
            // The issue text is the bare message under the generic index code 400.
            return Lists.<Object>newArrayList(getMessage());
        }
    }

    @SuppressWarnings("squid:S2162")
    @VisibleForTesting
    static class ESIndexStatusAlert extends ESResolutionAlert {
        private static final long serialVersionUID = 1L;
        private final transient ESLegacyResolvedQuery resolvedQuery;
        private final String indexName;

        /**
         * Works like a precondition: a false condition throws this alert at once, and a true one
         * does nothing.
         */
        static void checkState(boolean condition, String indexName, String message, ESLegacyResolvedQuery resolvedQuery, final boolean queryOnlyMode) {
            if (!condition)
                throw new ESIndexStatusAlert(indexName, message, resolvedQuery, queryOnlyMode);
        }

        private ESIndexStatusAlert(String indexName, String message, ESLegacyResolvedQuery resolvedQuery, boolean queryOnlyMode) {
            // The class reported here is the query's applying class, not getClassName.
            super(message, resolvedQuery.getApplyingClass(), queryOnlyMode);
            this.indexName = indexName;
            this.resolvedQuery = resolvedQuery;
        }

        @Override
        public String toString() {
            return createStringHelper().add("indexName", indexName).toString();
        }

        @AlertAnnotations.Tracer(
                highLevelOpMessageFormat = "report resolution of class {0} and name {1}",
                detailMessageFormat = "Falling back to RDBMS. Reason: {2} : {3}"
        )
        public List<String> toTracer() {
            // Four values fill {0} to {3}; the reason is the message followed by the index name.
            return Lists.newArrayList(className, resolvedQuery.getReportName(), getMessage(), indexName);
        }

        @AlertAnnotations.Issue(
                code = 400,
                displayMessageFormat = "Index {2} issue detected.",
                messageFormat = "[IndexResolution:{0}]\tIndex {2} issue detected. Class: {1}. {3}"
        )
        public List<Object> toIssue() {
            // Fills {0} with the report name, {1} with the class, {2} with the index and {3} with
            // the message.
            return Lists.<Object>newArrayList(resolvedQuery.getReportName(), className, indexName, getMessage());
        }
    }
}
