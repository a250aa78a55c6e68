/*
 * Resolves a report query's list fields for an Elasticsearch-backed run, filling the
 * ESLegacyResolvedQuery held by the context. resolve first passes fields without an explicit sort
 * order to setAllowSecureProperty. It then sends each list field through resolveField, plus the
 * query's key property when no list field carries it. Each field is rejected if it is a function
 * or internal reference, otherwise resolved to an index field and a sort field, added to the
 * query, and checked for a supported reference type and a compatible sort type. Each rejection is
 * published to the context's alert observer and makes the result false.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.service.ResolutionServices;
import com.lanritec.belvarex.data.internal.rd.query.model.ESResolutionHelper;
import com.lanritec.belvarex.data.internal.rd.query.resolution.PropertyReferenceResolver;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datastore.alert.AlertAnnotations;
import com.lanritec.platform.datastore.query.model.ProjectionField;
import com.lanritec.platform.datastore.query.model.PropertyReference;
import com.lanritec.platform.datastore.query.model.SortDescription;
import com.lanritec.platform.datastore.query.model.SortType;
import com.lanritec.platform.pegasearch.indexer.ClassIndexStructure;

import java.util.List;
import java.util.stream.StreamSupport;

class ESListResolver extends Resolver<ESLegacyResolvedQuery> {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	static final String FUNCTION_REFERENCE_IS_NOT_SUPPORTED_BY_ELASTIC_SEARCH_MSG = "Function reference is not supported by elastic search.";
	static final String INTERNAL_PROPERTY_IS_NOT_SUPPORTED_BY_ELASTIC_SEARCH_MSG = "Internal property is not supported by elastic search.";
	private static final String MISSING_PROPERTY_REFERENCE_MSG = "Missing property reference.";
	static final String TYPE_MISMATCH_ON_SORTED_FIELD_MSG = "Type mismatch on sorted field.";
	private static final String NOT_SUPPORTED_TYPE_MSG = "Not supported type.";

	private final ResolutionServices services;
	/**
	 * Used only in resolveSortOrder, to check that the index field type suits the property type
	 * before a sort is accepted.
	 */
	private final EsTypeValidator typeValidator;

	@Inject
	ESListResolver(ResolutionServices services) {
		this(services, new EsTypeValidator());
	}

	@VisibleForTesting
	private ESListResolver(ResolutionServices services, EsTypeValidator typeValidator) {
		this.services = services;
		this.typeValidator = typeValidator;
	}

	@Override
	public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context) {
		ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();
		ReportQueryDefinition queryDefinition = context.getDefinition();
		// Any exception from either step becomes one unexpected-failure alert and a false result,
		// so it never reaches the caller.
		try {
			resolveSecureProperty(queryDefinition.getListFields(), resolvedQuery);
			return resolveFields(context);
		} catch (Exception e) {
			context.getQueryAlertObserver().onNext(new ESUnexpectedResolutionFailureAlert("Unexpected error in list resolving", queryDefinition, resolvedQuery, e));
			return false;
		}
	}

	/**
	 * Keeps fields whose sort description is absent or has sort order 99999 and passes each to
	 * setAllowSecureProperty. For example, a field sorted at order 1 is skipped, while an unsorted
	 * field and one at 99999 are both passed. Only the declared list fields are seen here, never
	 * the key field that resolveFields may add later.
	 */
	private void resolveSecureProperty(Iterable<? extends ProjectionField> projectionFields, ESLegacyResolvedQuery resolvedQuery) {
		StreamSupport.stream(projectionFields.spliterator(), false)
						.filter(field -> field.getSortDescription().map(SortDescription::getSortOrder).orElse(99999) == 99999)
						.forEach(resolvedQuery::setAllowSecureProperty);
	}

	private boolean resolveFields(ReportExecutionContext<ESLegacyResolvedQuery> context) {
		ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();
		ReportQueryDefinition query = context.getDefinition();
		ClassIndexStructure classIndexStructure = context.getClassIndexStructure();
		boolean success = true;
		// True only when a key property is named; it is cleared once a list field with exactly
		// that name is found, so the key is not resolved twice.
		boolean addKeyField = !StringUtils.isBlank(resolvedQuery.getKeyProperty());
		// Both resolvers are built once per call and shared by every field, including the key
		// field; the sort resolver supplies the index field name used for sorting.
		ESAbstractPropertyReferenceResolver<ProjectionField> propertyReferenceResolver = getPropertyResolver(classIndexStructure, getValidationOnlyMode(context));
		ESAbstractPropertyReferenceResolver<ProjectionField> sortPropertyReferenceResolver = getSortingPropertyResolver(classIndexStructure, getValidationOnlyMode(context));
		for (ProjectionField projectionField : query.getListFields()) {
			// Non-short-circuit &= keeps resolving the remaining fields after a failure, so every
			// faulty field gets its alert; with three fields where the first fails, the other two
			// still run and the result stays false.
			success &= resolveField(projectionField, context, propertyReferenceResolver, sortPropertyReferenceResolver);
			if (addKeyField && projectionField.getName().equals(resolvedQuery.getKeyProperty())) {
				addKeyField = false;
			}
		}
		// Appends the key property when no list field matched it; for example, key "id" with list
		// fields "name" and "status" adds a synthetic "id" field.
		if (addKeyField) {
			success &= resolveField(createKeyField(resolvedQuery), context, propertyReferenceResolver, sortPropertyReferenceResolver);
		}
		return success;
	}

	private ProjectionField createKeyField(ESLegacyResolvedQuery resolvedQuery) {
		return new ProjectionField(resolvedQuery.getKeyProperty(), resolvedQuery.getKeyProperty(), 99999, SortType.ASC);
	}

	private boolean resolveField(ProjectionField field,
					ReportExecutionContext<ESLegacyResolvedQuery> context,
					ESAbstractPropertyReferenceResolver<ProjectionField> propertyReferenceResolver,
					ESAbstractPropertyReferenceResolver<ProjectionField> sortPropertyReferenceResolver) {
		ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();
		// Function and internal property names are rejected before any index lookup, with alert
		// type labels FUNCTION and INTERNAL.
		if (services.getValidationsService().isFunctionReference(field.getName())) {
			context.getQueryAlertObserver().onNext(new ESListInvalidReference(FUNCTION_REFERENCE_IS_NOT_SUPPORTED_BY_ELASTIC_SEARCH_MSG,
					field,
					"FUNCTION",
					resolvedQuery,
					context.getReportContent().getBasicInfo().isQueryOnlyMode()));
			return false;
		}
		if (services.getValidationsService().isInternalProperty(field.getName())) {
			context.getQueryAlertObserver().onNext(new ESListInvalidReference(INTERNAL_PROPERTY_IS_NOT_SUPPORTED_BY_ELASTIC_SEARCH_MSG,
					field,
					"INTERNAL",
					resolvedQuery,
					context.getReportContent().getBasicInfo().isQueryOnlyMode()));
			return false;
		}
		PropertyReferenceResolver.ValueOrAlert<ESPropertyReference> ref = propertyReferenceResolver
						.resolve(field.getName(),
						field,
						resolvedQuery.getApplyingClass(),
						resolvedQuery,
						context.getPRThread());
		// On a failed main resolution, the resolver's own alert is published and the field is
		// neither added to the query nor sort-resolved.
		if (!ref.hasValue()) {
			context.getQueryAlertObserver().onNext(ref.createAlert(resolvedQuery.getApplyingClass(), resolvedQuery.getReportName()));
			return false;
		}
		PropertyReferenceResolver.ValueOrAlert<ESPropertyReference> sortPropertyReferenceResolution = sortPropertyReferenceResolver
						.resolve(field.getName(),
										field,
										resolvedQuery.getApplyingClass(),
										resolvedQuery,
										context.getPRThread());
		// A failed sort resolution does not fail the field here. The sort name stays null and only
		// triggers an alert in resolveSortOrder if the field actually asks for sorting.
		String sortName = sortPropertyReferenceResolution.hasValue() ? sortPropertyReferenceResolution.getValue().getEsFieldName() : null;
		ESListField listField = new ESListField(field, sortName);
		// The field is added to the query before the reference-type and sort checks, so a field
		// failing them still remains among the query's list fields.
		resolvedQuery.addListField(listField);
		listField.setPropertyReference(ref.getValue());
		// The && short-circuits: when the reference type is rejected, the sort order is not
		// checked and no sort alert is raised.
		return resolveReferenceType(context, ref.getValue(), listField) && resolveSortOrder(context, listField);
	}

	/**
	 * Returns true for unsorted fields. Otherwise it requires a non-blank sort field name, raising
	 * the missing-reference alert, and an index field type compatible with the property type,
	 * raising the type-mismatch alert.
	 */
	private boolean resolveSortOrder(ReportExecutionContext<ESLegacyResolvedQuery> context, ESListField field) {
		if (!ESResolutionHelper.isSortingDefined(field.getField())) {
			return true;
		}
		if (StringUtils.isBlank(field.getSortFieldName())) {
			context.getQueryAlertObserver().onNext(new ESNotSupportedPropertyAlert(MISSING_PROPERTY_REFERENCE_MSG,
					context.getResolvedQuery().getApplyingClass(),
					field.getField().getName(),
					context.getReportContent().getBasicInfo().isQueryOnlyMode()));
			return false;
		}
		ESPropertyReference ref = field.getPropertyReference();
		if (!typeValidator.isFieldTypeCompatible(ref.getEsFieldType(), ref.getPropertyType())) {
			context.getQueryAlertObserver().onNext(new ESListInvalidOperation(TYPE_MISMATCH_ON_SORTED_FIELD_MSG,
							field.getField(),
							"SORT",
							context.getResolvedQuery(),
							getValidationOnlyMode(context)));
			return false;
		}
		return true;
	}

	private boolean resolveReferenceType(ReportExecutionContext<ESLegacyResolvedQuery> context, ESPropertyReference ref, ESListField listField) {
		ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();
		// Only STANDARD references pass; any other kind fails with a LIST alert before the
		// reference type is looked up.
		if (ref.getType() != PropertyReference.Type.STANDARD) {
			context.getQueryAlertObserver().onNext(new ESListInvalidOperation(NOT_SUPPORTED_TYPE_MSG,
					listField.getField(),
					"LIST",
					resolvedQuery,
					getValidationOnlyMode(context)));
			return false;
		}
		// The reference type comes from the reference string, the legacy report content and the
		// query's pages and classes. It is stored on the list field only when it is in the
		// helper's supported set.
		ReferenceType refType = services.getCommonsService().getReferenceType(ref.getReference(),
						context.getDefinition().getLegacyStructure(ReportContent.class),
						resolvedQuery.getPagesAndClasses());
		if (!ESResolutionHelper.SUPPORTED_REFERENCE_TYPES.contains(refType)) {
			context.getQueryAlertObserver().onNext(new ESListInvalidReference(listField.getField(),
					refType,
					resolvedQuery,
					context.getReportContent().getBasicInfo()
									.isQueryOnlyMode()));
			return false;
		}
		listField.setReferenceType(refType);
		return true;
	}

	private boolean getValidationOnlyMode(ReportExecutionContext<ESLegacyResolvedQuery> context) {
		return context.getReportContent().getBasicInfo().isQueryOnlyMode();
	}

	private ESAbstractPropertyReferenceResolver<ProjectionField> getPropertyResolver(ClassIndexStructure classIndexStructure,
					boolean validationOnlyMode) {
		return new ESSelectPropertyReferenceResolver(classIndexStructure, validationOnlyMode);
	}

	private ESAbstractPropertyReferenceResolver<ProjectionField> getSortingPropertyResolver(ClassIndexStructure classIndexStructure,
					boolean validationOnlyMode) {
		return new ESSelectSortingPropertyReferenceResolver(classIndexStructure, validationOnlyMode);
	}

	/**
	 * Alert for an operation, SORT or LIST here, refused for one field; it takes the applying
	 * class and report name from the resolved query and reports under issue code 270.
	 */
	@VisibleForTesting
	class ESListInvalidOperation extends ESNotSupportedOperationAlert {

		private static final long serialVersionUID = 1L;

		private ESListInvalidOperation(String message,
						ProjectionField field,
						String operation,
						ESLegacyResolvedQuery resolved,
						boolean validationOnlyMode) {
			super(message, resolved.getApplyingClass(), resolved.getReportName(), field.getName(), operation, validationOnlyMode);
		}

		@Override
		@AlertAnnotations.Issue(code=270, messageFormat="[ProjectionResolution:{0}]\tOperation \"{3}\" is not supported for {1}.{2}.", displayMessageFormat="Operation \"{3}\" is not supported for  {1}.{2}.")
		public List<Object> toIssue() {
			return super.toIssue();
		}
	}

	/**
	 * Alert for a reference type the index cannot serve. The first constructor uses a
	 * ReferenceType's enum name with a fixed message; the second takes a free label such as
	 * FUNCTION or INTERNAL.
	 */
	@VisibleForTesting
	class ESListInvalidReference extends ESNotSupportedReferenceTypeAlert {

		private static final long serialVersionUID = 1L;

		static final String NOT_SUPPORTED_REFERENCE_TYPE_MSG = "Not supported reference type.";

		private ESListInvalidReference(ProjectionField field,
						ReferenceType type,
						ESLegacyResolvedQuery resolved,
						boolean queryOnlyMode) {
			this(NOT_SUPPORTED_REFERENCE_TYPE_MSG, field, type.name(), resolved, queryOnlyMode);
		}

		private ESListInvalidReference(String message,
						ProjectionField field,
						String type,
						ESLegacyResolvedQuery resolved,
						boolean queryOnlyMode) {
			super(message, resolved.getApplyingClass(), resolved.getReportName(), field.getName(), type, queryOnlyMode);
		}

		@Override
		@AlertAnnotations.Issue(code=210, messageFormat="[ProjectionResolution:{0}]\tProperty type \"{3}\" is not supported for {1}.{2}", displayMessageFormat="Property type \"{3}\" is not supported for {1}.{2}")
		public List<Object> toIssue() {
			return super.toIssue();
		}
	}
}
