/*
 * Resolves and checks the two operands of one Elasticsearch filter, reporting constructs that the
 * search store cannot run. preResolveOperand runs once per operand: it rejects unsupported
 * function references, resolves the field name through the filter property resolver, and sets the
 * operand's reference type and final reference string. resolveLeftOperand and resolveRightOperand
 * then read those settings. The left side must carry an Elasticsearch field type, and the right
 * side becomes either a late-resolved operand or a runtime value. validateFilter finally rejects
 * "contain" operators on non-text properties, and the pre-resolve calls must come before every
 * other step.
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

public class ESFiltersHelperResolutionUtils {

    /**
     * Registers this class's version identifier with ModuleVersion when the class loads.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final String UNSUPPORTED_REF_TYPE_MSG = "Elasticsearch doesn't support reference type: ";
    private static final String ELASTICSEARCH_NOT_SUPPORT_FUNCTION_FILTERS_MSG = "Elasticsearch does't support function filters.";
    private static final String LEFT_OPERAND_FIELD_TYPE_NOT_RESOLVED_MSG = "Left operand field type not resolved: %s";
    private static final String CANNOT_REFERENCE_OTHER_COLUMN_IN_FILTER_MSG = "Cannot reference other column in filter";

    /**
     * Used only to dump the report content as JSON when a left operand's property type is missing.
     */
    private static final LogHelper oLog = new LogHelper(ESFiltersHelperResolutionUtils.class);

    /**
     * Supplies the validation and commons services used to classify references and to check
     * function support.
     */
    private final ResolutionServices services;
    /**
     * Shared per-report state read by every step: class name, resolved query, report content,
     * definition, alert observer and thread.
     */
    private final ReportExecutionContext<ESLegacyResolvedQuery> executionContext;
    /**
     * Maps filter field names to Elasticsearch property references; ESFiltersHelper.Factory builds
     * it from the class index structure.
     */
    private final ESFilterPropertyReferenceResolver propertyReferenceResolver;

    /**
     * Package-private so the factory and tests can inject a resolver; it stores the references and
     * does no work.
     */
    @VisibleForTesting
    ESFiltersHelperResolutionUtils(ResolutionServices services, ReportExecutionContext<ESLegacyResolvedQuery> executionContext,
            ESFilterPropertyReferenceResolver referenceResolver) {
        this.services = services;
        this.executionContext = executionContext;
        this.propertyReferenceResolver = referenceResolver;
    }

    /**
     * Fills in esField from the report's field, so that afterwards esField has a reference string
     * and, unless the commons service returns null, a reference type. The esFilter argument is
     * only used to tell whether field is the filter's left operand.
     */
    void preResolveOperand(ESFilter esFilter, FilterField field, ESSelectionField esField) {
        String name = field.getName();

        // A name that is a function reference must also be a function that the ES data store
        // supports; otherwise the not-supported alert path is taken.
        if (services.getValidationsService()
                    .isFunctionReference(name)) {
            checkNotSupported(services.getValidationsService()
                                      .isFunctionSupported(PhysicalQueryExecutor.DataStoreID.ES, name), ELASTICSEARCH_NOT_SUPPORT_FUNCTION_FILTERS_MSG);
        }

        // Property resolution runs only when no reference type has been set yet, so an operand
        // that is already typed keeps its name unchanged.
        if (esField.getReferenceType() == null) {
            PropertyReferenceResolver.ValueOrAlert<ESPropertyReference> ref = propertyReferenceResolver.resolve(name,
                                                                                                                field,
                                                                                                                executionContext.getClassName(),
                                                                                                                executionContext.getResolvedQuery(),
                                                                                                                executionContext.getPRThread());

            // On success the name is swapped for the resolved reference. That reference must be of
            // type STANDARD, and its reference type, looked up against the report content and the
            // query's pages and classes, must be in SUPPORTED_REFERENCE_TYPES.
            if (ref.hasValue()) {
                name = ref.getValue()
                          .getReference();
                checkNotSupported(ref.getValue()
                                     .getType() == PropertyReference.Type.STANDARD,
                                  UNSUPPORTED_REF_TYPE_MSG + ref.getValue()
                                                                .getType());
                ReferenceType refType = services.getCommonsService()
                                                .getReferenceType(ref.getValue()
                                                                     .getReference(),
                                                                  executionContext.getReportContent(),
                                                                  executionContext.getResolvedQuery()
                                                                                  .getPagesAndClasses());
                checkNotSupported(ESResolutionHelper.SUPPORTED_REFERENCE_TYPES.contains(refType), UNSUPPORTED_REF_TYPE_MSG + refType);
                // The reference type computed above is only checked here and not stored; it is
                // looked up again below from the same name.
                esField.setPropertyReference(ref.getValue());
            } else if (esFilter.getFilter()
                               .getLeftOperand() == field) {
                // Only a left operand that fails to resolve raises an alert through the query
                // alert observer. An unresolved right operand, such as a literal value, falls
                // through and keeps its original name.
                executionContext.getQueryAlertObserver()
                                .onNext(ref.createAlert(executionContext.getResolvedQuery()
                                                                        .getApplyingClass(),
                                                        executionContext.getResolvedQuery()
                                                                        .getReportName()));
            }
        }

        // This is reached with a null type both after a successful resolution and after an
        // unresolved right operand, so the type is always derived from the final name.
        if (esField.getReferenceType() == null) {
            esField.setReferenceType(services.getCommonsService()
                                             .getReferenceType(name, executionContext.getReportContent(), executionContext.getResolvedQuery()
                                                                                                                          .getPagesAndClasses()));
        }

        // The stored reference is the resolved property reference when one was found, and the
        // field's own name otherwise.
        esField.setReference(name);
    }

    /**
     * Function operands need no field type and return at once. Any other left operand must have a
     * property reference with an Elasticsearch field type; an unresolved left operand, for
     * example, has no property reference, so the check fails with a message naming its reference.
     */
    void resolveLeftOperand(ESFilter f) {
        ESSelectionField leftOperand = f.getLeftOperand();

        if (leftOperand.getReferenceType() == ReferenceType.FUNCTION) {
            return;
        }

        checkNotSupported(leftOperand.getPropertyReference() != null && leftOperand.getPropertyReference()
                                                                                   .getEsFieldType() != null,
                          String.format(LEFT_OPERAND_FIELD_TYPE_NOT_RESOLVED_MSG, leftOperand.getReference()));
    }

    void resolveRightOperand(ESFilter f) {
        // Captured before branching, because this string becomes the runtime value when the right
        // operand is not a property, parameter or literal.
        String value = f.getRightOperand()
                        .getReference();

        ESSelectionField rightOperand = f.getRightOperand();
        ReferenceType fvReferenceType = rightOperand.getReferenceType();

        // Policy conditions cannot compare against STREAM or LINK references; the error is raised
        // together with the report content.
        if (f.isPolicyCondition() && (fvReferenceType == ReferenceType.STREAM || fvReferenceType == ReferenceType.LINK)) {
            ValidationUtils.throwException(
                    "A Policy Condition rule used to enforce row-level security when Viewing Instances cannot reference linked or unoptimized properties",
                    executionContext.getReportContent());
        }

        // A STANDARD right operand would compare against another column, which this resolution
        // does not allow.
        ESNotSupportedFeatureAlert.checkState(fvReferenceType != ReferenceType.STANDARD,
                                              CANNOT_REFERENCE_OTHER_COLUMN_IN_FILTER_MSG,
                                              executionContext.getClassName(),
                                              executionContext.getDefinition());

        if (fvReferenceType != ReferenceType.PROPERTY && fvReferenceType != ReferenceType.PARAMETER && fvReferenceType != ReferenceType.LITERAL) {
            // If function or a special reference, add it as runtime value
            if (!f.isPolicyCondition() && f.isSecureProperty()) {

                String ref = f.getLeftOperand()
                              .isSecureProperty() ? f.getLeftOperand()
                                                     .getReference() : f.getRightOperand()
                                                                        .getReference();
                ValidationUtils.throwPropertySecurityException(ref, executionContext.getReportContent());
            }
            // The value is stored as runtime data and the operator is mapped to its runtime form,
            // so LIKE, for example, becomes EQ.
            f.addRuntimeValue(new Value(value));
            f.setRuntimeOperation(resolveRuntimeFilterOperation(f));
        } else {
            // Properties, parameters and literals are marked to be resolved later rather than now.
            rightOperand.setLateResolve(true);
        }
    }

    /**
     * Takes the operator from element 0 of the operation type's runtime prefix/suffix/operation
     * array and collapses the two pattern operators: LIKE yields EQ and NOTLIKE yields NEQ. Any
     * other operator, such as GT, passes through unchanged. The cast assumes that element is an
     * OperatorType.
     */
    private OperatorType resolveRuntimeFilterOperation(ESFilter f) {
        Object[] opInfo = f.getFilter()
                           .getOperationType()
                           .getRuntimePrefixSuffixAndOperation();
        OperatorType runTimeFilterOperation = (OperatorType) opInfo[0];

        if (runTimeFilterOperation == OperatorType.LIKE) {
            runTimeFilterOperation = OperatorType.EQ;
        } else if (runTimeFilterOperation == OperatorType.NOTLIKE) {
            runTimeFilterOperation = OperatorType.NEQ;
        }
        return runTimeFilterOperation;
    }

    /**
     * Only filters whose left operand resolved to a property reference are checked; function and
     * unresolved left operands return at once.
     */
    void validateFilter(ESFilter filter) {
        if (filter.getLeftOperand()
                  .getPropertyReference() == null) {
            return;
        }

        PropertyType propertyType = filter.getLeftOperand()
                                          .getPropertyReference()
                                          .getPropertyType();

        // A missing property type is only logged, along with the report content as JSON, and
        // validation then continues with the null type.
        if (propertyType == null) {
            oLog.info("The JSON format of the content object is " + ReportContentJSONConverter.from(executionContext.getReportContent()));
        }

        // For a non-text property, any operation whose lower-cased string contains "contain" is
        // rejected. The localized message is built from tab-separated parts: the message label
        // key, the operation, the left reference and the property type.
        if (!services.getValidationsService()
                     .isTextProperty(propertyType)) {
            if (filter.getFilter()
                      .getOperationType()
                      .asString()
                      .toLowerCase()
                      .contains("contain")) {
                ValidationUtils.throwException(
                        executionContext.getPRThread()
                                        .getPublicAPI()
                                        .getLocalizedTextForString("pxRequestor.pyMessageLabel",
                                                                   "\t" + "[Rule-Obj-Report-Definition.pyMessageLabel]pzInvalidOpForPropType" + "\t"
                                                                           + filter.getFilter()
                                                                                   .getOperationType()
                                                                                   .asString()
                                                                           + "\t" + filter.getLeftOperand()
                                                                                          .getReference()
                                                                           + "\t" + filter.getLeftOperand()
                                                                                          .getPropertyReference()
                                                                                          .getPropertyType()
                                                                           + "\t"),
                        executionContext.getReportContent());
            }
        }
    }

    /**
     * Passes the condition and message to ESNotSupportedFeatureAlert.checkState together with the
     * query's applying class and the definition; every support check in this class goes through
     * here.
     */
    private void checkNotSupported(boolean condition, String message) {
        ESNotSupportedFeatureAlert.checkState(condition, message, executionContext.getResolvedQuery()
                                                                                  .getApplyingClass(),
                                              executionContext.getDefinition());
    }

}
