/*
 * Turns each aggregate field of the report definition into one or more ESAggregateField entries on
 * the resolved query. Every resolve call builds a fresh processing scope, so the alias generator
 * and property reference resolver are new for each resolution. The property resolver is built from
 * the class index structure already held in the context. Fields are handled in definition order.
 * Each one is checked for being a function reference or internal property, resolved to a property
 * reference, and checked for a supported reference type, then given an alias and added. The first
 * failure records an alert and stops. AVG fields add hidden SUM and COUNT helpers.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.service.ResolutionServices;
import com.lanritec.belvarex.data.internal.rd.query.model.ESResolutionHelper;
import com.lanritec.belvarex.data.internal.rd.query.resolution.AbstractAggregateResolver;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.platform.datastore.alert.AlertAnnotations;
import com.lanritec.platform.datastore.query.model.AggregateField;
import com.lanritec.platform.datastore.query.model.AggregateType;
import com.lanritec.platform.datastore.query.model.PropertyType;

import java.util.List;
import java.util.Optional;

@SuppressWarnings("squid:MaximumInheritanceDepth")
class ESAggregateResolver extends AbstractAggregateResolver<ESLegacyResolvedQuery> {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    static final String FIELD_IS_A_FUNCTION_REFERENCE_MSG = "Field is a function reference";
    static final String FIELD_IS_AN_INTERNAL_PROPERTY_MSG = "Field is an internal property";
    private final ResolutionServices services;

    @Inject
    ESAggregateResolver(ResolutionServices services) {
        this.services = services;
    }

    @Override
    public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context) {
        // True only when every aggregate field resolved. When an alert was recorded the result is
        // false.
        return new ESAggregateProcessingScope(context).resolve().isPresent();
    }

    private class ESAggregateProcessingScope extends AbstractAggregateProcessingScope<ESLegacyResolvedQuery> {

        /**
         * A single generator serves all fields of one scope, including the extra index requested
         * for AVG helpers.
         */
        private final ESAggregateAliasGenerator aliasGenerator = new ESAggregateAliasGenerator();

        /**
         * Field initialisers run after super(context), so getContext and getBasicInfo are already
         * usable when the resolver is created.
         */
        private final ESAbstractPropertyReferenceResolver<AggregateField> propertyReferenceResolver = getPropertyResolver();

        ESAggregateProcessingScope(ReportExecutionContext<ESLegacyResolvedQuery> context) {
            super(context);
        }

        @Override
        public Optional<ESLegacyResolvedQuery> resolve() {
            // Processing stops at the first failing field. Fields added to the resolved query
            // before it remain there.
            for (AggregateField field : getDefinition().getAggregateFields()) {
                try {
                    resolveField(field);
                } catch (ESResolutionAlert e) {
                    addAlert(e);
                    return Optional.empty();
                } catch (Exception e) {
                    addAlert(new ESUnexpectedResolutionFailureAlert("Unexpected resolution alert", getDefinition(), getResolvedQuery(), e));
                    return Optional.empty();
                }
            }

            return Optional.of(getResolvedQuery());
        }

        /**
         * The function and internal checks run before the reference lookup, so such fields fail
         * with their own message and the type label FUNCTION or INTERNAL.
         */
        private void resolveField(AggregateField field) {
            checkIfFunction(field);
            checkIfInternal(field);

            // When no reference is found, the result's orElseThrow raises a failure built with the
            // applying class and report name.
            ESPropertyReference propRef = propertyReferenceResolver
                    .resolve(field.getName(), field, getResolvedQuery().getApplyingClass(), getResolvedQuery(), getThread())
                    .orElseThrow(getResolvedQuery().getApplyingClass(), getResolvedQuery().getReportName());
            ESAggregateField aggregateField = createAndInitAggregation(field, propRef);

            // The reference type is derived from the property reference, the definition's legacy
            // report content and the query's pages and classes. It must be in
            // ESResolutionHelper.SUPPORTED_REFERENCE_TYPES, otherwise the alert carries the type's
            // name.
            ReferenceType refType = services.getCommonsService().getReferenceType(propRef.getReference(),
                    getDefinition().getLegacyStructure(ReportContent.class), getResolvedQuery().getPagesAndClasses());
            checkField(ESResolutionHelper.SUPPORTED_REFERENCE_TYPES.contains(refType), String.format("Not supported reference type: %s", refType.name()), field, refType.name());

            // The field is only added after all checks pass, so an unsupported reference type adds
            // nothing for this field. The alias is taken from the fully initialised field.
            aggregateField.setReferenceType(refType);
            aggregateField.setAlias(aliasGenerator.apply(aggregateField));
            getResolvedQuery().addAggregateField(aggregateField);

            // AVG needs two helper aggregations on the same property reference. If the generator
            // yields index 3, the query gains a SUM aliased pyAverageSum(3) and a COUNT aliased
            // pyAverageCount(3), after the AVG field itself.
            if (aggregateField.getAggregateType() == AggregateType.AVG) {
                Integer index = aliasGenerator.get().apply(null);

                ESAggregateField sum = createAndInitAggregation(field, AggregateType.SUM, propRef);
                sum.setAlias("pyAverageSum(" + index + ")");
                getResolvedQuery().addAggregateField(sum);

                ESAggregateField count = createAndInitAggregation(field, AggregateType.COUNT, propRef);
                count.setAlias("pyAverageCount(" + index + ")");
                getResolvedQuery().addAggregateField(count);
            }
        }

        private void checkIfFunction(AggregateField field) {
            checkField(!services.getValidationsService().isFunctionReference(field.getName()), FIELD_IS_A_FUNCTION_REFERENCE_MSG,
                    field, "FUNCTION");
        }

        private void checkIfInternal(AggregateField field) {
            checkField(!services.getValidationsService().isInternalProperty(field.getName()), FIELD_IS_AN_INTERNAL_PROPERTY_MSG,
                    field, "INTERNAL");
        }

        /**
         * Throws ESAggregateInvalidFieldAlert when the condition is false. The loop in resolve
         * catches it and records it.
         */
        private void checkField(boolean condition, String message, AggregateField field, String type) {
            ESAggregateInvalidFieldAlert.checkState(condition, message, field, type, getResolvedQuery().getApplyingClass(), getResolvedQuery().getReportName(), getBasicInfo().isQueryOnlyMode());
        }

        private ESAggregateField createAndInitAggregation(AggregateField field, ESPropertyReference ref) {
            return createAndInitAggregation(field, field.getAggregateType(), ref);
        }

        /**
         * Used both for the field's own aggregate type and for the forced SUM and COUNT of AVG.
         * The property type is converted through its string form from the sqlgen enum to the
         * datastore enum.
         */
        private ESAggregateField createAndInitAggregation(AggregateField field, AggregateType type, ESPropertyReference ref) {
            ESAggregateField aggregateField = new ESAggregateField(field, type);
            aggregateField.setPropertyReference(ref);
            aggregateField.setPropertyType(convertPropertyType(ref.getPropertyType()));

            return aggregateField;
        }

        private PropertyType convertPropertyType(com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType propertyType) {
            return PropertyType.enumOf(propertyType.asString());
        }

        private ESAbstractPropertyReferenceResolver<AggregateField> getPropertyResolver() {
            return new ESAggregatePropertyReferenceResolver(getContext().getClassIndexStructure(), getBasicInfo().isQueryOnlyMode());
        }

    }

    /**
     * Alert for invalid aggregate fields with issue code 210. Only the code and formats are set
     * here; toIssue returns the superclass's list unchanged, which fills the placeholders.
     */
    @SuppressWarnings("squid:MaximumInheritanceDepth")
    static class ESAggregateInvalidFieldAlert extends ESNotSupportedReferenceTypeAlert {

        private static final long serialVersionUID = 1L;

        /**
         * Throws only when the condition is false. It passes the field and its type label through
         * to the superclass.
         */
        static void checkState(boolean condition, String message, AggregateField filed, String type, String className, String reportName, boolean queryOnlyMode) {
            if (!condition) {
                throw new ESAggregateInvalidFieldAlert(message, filed, type, className, reportName, queryOnlyMode);
            }
        }

        /**
         * The superclass receives the field's name and the type label, such as FUNCTION, INTERNAL
         * or a reference type name.
         */
        private ESAggregateInvalidFieldAlert(String message, AggregateField field, String type, String className, String reportName, boolean queryOnlyMode) {
            super(message, className, reportName, field.getName(), type, queryOnlyMode);
        }

        @Override
        @AlertAnnotations.Issue(
                code = 210,
                displayMessageFormat = "Property type \"{3}\" is not supported for {1}.{2}",
                messageFormat = "[AggregationResolution:{0}]\tProperty type \"{3}\" is not supported for {1}.{2}. {4}"
        )
        public List<Object> toIssue() {
            return super.toIssue();
        }

    }
}
