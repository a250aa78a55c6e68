package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Lists;
import com.lanritec.belvarex.data.external.service.ResolutionServices;
import com.lanritec.belvarex.data.internal.rd.query.model.ESResolutionHelper;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.resolve.MultiValue;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.search.searcher.FieldType;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedSet;

/**
 * Helper class used for resolving runtime (parameter and property) filters that belongs to an Elasticsearch report
 * definition:
 * <ul>
 * <li>specify default value for filters which do not have one</li>
 * <li>compute the right operator depending on the operation type of the filter</li>
 * <li>parse value and compute types</li>
 * </ul>
 *
 */
class ESRuntimeFiltersHelper {

    /*
     * Module Version information
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ResolutionServices services;
    private final EsValueFormatter esValueFormatter;
    private final EsTypeValidator esFieldTypeValidator;
    private final MultiValue multiValueProcessor;
    private final ReportExecutionContext<ESLegacyResolvedQuery> executionContext;

    static class Factory {

        ESRuntimeFiltersHelper create(ResolutionServices services, ReportExecutionContext<ESLegacyResolvedQuery> executionContext) {
            return new ESRuntimeFiltersHelper(services, executionContext, new EsValueFormatter(services.getResolverService()),
                    new EsTypeValidator(), new MultiValue());
        }
    }

    private ESRuntimeFiltersHelper(final ResolutionServices services,
                                   final ReportExecutionContext<ESLegacyResolvedQuery> executionContext,
                                   final EsValueFormatter esValueFormatter,
                                   final EsTypeValidator esFieldTypeValidator,
                                   final MultiValue multiValueProcessor) {
        this.services = services;
        this.executionContext = executionContext;
        this.esValueFormatter = Objects.requireNonNull(esValueFormatter);
        this.esFieldTypeValidator = esFieldTypeValidator;
        this.multiValueProcessor = multiValueProcessor;
    }

    /**
     * Resolves the specified runtime filter.
     *
     * @param filter the runtime filter which needs to be resolved for Elasticsearch.
     * @return true if filter value has been sucessfully resolved, false otherwise.
     */
    boolean resolveFilterValue(final ESFilter filter) {

        // 1. resolve the value
        String filterValue = resolveRightOperandValue(filter);

        // 2. check if filter should be skipped
        if (skipFilter(filter.getFilter(), filter.getRightOperand().getReferenceType(), filterValue)) {
            // Dropping the skipped filter's token from the runtime logic keeps the boolean
            // expression consistent with the filters that remain; an "EMPTY_STRING" result means
            // no logic is left, so it is stored as an empty string rather than normalized.
            String newLogic = services.getLogicService()
                    .removeTokenFromExpression(executionContext.getResolvedQuery().getFilterRuntimeLogic(),
                            filter.getFilter().getLogic());
            filter.setSkipFilter(true);
            executionContext.getResolvedQuery().setFilterRuntimeLogic("EMPTY_STRING".equals(newLogic) ?
                    "" :
                    ESResolutionHelper.normalizeLogic(newLogic));
            return true;
        }

        // Make sure no information leaks through filter comparison logic: if a compared property is secure,
        // raise a property security exception.
        if (!filter.isPolicyCondition() && filter.isSecureProperty()) {
            String reference = filter.getLeftOperand().isSecureProperty()
                    ? filter.getLeftOperand().getReference()
                    : filter.getRightOperand().getReference();
            ValidationUtils.throwPropertySecurityException(reference, executionContext.getReportContent());
        }

        // 3. handle multi-value case
        if (resolveFilterMultivalue(filter, filterValue)) {
            return true;
        }

        // 4. remove quotes if any
        if (filterValue.startsWith("\"") && filterValue.endsWith("\"") && filterValue.length() >= 2) {
            filterValue = filterValue.substring(1, filterValue.length() - 1);
        }

        OperationType filterOperation = filter.getFilter().getOperationType();

        // 5. handle nullIfEmpty case
        if ("".equals(filterValue)
                && filter.getFilter().isUseNullIfEmpty()
                && filterOperation != OperationType.ISNULL
                && filterOperation != OperationType.ISNOTNULL && !executionContext.getParameterPage().getAsBoolean("pyValidationMode")) {
            filterOperation = OperationType.ISNULL;
        }

        // 6. prepare the value to be used by Sql and add it to the resolvedFilter
        Optional<Value> value = resolveFilterValue(filter, filterOperation, filterValue);
        
        // 7. add filter
        if (!value.isPresent()) {
            ValidationUtils.throwException(String.format("Filter operation not supported: %s",
                    filterOperation.asString()), executionContext.getReportContent());
        } else {
            // DATE values come back with an empty string and are skipped here, because the date
            // resolver has already recorded them as a range filter.
            if (value.get().getPropType() != PropertyType.DATE) {
                // If value is DATE type we shouldn't add it to filter as it's already added as DateRangeFilter
                filter.addRuntimeValue(value.get());
                filter.setRuntimeOperation(resolveFilterOperator(filterOperation));
                filter.setFilter(getUpdatedFilter(filter.getFilter(), filterOperation));

                executionContext.getResolvedQuery().addPreparedValue(value.get());
            }
        }

        // Reaching this line with an empty value only happens if throwException returns normally,
        // in which case false is reported.
        return value.isPresent();
    }

