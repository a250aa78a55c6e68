/*
 * Checks that a legacy search query can run against the search indices of its class structure.
 * resolve first requires an index description for the query's own class. It then compares every
 * property the query uses between that class and each class in the structure, and copies the
 * structure's unique index names and the class's index type onto the query. Last, it checks the
 * health of those indices unless a custom index name parameter is set. Any failure is raised as an
 * alert, caught in resolve, passed to the context's alert observer and turned into a false result;
 * the nested alert classes supply the guardrail, tracer and issue details.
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

class ESIndexResolver extends Resolver<ESLegacyResolvedQuery> {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	@VisibleForTesting
	static final String PROPERTY_DESCRIPTION_MISMATCH_MSG = "Property description mismatch";
	@VisibleForTesting
	static final String INDEX_STRUCTURE_NOT_RESOLVED_FOR_CLASS_MSG = "Index structure not resolved for class: %s";
	@VisibleForTesting
	static final String MSG_INDEXING_IN_PROGRESS = "Indexing in progress, falling back to RDBMS";
	@VisibleForTesting
	static final String MSG_INDEXING_IS_NOT_ENABLED = "Index is not enabled";
	@VisibleForTesting
	static final String MSG_INDEX_IS_NOT_AVAILABLE = "Index is unavailable";

	/**
	 * Supplies the health check service used by checkIndexStatus; the injected constructor creates
	 * a fresh collector and validator for each instance.
	 */
	private final ResolutionServices services;
	private final PropertyCollector propertyCollector;
	private final PropertyValidator propertyValidator;

	@Inject
	ESIndexResolver(final ResolutionServices services) {
		this(services, new PropertyCollector(), new PropertyValidator());
	}

	private ESIndexResolver(final ResolutionServices services, final PropertyCollector propertyCollector, final PropertyValidator propertyValidator) {
		this.services = services;
		this.propertyCollector = propertyCollector;
		this.propertyValidator = propertyValidator;
	}

	@Override
	public boolean resolve(final ReportExecutionContext<ESLegacyResolvedQuery> context) {
		final ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();
		final ParameterPage paramPage = context.getParameterPage();
		final String className = resolvedQuery.getClassName();
		final boolean queryOnlyMode = context.getReportContent().getBasicInfo().isQueryOnlyMode();
		try {
			final ClassIndexStructure indexStructure = context.getClassIndexStructure();
			if (!indexStructure.getIndexDescription(className).isPresent()) {
				throw new ReportableQueryExecutionAlert(String.format(INDEX_STRUCTURE_NOT_RESOLVED_FOR_CLASS_MSG, className), resolvedQuery, PhysicalQueryExecutor.DataStoreID.ES, queryOnlyMode);
			}
			// Property names and property references are collected separately; the names drive the
			// per-property loop and the references are handed to the validator with each
			// comparison.
			final Set<String> propertiesToCheck = propertyCollector.getProperties(resolvedQuery);
			final Set<String> propertyReferencesToCheck = propertyCollector.getPropertiesReferences(resolvedQuery);
			final IndexDescription classIndexDescription = indexStructure.getIndexDescription(className).get();
			validateIndexStructure(resolvedQuery, propertiesToCheck, propertyReferencesToCheck, classIndexDescription, indexStructure, queryOnlyMode);
			resolveIndexName(resolvedQuery, indexStructure);
			if (!paramPage.containsKey("pyCustomIndexName")) { // index health is only checked when no custom index name is given
				checkIndexStatus(resolvedQuery, queryOnlyMode);
			}
		} catch (FTSException e) {
			final QueryExecutionAlert alert = new ESIndexStatusLegacyAlert(e.getMessage(), e, queryOnlyMode);
			context.getQueryAlertObserver().onNext(alert);
			return false;
		} catch (final ESResolutionAlert | ReportableQueryExecutionAlert e) {
			context.getQueryAlertObserver().onNext(e);
			return false;
		}
		return true;
	}

	/**
	 * Walks every class entry of the index structure. An entry without an index description fails
	 * the whole check with an index-structure alert naming that class. Otherwise each property is
	 * compared between the base class and that entry, and the first incompatible pair throws an
	 * ESIndexPropertyResolutionAlert carrying both description collections. Both alerts are thrown
	 * out of the forEach lambdas and caught in resolve, so nothing further is checked after the
	 * first failure.
	 */
	private void validateIndexStructure(final ESLegacyResolvedQuery resolvedQuery, final Set<String> propertiesToCheck, final Set<String> propertyReferencesToCheck,
										final IndexDescription baseClassIndex, final ClassIndexStructure indexStructure, final boolean queryOnlyMode) {
		final Multimap<String, PropertyDescription> baseClassProperties = baseClassIndex.getProperties();
		indexStructure.getStructure().forEach((key, value) -> {
			IndexDescription description = value.orElseThrow(
					() -> new ReportableQueryExecutionAlert(String.format(INDEX_STRUCTURE_NOT_RESOLVED_FOR_CLASS_MSG, key), resolvedQuery, PhysicalQueryExecutor.DataStoreID.ES, queryOnlyMode));
			propertiesToCheck.forEach(property -> {
				// Guava's Multimap.get returns an empty collection, not null, for a missing key,
				// so a property absent from one class reaches the validator as an empty
				// collection.
				if (!propertyValidator.propertiesAreCompatible(propertyReferencesToCheck, baseClassProperties.get(property), description.getProperties().get(property))) {
					throw new ESIndexPropertyResolutionAlert(PROPERTY_DESCRIPTION_MISMATCH_MSG, baseClassProperties.get(property), description.getProperties().get(property),
							resolvedQuery, key, property, queryOnlyMode);
				}
			});
		});
	}

	/**
	 * Fetches the health of each index name stored on the query and applies three checks per index
	 * in a fixed order: indexing not in progress, index enabled, health AVAILABLE. The first
	 * failing check throws an ESIndexStatusAlert with that index name and message and ends the
	 * loop; for example an index that is both disabled and still indexing is reported with the
	 * in-progress message.
	 */
	private void checkIndexStatus(final ESLegacyResolvedQuery resolvedQuery, final boolean queryOnlyMode) {
		services.getHealthCheckService().getIndicesStatus(resolvedQuery.getIndicesNames()).forEach(searchIndexHealth -> {
			ESIndexStatusAlert.checkState(!searchIndexHealth.isIndexingInProgress(), searchIndexHealth.getIndexName(), MSG_INDEXING_IN_PROGRESS, resolvedQuery, queryOnlyMode);
			ESIndexStatusAlert.checkState(searchIndexHealth.isIndexEnabled(), searchIndexHealth.getIndexName(), MSG_INDEXING_IS_NOT_ENABLED, resolvedQuery, queryOnlyMode);
			ESIndexStatusAlert.checkState(searchIndexHealth.getHealth().equals(SearchIndexStatus.IndexHealth.AVAILABLE), searchIndexHealth.getIndexName(), MSG_INDEX_IS_NOT_AVAILABLE, resolvedQuery, queryOnlyMode);
		});
	}

	/**
	 * Stores the unique index names of the whole structure, not only of the query's class, and
	 * takes the index type from the query's own class; the get() relies on resolve having already
	 * confirmed that class has a description.
	 */
	private void resolveIndexName(final ESLegacyResolvedQuery resolvedQuery, final ClassIndexStructure indexStructure) {
		resolvedQuery.setIndicesNames(indexStructure.getUniqueIndicesNames());
		resolvedQuery.setIndexType(indexStructure.getIndexDescription(resolvedQuery.getClassName()).get().getIndexType());
	}

	/**
	 * Describes a property whose index descriptions are incompatible between the queried class and
	 * another class of the structure: propertyDescription1 holds the queried class's descriptions
	 * and propertyDescription2 the other class's. The collections and the query are transient, so
	 * they are not serialized with the alert.
	 */
	@VisibleForTesting
	static class ESIndexPropertyResolutionAlert extends ESResolutionAlert {
		private static final long serialVersionUID = 1L;

		private final transient Collection<PropertyDescription> propertyDescription1;
		private final transient Collection<PropertyDescription> propertyDescription2;
		private final transient ESLegacyResolvedQuery resolvedQuery;
		private final String descendantClassName;
		private final String propertyName;

		private ESIndexPropertyResolutionAlert(final String message, final Collection<PropertyDescription> propertyDescription1, final Collection<PropertyDescription> propertyDescription2,
											   final ESLegacyResolvedQuery resolvedQuery, final String descendantClassName, final String propertyName, final boolean validationOnlyMode) {
			super(message, resolvedQuery.getClassName(), validationOnlyMode);
			this.propertyDescription1 = propertyDescription1;
			this.propertyDescription2 = propertyDescription2;
			this.resolvedQuery = resolvedQuery;
			this.descendantClassName = descendantClassName;
			this.propertyName = propertyName;
		}

		@Override
		public String toString() {
			return createStringHelper().add("property1", propertyDescription1).add("property2", propertyDescription2).toString();
		}

		/**
		 * Guardrail parameters: the inherited className, the other class's name and the property
		 * name.
		 */
		@AlertAnnotations.Guardrail(code = "pxESPropertyMismatch")
		public StringMap toGuardrail() {
			final StringMap params = new HashStringMap(3);
			params.putString("classNameA", className);
			params.putString("classNameB", descendantClassName);
			params.putString("propertyName", propertyName);
			return params;
		}

		@AlertAnnotations.Tracer(highLevelOpMessageFormat = "report resolution of class {0} and name {1}", detailMessageFormat = "Falling back to RDBMS. Reason: {2}")
		public List<String> toTracer() {
			return Lists.newArrayList(className, resolvedQuery.getReportName(), toString());
		}

		/**
		 * The list order fixes the placeholders: {0} report name, {1} and {2} the two class names,
		 * {3} and {4} the two description collections as text, {5} the alert message.
		 */
		@AlertAnnotations.Issue(code = 450, displayMessageFormat = "Properties mismatch detected between {1}.{3} and {2}.{4}.", messageFormat = "[IndexResolution:{0}]\tProperties mismatch detected between {1}.{3} and {2}.{4}. {5}")
		public List<Object> toIssue() {
			return Lists.newArrayList(resolvedQuery.getReportName(), className, descendantClassName, propertyDescription1.toString(), propertyDescription2.toString(), getMessage());
		}
	}

	/**
	 * Wraps an FTSException raised during resolution; the visible constructor passes an empty
	 * class name, and both tracer and issue output show only the exception's message.
	 */
	@VisibleForTesting
	static class ESIndexStatusLegacyAlert extends ESResolutionAlert {

		ESIndexStatusLegacyAlert(final String message, final Throwable thrown, final boolean validationOnlyMode) {
			this(message, thrown, "", validationOnlyMode);
		}

		private ESIndexStatusLegacyAlert(final String message, final Throwable thrown, final String className, final boolean validationOnlyMode) {
			super(message, thrown, className, validationOnlyMode);
		}

		@AlertAnnotations.Tracer(highLevelOpMessageFormat = "{0}", detailMessageFormat = "{0}")
		public List<String> toTracer() {
			return Lists.newArrayList(getMessage());
		}

		@AlertAnnotations.Issue(code = 400, displayMessageFormat = "{0}", messageFormat = "[IndexResolution]\tIndex issue detected. {0}")
		public List<Object> toIssue() {
			return Lists.newArrayList(getMessage());
		}
	}

	/**
	 * Raised by checkState when one index fails a health condition; it records the index name, and
	 * the class handed to the superclass is the query's applying class rather than its class name.
	 */
	@VisibleForTesting
	static class ESIndexStatusAlert extends ESResolutionAlert {
		private static final long serialVersionUID = 1L;

		private final transient ESLegacyResolvedQuery resolvedQuery;

		private final String indexName;

		/**
		 * Throws only when condition is false, so callers pass the state that must hold, for
		 * example !isIndexingInProgress().
		 */
		static void checkState(final boolean condition, final String indexName, final String message, final ESLegacyResolvedQuery resolvedQuery, final boolean validationOnlyMode) {
			if (!condition) {
				throw new ESIndexStatusAlert(indexName, message, resolvedQuery, validationOnlyMode);
			}
		}

		private ESIndexStatusAlert(final String indexName, final String message, final ESLegacyResolvedQuery resolvedQuery, final boolean validationOnlyMode) {
			super(message, resolvedQuery.getApplyingClass(), validationOnlyMode);
			this.indexName = indexName;
			this.resolvedQuery = resolvedQuery;
		}

		@Override
		public String toString() {
			return createStringHelper().add("indexName", indexName).toString();
		}

		/**
		 * Tracer values in placeholder order: class name, report name, message, index name.
		 */
		@AlertAnnotations.Tracer(highLevelOpMessageFormat = "report resolution of class {0} and name {1}", detailMessageFormat = "Falling back to RDBMS. Reason: {2} : {3}")
		public List<String> toTracer() {
			return Lists.newArrayList(className, resolvedQuery.getReportName(), getMessage(), indexName);
		}

		/**
		 * Placeholders map to the list in order: {0} report name, {1} class name, {2} index name,
		 * {3} message.
		 */
		@AlertAnnotations.Issue(code = 400, displayMessageFormat = "Index {2} issue detected.", messageFormat = "[IndexResolution:{0}]\tIndex {2} issue detected. Class: {1}. {3}")
		public List<Object> toIssue() {
			return Lists.newArrayList(resolvedQuery.getReportName(), className, indexName, getMessage());
		}
	}

}
