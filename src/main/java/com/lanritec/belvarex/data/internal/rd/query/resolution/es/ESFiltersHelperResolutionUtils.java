/*
 * Resolves and validates the operands of an Elasticsearch filter for one report query, using the
 * services, execution context and property reference resolver it is built with. preResolveOperand
 * maps a filter field's name to a property reference and a reference type and stores both on the
 * selection field. resolveLeftOperand, resolveRightOperand and validateFilter then read what it
 * stored. The left side must carry an Elasticsearch field type. The right side is either deferred
 * for late resolution or turned into a runtime value and operator. "contain" operators are
 * rejected on non-text properties. Unsupported cases go through checkNotSupported, which reports
 * the applying class and definition from the shared context.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.data.external.service.ResolutionServices;
import com.lanritec.belvarex.data.internal.rd.convert.ReportContentJSONConverter;
import com.lanritec.belvarex.data.internal.rd.query.model.ESResolutionHelper;
import com.lanritec.belvarex.data.internal.rd.query.resolution.PropertyReferenceResolver;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.platform.datastore.query.PhysicalQueryExecutor;
import com.lanritec.platform.datastore.query.model.FilterField;
import com.lanritec.platform.datastore.query.model.PropertyReference;

/**
 * Shared resolution and validation steps for Elasticsearch filter operands.
 */
public class ESFiltersHelperResolutionUtils {

  private static final String VERSION = ModuleVersion.register("$Id:$");//$NON-NLS-1$

  private static final String UNSUPPORTED_REF_TYPE_MSG = "Elasticsearch doesn't support reference type: ";
  private static final String ELASTICSEARCH_NOT_SUPPORT_FUNCTION_FILTERS_MSG = "Elasticsearch does't support function filters.";
  private static final String LEFT_OPERAND_FIELD_TYPE_NOT_RESOLVED_MSG = "Left operand field type not resolved: %s";
  private static final String CANNOT_REFERENCE_OTHER_COLUMN_IN_FILTER_MSG = "Cannot reference other column in filter";

  private static final LogHelper oLog = new LogHelper(ESFiltersHelperResolutionUtils.class);

  /**
   * All three collaborators are supplied once at construction and shared by every resolve and
   * validate call on this instance.
   */
  private final ResolutionServices services;
  private final ReportExecutionContext<ESLegacyResolvedQuery> executionContext;
  private final ESFilterPropertyReferenceResolver propertyReferenceResolver;

  @VisibleForTesting
  ESFiltersHelperResolutionUtils(ResolutionServices services, ReportExecutionContext<ESLegacyResolvedQuery> executionContext,
      ESFilterPropertyReferenceResolver referenceResolver) {
    this.services = services;
    this.executionContext = executionContext;
    this.propertyReferenceResolver = referenceResolver;
  }

  /**
   * Fills in the reference type, property reference and final reference name of one operand; the
   * later resolve and validate steps depend on these values.
   */
  void preResolveOperand(ESFilter esFilter, FilterField field, ESSelectionField esField) {
    String name = field.getName();

    // A function reference passes only when the validation service says Elasticsearch supports
    // that function; otherwise checkNotSupported receives false with the function-filter message.
    if (services.getValidationsService().isFunctionReference(name)) {
      checkNotSupported(
          services.getValidationsService().isFunctionSupported(PhysicalQueryExecutor.DataStoreID.ES, name),
          ELASTICSEARCH_NOT_SUPPORT_FUNCTION_FILTERS_MSG);
    }

    // A field whose reference type is already set skips property resolution and keeps the raw
    // field name as its reference.
    if (esField.getReferenceType() == null) {
      PropertyReferenceResolver.ValueOrAlert<ESPropertyReference> ref = propertyReferenceResolver.resolve(name,
          field, executionContext.getClassName(), executionContext.getResolvedQuery(), executionContext.getPRThread());
      // On success the resolved reference replaces the raw name. It must be of STANDARD property
      // type, and its reference type must be in ESResolutionHelper.SUPPORTED_REFERENCE_TYPES.
      if (ref.hasValue()) {
        name = ref.getValue().getReference();
        checkNotSupported(
            ref.getValue().getType() == PropertyReference.Type.STANDARD,
            UNSUPPORTED_REF_TYPE_MSG + ref.getValue().getType());

        ReferenceType refType = services.getCommonsService()
            .getReferenceType(ref.getValue().getReference(), executionContext.getReportContent(), executionContext.getResolvedQuery()
                .getPagesAndClasses());

        checkNotSupported(ESResolutionHelper.SUPPORTED_REFERENCE_TYPES.contains(refType),
            UNSUPPORTED_REF_TYPE_MSG + refType);

        esField.setPropertyReference(ref.getValue());
      } else {
        // The comparison is by identity, so a failed resolution raises an alert only for the
        // filter's left operand; a failed right operand continues silently with its raw name.
        if (esFilter.getFilter().getLeftOperand() == field) {
          executionContext.getQueryAlertObserver().onNext(
              ref.createAlert(executionContext.getResolvedQuery().getApplyingClass(), executionContext.getResolvedQuery()
                  .getReportName()));
        }
      }
    }
    // Runs after both branches above, because the success branch stores the property reference but
    // never the reference type; the type is then derived from the resolved or raw name.
    if (esField.getReferenceType() == null) {
      esField.setReferenceType(services.getCommonsService()
          .getReferenceType(name, executionContext.getReportContent(), executionContext.getResolvedQuery().getPagesAndClasses()));
    }

    esField.setReference(name);
  }