    /**
     * Returns true only when the value parses into a non-empty set and a report filter with the
     * same logic token and operation exists; otherwise the caller goes on with single-value
     * handling.
     */
    private boolean resolveFilterMultivalue(ESFilter filter, String filterValue) {
        SortedSet<String> multiValues = Optional.ofNullable(multiValueProcessor.parse(filterValue)).orElse(ImmutableSortedSet.of());
        if (!multiValues.isEmpty()) {
            Optional<Filter> relatedFilter = executionContext.getReportContent().getFilterInfo().getFilters()
                            .stream()
                            .filter(f -> Objects.equals(filter.getFilter().getLogic(), f.getLogic()))
                            .filter(f -> filter.getFilter().getOperationType() == f.getOperationType())
                            .findFirst();

            if (!relatedFilter.isPresent()) {
                return false;
            }

            // The related report filter is copied so that resolve fills runtime values on the
            // copy; only the composite value is written back to the original.
            Filter multivalueFilter = new Filter(relatedFilter.get());

            multivalueFilter.getLeftOperand().setPropertyType(filter.getLeftOperand().getPropertyReference().getPropertyType());

            multiValueProcessor.resolve(filterValue, multivalueFilter, executionContext.getReportContent(), false, executionContext.getPRThread());

            multivalueFilter.getRuntimeValues().forEach(filter::addRuntimeValue);
            relatedFilter.get().getRightOperand().setComposite(filterValue);
            return true;
        }
        return false;
    }

    /**
     * Returns empty when the operation is not supported for the field, which the caller turns into
     * an exception; the string operations also raise a guardrail alert first.
     */
    private Optional<Value> resolveFilterValue(ESFilter f, OperationType operation, String value) {
        switch (operation) {
            case LIKE:
            case NOTLIKE:
                notSupportedOperationForTypeGuardrail(f, operation);
                return Optional.empty();
            case NOTSTARTSWITH:
            case NOTENDSWITH:
            case CONTAINS:
            case NOTCONTAINS:
            case STARTSWITH:
            case ENDSWITH:
                // Starts-with, ends-with and contains style operations are only allowed on text
                // property types.
                if (!esFieldTypeValidator.isText(f.getLeftOperand().getPropertyReference().getPropertyType())) {
                    notSupportedOperationForTypeGuardrail(f, operation);
                    return Optional.empty();
                }

                return resolveFilterValueForOpEqNeq(f, value);
            case GT:
            case GTE:
            case LT:
            case LTE:
            case EQ:
            case NEQ:
                return resolveFilterValueForOpEqNeq(f, value);
            case ISNULL:
            case ISNOTNULL:
                // Null checks need no operand, so an empty value is used.
                return Optional.of(new Value(""));
            case ISTRUE:
            case ISFALSE:
                // Is-true and is-false become an equality against the literal "true" or "false";
                // the operator and the filter are rewritten to EQ further down.
                String v= Boolean.toString(operation == OperationType.ISTRUE);
                return Optional.of(new Value(services.getPreparedValueService().
                        getPreparedExpression(executionContext.getReportContent()), v));
            default:
                return Optional.of(new Value(value));
        }
    }

