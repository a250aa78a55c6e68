/*
 * Resolves a summary report's group-by fields for Elasticsearch. resolve builds a new
 * ESGroupProcessingScope for each call. The scope rejects a definition flagged as fallback from
 * approximate aggregates, checks group and aggregate sorting with EsGroupSortingValidator, and
 * then, for each group field, rejects function references and internal properties, resolves its
 * property reference, adds an ESGroupField to the resolved query and requires a supported
 * reference type. Any failure is added as an alert and resolve returns false; a definition that is
 * not a summary passes unchanged.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.service.ResolutionServices;
import com.lanritec.belvarex.data.internal.rd.query.model.ESResolutionHelper;
import com.lanritec.belvarex.data.internal.rd.query.resolution.AbstractGroupResolver;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.platform.datastore.alert.AlertAnnotations;
import com.lanritec.platform.datastore.query.model.ProjectionField;
import com.lanritec.platform.datastore.query.model.PropertyReference;

import java.util.List;
import java.util.Optional;

class ESGroupResolver extends AbstractGroupResolver<ESLegacyResolvedQuery> {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @VisibleForTesting
  static final String FUNCTION_REFERENCE_IS_NOT_SUPPORTED_BY_ELASTIC_SEARCH_MSG = "Function reference is not supported by elastic search.";

  @VisibleForTesting
  static final String INTERNAL_PROPERTY_IS_NOT_SUPPORTED_BY_ELASTIC_SEARCH_MSG = "Internal property is not supported by elastic search.";

  @VisibleForTesting
  static final String NOT_SUPPORTED_SORTING_MSG = "Not supported sorting.";
  
  @VisibleForTesting
  static final String FALLBACK_FROM_APPROX_AGGREGATES_DETECTED_ES_FALLS_BACK_MSG = "Fallback from Approx Aggregates detected. ES falls back.";

  @VisibleForTesting
  static final String NOT_SUPPORTED_REFERENCE_TYPE_MSG = "Not supported reference type: %s";

  private final ResolutionServices executionServices;
  private final EsGroupSortingValidator esGroupSortingValidator;

  @Inject
  ESGroupResolver(ResolutionServices executionServices) {
    this(executionServices, new EsGroupSortingValidator());
  }

  private ESGroupResolver(ResolutionServices executionServices, EsGroupSortingValidator esGroupSortingValidator) {
    this.executionServices = executionServices;
    this.esGroupSortingValidator = esGroupSortingValidator;
  }

  @Override
  public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context) {
    // A present Optional means success; the scope has already added its alerts on failure, so only
    // the boolean is passed on.
    return new ESGroupProcessingScope(context).resolve().isPresent();
  }

  private class ESGroupProcessingScope extends
      AbstractGroupResolver.AbstractGroupProcessingScope<ESLegacyResolvedQuery> {
    private final ESAbstractPropertyReferenceResolver<ProjectionField> propertyReferenceResolver;
    private final boolean isQueryOnlyMode;

    ESGroupProcessingScope(ReportExecutionContext<ESLegacyResolvedQuery> context) {
      super(context);
      // Must be set before getPropertyResolver runs, because the property resolver is built with
      // this flag.
      this.isQueryOnlyMode = context.getReportContent().getBasicInfo().isQueryOnlyMode();
      this.propertyReferenceResolver = getPropertyResolver();
    }

    @Override
    public Optional<ESLegacyResolvedQuery> resolve() {
      try {
        // A set fallback flag makes checkState throw IllegalStateException, which is not an
        // ESResolutionAlert, so it is reported through the unexpected-error branch with this
        // message.
        Preconditions.checkState(!getDefinition().getLegacyStructure(ReportContent.class).getBasicInfo().isFallbackFromAppxAggrgate(), FALLBACK_FROM_APPROX_AGGREGATES_DETECTED_ES_FALLS_BACK_MSG);
        // Only summary definitions have grouping to resolve; for any other definition the resolved
        // query is returned as is.
        if (getDefinition().isSummary()) {
          resolveFields(getDefinition().getGroupFields());

        }
        return Optional.of(getResolvedQuery());
      } catch (ESResolutionAlert e) {
        addAlert(e);
      } catch (Exception e) {
        addAlert(new ESUnexpectedResolutionFailureAlert("Unexpected error in list resolving", getDefinition(),
            getResolvedQuery(), e));
      }
      return Optional.empty();
    }

    private void resolveFields(List<ProjectionField> fields) {
      // Sorting is validated once for the whole definition before any field is processed, reading
      // the group and aggregate fields straight from the definition.
      ESNotSupportedFeatureAlert.checkState(
          esGroupSortingValidator.sortingIsValid(getDefinition().getGroupFields(),
              getDefinition().getAggregateFields()), NOT_SUPPORTED_SORTING_MSG, getResolvedQuery().getApplyingClass(),
          getDefinition());
      fields.forEach(this::resolveField);
    }

    private ESAbstractPropertyReferenceResolver<ProjectionField> getPropertyResolver() {
      return new ESGroupPropertyReferenceResolver(getContext().getClassIndexStructure(),
          this.isQueryOnlyMode);
    }

    /**
     * Throws an ESGroupingInvalidFieldAlert carrying the report name and query-only flag when the
     * validations service classes the name as a function reference or an internal property.
     */
    private void checkSupport(ProjectionField field) {
      String name = field.getName();
      ESGroupingInvalidFieldAlert.checkState(!executionServices.getValidationsService().isFunctionReference(name),
          FUNCTION_REFERENCE_IS_NOT_SUPPORTED_BY_ELASTIC_SEARCH_MSG, field, getResolvedQuery().getApplyingClass(),
          getResolvedQuery().getReportName(), isQueryOnlyMode);
      ESGroupingInvalidFieldAlert.checkState(!executionServices.getValidationsService().isInternalProperty(name),
          INTERNAL_PROPERTY_IS_NOT_SUPPORTED_BY_ELASTIC_SEARCH_MSG, field, getResolvedQuery().getApplyingClass(),
          getResolvedQuery().getReportName(), isQueryOnlyMode);
    }

    private void resolveField(ProjectionField field) {
      checkSupport(field);
      ESPropertyReference ref = propertyReferenceResolver.resolve(field.getName(), field,
          getResolvedQuery().getApplyingClass(), getResolvedQuery(), getThread()).orElseThrow(
          getResolvedQuery().getApplyingClass(), getResolvedQuery().getReportName());
      // The group field is added to the resolved query before its reference and reference type are
      // set, so the same object is completed in place.
      ESGroupField groupField = new ESGroupField(field);
      getResolvedQuery().addGroupField(groupField);
      groupField.setPropertyReference(ref);
      // Only STANDARD references are accepted; any other type throws IllegalStateException and is
      // reported as an unexpected error.
      Preconditions.checkState(ref.getType() == PropertyReference.Type.STANDARD);
      // The commons service derives the type from the reference, the legacy report content and the
      // query's pages and classes; a type outside ESResolutionHelper.SUPPORTED_REFERENCE_TYPES
      // yields an alert whose message names that type.
      ReferenceType refType = executionServices.getCommonsService().getReferenceType(ref.getReference(),
          getDefinition().getLegacyStructure(ReportContent.class), getResolvedQuery().getPagesAndClasses());
      ESGroupingInvalidFieldAlert.checkState(ESResolutionHelper.SUPPORTED_REFERENCE_TYPES.contains(refType),
          String.format(NOT_SUPPORTED_REFERENCE_TYPE_MSG, refType.name()), field,
          getResolvedQuery().getApplyingClass(), getResolvedQuery().getReportName(), isQueryOnlyMode);
      groupField.setReferenceType(refType);
    }
  }

  @VisibleForTesting
  static class ESGroupingInvalidFieldAlert extends ESNotSupportedPropertyAlert {
    private static final long serialVersionUID = 1L;

    /**
     * Throws the alert when the condition is false, so call sites read like
     * Preconditions.checkState.
     */
    static void checkState(boolean condition, String message, ProjectionField filed, String className,
        String reportName, boolean isQueryOnlyMode) {
      if (!condition) {
        throw new ESGroupingInvalidFieldAlert(message, filed, className, reportName, isQueryOnlyMode);
      }
    }

    private ESGroupingInvalidFieldAlert(String message, ProjectionField field, String className,
        String reportName, boolean isQueryOnlyMode) {
      super(message, className, reportName, field.getName(), isQueryOnlyMode);
    }

    /**
     * The returned list fills {0} with the report name, {1} with the class, {2} with the property
     * and {3} with the message, so its order must match.
     */
    @AlertAnnotations.Issue(code = 260, messageFormat = "[GroupResolution:{0}]\tGrouping by {1}.{2} is not supported. {3}", displayMessageFormat = "Grouping by {1}.{2} is not supported.")
    public List<Object> toIssue() {
      return Lists.newArrayList(reportName, className, propertyName, getMessage());
    }
  }
}