  /**
   * Function operands are exempt; every other left operand must have a property reference whose
   * Elasticsearch field type was resolved, otherwise the message names the operand's reference.
   */
  void resolveLeftOperand(ESFilter f) {
    ESSelectionField leftOperand = f.getLeftOperand();
    if (leftOperand.getReferenceType() == ReferenceType.FUNCTION) {
      return;
    }
    checkNotSupported(
        leftOperand.getPropertyReference() != null && leftOperand.getPropertyReference().getEsFieldType() != null,
        String.format(LEFT_OPERAND_FIELD_TYPE_NOT_RESOLVED_MSG, leftOperand.getReference()));
  }

  /**
   * The right operand's reference string doubles as the literal runtime value when the operand is
   * not deferred.
   */
  void resolveRightOperand(ESFilter f) {
    String value = f.getRightOperand().getReference();

    ESSelectionField rightOperand = f.getRightOperand();
    ReferenceType fvReferenceType = rightOperand.getReferenceType();

    // Policy conditions enforce row-level security, so a stream or link reference on the right
    // side is rejected through ValidationUtils before any other check.
    if (f.isPolicyCondition()) {
      if (fvReferenceType == ReferenceType.STREAM || fvReferenceType == ReferenceType.LINK) {
        ValidationUtils.throwException("A Policy Condition rule used to enforce row-level security when Viewing Instances cannot reference linked or unoptimized properties",
          executionContext.getReportContent());
      }
    }

    // A STANDARD reference type means the right side names another column. This check reports the
    // context's class name, not the applying class used by checkNotSupported.
    ESNotSupportedFeatureAlert.checkState(fvReferenceType != ReferenceType.STANDARD, CANNOT_REFERENCE_OTHER_COLUMN_IN_FILTER_MSG,
        executionContext.getClassName(), executionContext.getDefinition());

    // Property, parameter and literal operands are marked for late resolution and return early, so
    // they skip the secure-property check and get no runtime value here.
    if (fvReferenceType == ReferenceType.PROPERTY || fvReferenceType == ReferenceType.PARAMETER ||
        fvReferenceType == ReferenceType.LITERAL) {
      rightOperand.setLateResolve(true);
      return;
    }

    // For non-policy filters that touch a secure property, the exception names the left operand's
    // reference when the left side is secure, otherwise the right operand's reference.
    if ( !f.isPolicyCondition() ) {
      if (f.isSecureProperty()) {
        String ref = f.getLeftOperand().isSecureProperty()?f.getLeftOperand().getReference():f.getRightOperand().getReference();
        ValidationUtils.throwPropertySecurityException(ref, executionContext.getReportContent());
      }
    }
    f.addRuntimeValue(new Value(value));
    f.setRuntimeOperation(resolveRuntimeFilterOperation(f));
  }

  /**
   * Takes the first element of the operation type's runtime prefix, suffix and operation array as
   * the operator. LIKE becomes EQ and NOTLIKE becomes NEQ, so "x LIKE abc" runs as an equality on
   * abc; other operators pass through unchanged.
   */
  private OperatorType resolveRuntimeFilterOperation(ESFilter f) {
    Object[] opInfo = f.getFilter().getOperationType().getRuntimePrefixSuffixAndOperation();
    OperatorType runTimeFilterOperation = (OperatorType) opInfo[0];
    if (runTimeFilterOperation == OperatorType.LIKE) {
      runTimeFilterOperation = OperatorType.EQ;
    } else if (runTimeFilterOperation == OperatorType.NOTLIKE) {
      runTimeFilterOperation = OperatorType.NEQ;
    }
    return runTimeFilterOperation;
  }

  /**
   * Filters whose left operand has no property reference are not checked at all.
   */
  void validateFilter(ESFilter filter) {
    if (filter.getLeftOperand().getPropertyReference() == null) {
      return;
    }
    PropertyType propertyType = filter.getLeftOperand().getPropertyReference().getPropertyType();
    // A missing property type only logs the report content as JSON. Validation then continues and
    // passes null to isTextProperty.
    if (propertyType == null) {
      oLog.info("The JSON format of the content object is " + ReportContentJSONConverter.from(executionContext.getReportContent()));
    }
    // The operation name is lowercased before the substring test, so any operation whose name
    // includes "contain", such as "Contains", fails on a non-text property.
    if (!services.getValidationsService().isTextProperty(propertyType)
        && filter.getFilter().getOperationType().asString().toLowerCase().contains("contain")) {
      // The localized message is built from a tab-separated string carrying the operation name,
      // left operand reference and property type.
      ValidationUtils.throwException(
          executionContext.getPRThread()
              .getPublicAPI()
              .getLocalizedTextForString(
                  "pxRequestor.pyMessageLabel",
                  "\t" + //$NON-NLS-1$
                      "[Rule-Obj-Report-Definition.pyMessageLabel]" + //$NON-NLS-1$
                      "pzInvalidOpForPropType" + //$NON-NLS-1$
                      "\t" + filter.getFilter().getOperationType().asString() + "\t" + filter.getLeftOperand().getReference() + "\t"
                      + filter.getLeftOperand().getPropertyReference().getPropertyType() + "\t"),
          executionContext.getReportContent());
    }
  }

  /**
   * Passes the condition and message to ESNotSupportedFeatureAlert.checkState, always with the
   * resolved query's applying class and the report definition.
   */
  private void checkNotSupported(boolean condition, String message) {
    ESNotSupportedFeatureAlert.checkState(condition, message, executionContext.getResolvedQuery().getApplyingClass(), executionContext
        .getDefinition());
  }
}