    private Optional<Value> resolveFilterValueForOpEqNeq(ESFilter filter, String filterValue) {
        // For a function on the left side, the value is taken from the function's own arguments
        // after the first comma, up to the last closing parenthesis; for "f(.a, x, y)" the result
        // is "x,y".
        if (filter.getLeftOperand().getReferenceType() == ReferenceType.FUNCTION) {
            String name = filter.getFilter().getLeftOperand().getName();
            // retrieve params
            int start = name.indexOf(',');
            int stop = name.lastIndexOf(')');

            return start != -1 && stop > start
                    ? Optional.of(new Value(normalizeFunctionParams(resolveParamsAndPageReferences(name.substring(start + 1, stop).trim())),
                            PropertyType.LITERAL))
                    : Optional.empty();
        } else {
            FieldType fieldType = filter.getLeftOperand().getPropertyReference().getEsFieldType();
            PropertyType propertyType = filter.getLeftOperand().getPropertyReference().getPropertyType();
            if (!esFieldTypeValidator.isFieldTypeCompatible(fieldType, propertyType)) {
                return Optional.empty();
            }
            // A literal that does not match the property type fails the whole report with a
            // localized message.
            if (!services.getResolverService().isTypeCompatibleForLiteralFilterValue(propertyType, filterValue, executionContext.getPRThread())) {
                String message = "Name: " + filter.getLeftOperand().getField().getName()
                        + ", Literal Value: " + filterValue + " - "
                        + executionContext.getPRThread().getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzNotSameType");
                ValidationUtils.throwException(message, executionContext.getReportContent());
            }

            // Date and date-time fields go through ESDateTimeValueResolver, and the DATE marker
            // tells the caller not to add a runtime value.
            if (fieldType == FieldType.DATE || fieldType == FieldType.DATE_TIME) {
                // Date type is handled separately in case of DateRange
                (new ESDateTimeValueResolver(executionContext.getPRThread(), executionContext.getResolvedQuery(),
                        executionContext.getReportContent())).resolve(filter, filterValue);
                return Optional.of(new Value("", PropertyType.DATE));
            }

            return Optional.of(new Value(getPreparedExpression(), esValueFormatter.formatValue(fieldType, filterValue, executionContext.getPRThread())));
        }
    }

    /**
     * Determine if the filter should be skipped
     *
     * @param f the filter that needs to be assessed
     * @param refType reference type of the right operand
     * @param filterValue the resolved value of the right operand
     * @return true if the filter should be skipped
     */
    private boolean skipFilter(com.lanritec.platform.datastore.query.model.Filter f, ReferenceType refType, String filterValue) {
        String value = filterValue;
        // if right side is empty quotes, turn it to Empty string
        if ("\"\"".equals(value) && (refType == ReferenceType.PARAMETER || refType == ReferenceType.PROPERTY)) {
            value = "";
        }

        // If operator is isNull or IsNotNull then doesn't matter if the right operand is empty or not
        // doesn't matter if it's using NULL instead of Empty string or not
        if ("".equals(value) && !f.isUseNullIfEmpty()) {
            switch (f.getOperationType()) {
                case ISNULL:
                case ISNOTNULL:
                case ISTRUE:
                case ISFALSE:
                    break;
                default:
                    return true;
            }
        }

        return false;
    }

    private String getPreparedExpression() {
        return services.getPreparedValueService().
                getPreparedExpression(executionContext.getReportContent(), executionContext.getResolvedQuery());
    }

    /*
     * --------------------------------------------------------------------------------
     * 					Methods related to resolving filters
     *
     * --------------------------------------------------------------------------------
     */

    private String resolveRightOperandValue(ESFilter filter) {
        ESSelectionField rightOperand = filter.getRightOperand();
        // Function operands and unknown reference types throw; the IllegalStateException after the
        // switch is only reached if throwException returns.
        switch (rightOperand.getReferenceType()) {
            case FUNCTION:
                ValidationUtils.throwException("Functions are not supported by elasticsearch.", executionContext.getReportContent());
                break;
            case PROPERTY:
                return services.getClipboardService().resolvePropertyReference(
                        getResolvedPageNameForSecurity(filter.isPolicyCondition(), rightOperand.getReference()), executionContext.getPRThread(),
                        executionContext.getReportContent());
            case PARAMETER:
                return services.getClipboardService().resolveParameterReference(rightOperand.getReference(), executionContext.getResolvedQuery()
                        .getParameters(), executionContext.getParameterPage());
            case LITERAL:
                return rightOperand.getReference();
            default:
                ValidationUtils.throwException(executionContext.getPRThread().getPublicAPI().getLocalizedTextForParameterizedString(
                        "pxRequestor.pyMessageLabel",
                        "\t" + "[Rule-Obj-Report-Definition.pyMessageLabel]pzNotValidFilterValue" + "\t" + rightOperand.getReferenceType()),
                        executionContext.getReportContent());
                break;
        }
        throw new IllegalStateException();
    }

    /**
     * If resolving global security condition (policy condition), the first property will always have a prefix.
     * If it is not the security condition, it won't have a prefix.
     * In this case this method will remove prefix from the filter value, and then resolve the property name without
     * prefix from the clipboard page, which is actually the current page, not the data page.
     *
     * @param isPolicyCondition is security condition
     * @param reference the property name with prefix
     * @return resolved page property name without prefix
     */
    private String getResolvedPageNameForSecurity(boolean isPolicyCondition, String reference) {

        // Only policy conditions have the "$_" prefix stripped, so "D_X$_.Prop" becomes ".Prop"
        // and is resolved against the current page.
        int indexOfDel = reference.indexOf("$_");
        return isPolicyCondition && indexOfDel > -1 ?
                reference.substring(indexOfDel + "$_".length()) :
                reference;
    }

    private OperatorType resolveFilterOperator(OperationType operation) {
        switch (operation) {
            case ISTRUE:
                // fall through
            case ISFALSE:
                return OperatorType.EQ;
            default:
                // The first element of the runtime prefix, suffix and operation array is the
                // operator.
                Object[] opInfo = operation.getRuntimePrefixSuffixAndOperation();
                return (OperatorType) opInfo[0];
        }
    }

    /*
     * Special case of getUpdatedFilter are operations isTrue and isFalse. Their
     * filter's operation type is replaced with the equality operator.
     */
    private com.lanritec.platform.datastore.query.model.Filter getUpdatedFilter(com.lanritec.platform.datastore.query.model.Filter filter,
                                                                            OperationType operationType) {
        switch (operationType) {
            case ISTRUE:
                // fall through
            case ISFALSE:
                return new com.lanritec.platform.datastore.query.model.Filter(filter.getLeftOperand(), filter.getRightOperand(), filter.getLogic(),
                        OperationType.EQ, filter.isUseNullIfEmpty(), filter.isCaseInsensitive(), filter.isPolicyCondition());
            default:
                return filter;
        }
    }

    private String resolveParamsAndPageReferences(String reference) {
        // Any "param." reference, in any case, is looked up on the parameter page; other dotted
        // text is read from a clipboard page, and text without a dot is used as given.
        if (reference.toLowerCase().contains("param.")) {
            // has parameter references, get the parameter reference
            return StringUtils.unquote(resolveFromParameterPage(reference));
        } else {
            // or looks like property reference
            return StringUtils.unquote(reference.contains(".") ? resolveParamsFromPage(reference) : reference);
        }
    }

    private String normalizeFunctionParams(String params) {
        // trims whitespace around each comma-separated parameter
        return Joiner.on(',').join(Splitter.on(',').trimResults().split(params));
    }

    private String resolveParamsFromPage(String reference) {
        int dotIndex = reference.indexOf('.');
        // Everything before the first dot names the page, with any "$_" prefix removed; the
        // property part keeps its leading dot.
        String prefix = normalizeReference(reference.substring(0, dotIndex));
        String filterProp = reference.substring(dotIndex);

        // below is the core resolving property value from the page
        ClipboardPage pageRef = executionContext.getPRThread().getPublicAPI().findPage(prefix);
        // If the page is not found, the reference text is returned unchanged; a missing property
        // gives an empty string.
        if (pageRef == null) {
            return reference;
        }

        ClipboardProperty propRef = pageRef.getIfPresent(filterProp);
        if (propRef == null) {
            return "";
        }

        char propMode = propRef.getMode();
        if (propMode == 's') {
            return propRef.getStringValue();
        } else if ((propMode == 'l' || propMode == 'g') && propRef.getType() == 'T') {
            Iterator<ClipboardProperty> iterVal = propMode == 'g' ? propRef.getPageValue().values().iterator() : propRef.iterator();
            return resolveParamsFromProperties(iterVal);
        } else {
            return "";
        }
    }

    private String resolveParamsFromProperties(Iterator<ClipboardProperty> iterVal) {
        Collection<String> values = Lists.newArrayList();

        while (iterVal.hasNext()) {
            String strValProp = iterVal.next().getStringValue();
            // Empty entries are dropped. Two or more values are wrapped in parentheses, so "a","b"
            // gives ("a" OR "b"); a single value has no parentheses.
            if ("".equals(strValProp)) {
                continue;
            }
            values.add("\"" + strValProp + "\"");
        }

        String valListString = Joiner.on(" OR ").join(values);

        return values.size() > 1 ? "(" + valListString + ")" : valListString;
    }

    private String resolveFromParameterPage(String reference) {
        String resolvedReference = normalizeReference(reference);
        // get the index of dot separator - ie. param.<name>. index will be at dot
        String paramKey = resolvedReference.substring(resolvedReference.indexOf('.') + 1);
        // get value from parameter page
        String paramPageParamValue = executionContext.getPRThread().getPublicAPI().getParameterPage().getString(paramKey);
        // When the parameter page has no value, the default value is taken from the primary page's
        // .pyParameters list, matched by name ignoring case; the last match wins.
        if (paramPageParamValue == null) {
            Iterable<ClipboardProperty> params = executionContext.getPRThread().getPublicAPI().getPrimaryPage().getProperty(".pyParameters");
            for (ClipboardProperty iterParamPage : params) {
                String paramName = iterParamPage.getPageValue().getProperty(".pyParametersParamName").getStringValue();
                if (paramName.equalsIgnoreCase(paramKey)) {
                    paramPageParamValue = iterParamPage.getPageValue().getProperty(".pyParametersParamDefaultValue").getStringValue();
                }
            }
        }
        // If nothing is found, the normalized reference itself is returned.
        if (paramPageParamValue != null) {
            resolvedReference = paramPageParamValue;
        }
        return resolvedReference;
    }

    private String normalizeReference(String prefix) {
        return prefix.contains("$_") ? prefix.substring(prefix.indexOf("$_") + 2) : prefix;
    }

    private void notSupportedOperationForTypeGuardrail(ESFilter filter, OperationType operation) {
        notSupportedOperationForTypeGuardrail(filter.getLeftOperand().getPropertyReference().getPropertyName(), operation);
    }

    /**
     * The unsupported-operation alert is only sent to the alert observer; this method does not
     * stop resolution itself.
     */
    private void notSupportedOperationForTypeGuardrail(String propertyName, OperationType operation) {
        executionContext.getQueryAlertObserver().onNext(new ESNotSupportedOperationAlert(executionContext.getResolvedQuery().getApplyingClass(),
                executionContext.getResolvedQuery().getReportName(),
                propertyName,
                operation.asString(),
                executionContext.getReportContent().getBasicInfo().isQueryOnlyMode()));
    }
}
