/*
 * Resolves the runtime value of each Elasticsearch report filter and records the outcome on the
 * filter and on the resolved query held by the shared execution context. The entry point reads the
 * right operand as a literal, clipboard property or parameter. It drops empty filters from the
 * runtime logic and enforces property security, then tries a multi-value resolution before falling
 * back to a single value chosen by operation type. Single values are checked against the left
 * field's Elasticsearch type, and date fields are handed to a separate date resolver. Unsupported
 * operations publish an alert to the context's observer and produce no value.
 */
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

class ESRuntimeFiltersHelper {


  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final ResolutionServices services;
  private final EsValueFormatter esValueFormatter;
  private final EsTypeValidator esFieldTypeValidator;
  private final MultiValue multiValueProcessor;
  private final ReportExecutionContext<ESLegacyResolvedQuery> executionContext;


  /**
   * Builds one helper for one execution context, creating a new formatter bound to the resolver
   * service, a type validator and a multi-value parser; the resolver's processing scope calls this
   * once per execution.
   */
  static class Factory {
    ESRuntimeFiltersHelper create(
      ResolutionServices services,
      ReportExecutionContext<ESLegacyResolvedQuery> executionContext) {
      return new ESRuntimeFiltersHelper(
        services, executionContext,
        new EsValueFormatter(services.getResolverService()),
        new EsTypeValidator(),
        new MultiValue()
      );
    }
  }

  private ESRuntimeFiltersHelper(ResolutionServices services,
                                 ReportExecutionContext<ESLegacyResolvedQuery> executionContext,
                                 EsValueFormatter esValueFormatter,
                                 EsTypeValidator esFieldTypeValidator,
                                 MultiValue multiValueProcessor) {
    this.services = services;
    this.executionContext = executionContext;
    this.esValueFormatter = Objects.requireNonNull(esValueFormatter);
    this.esFieldTypeValidator=esFieldTypeValidator;
    this.multiValueProcessor = multiValueProcessor;
  }


  /**
   * Returns true when the filter was skipped, resolved as multi-value or resolved to a single
   * value, and false when no single value is produced; the resolver turns false into an
   * invalid-reference error.
   */
  boolean resolveFilterValue(ESFilter filter) {
    String filterValue = resolveRightOperandValue(filter);

    // filters with an empty value are dropped from the runtime logic
    if (skipFilter(filter.getFilter(), filter.getRightOperand().getReferenceType(), filterValue)) {
      // Removing the filter's logic token keeps the runtime expression in step with the skipped
      // filter; a logic service result of "EMPTY_STRING" is stored as empty logic, and any other
      // result is normalized before being stored.
      final String newLogic = services.getLogicService().removeTokenFromExpression(
        executionContext.getResolvedQuery().getFilterRuntimeLogic(), filter.getFilter().getLogic());
      filter.setSkipFilter(true);
      executionContext.getResolvedQuery().setFilterRuntimeLogic(
        "EMPTY_STRING".equals(newLogic) ? "" : ESResolutionHelper.normalizeLogic(newLogic)
      );
      return true;
    }

    // Policy conditions are exempt; for any other filter touching a secure property, the secure
    // side's reference (the left one if the left operand is secure, otherwise the right one) is
    // passed to the security exception.
    if (!filter.isPolicyCondition() && filter.isSecureProperty()) {
      String reference = filter.getLeftOperand().isSecureProperty()
        ? filter.getLeftOperand().getReference()
        : filter.getRightOperand().getReference();

      ValidationUtils.throwPropertySecurityException(reference, executionContext.getReportContent());
    }

    // assume multivalue filter resolution will be success
    if (resolveFilterMultivalue(filter, filterValue)) {
      return true;
    }

    // Strips one pair of enclosing double quotes, so "\"abc\"" becomes "abc"; the length check
    // keeps a lone quote character, which matches both ends, from reaching substring(1, 0).
    if (filterValue.startsWith("\"") && filterValue.endsWith("\"") && filterValue.length() >= 2) {
      filterValue = filterValue.substring(1, filterValue.length() - 1);
    }


    final OperationType filterOperation;
    // An empty value becomes an IS NULL test when the filter asks for null-if-empty, is not
    // already a null check, and the parameter page is not in pyValidationMode; skipFilter never
    // drops such filters because null-if-empty keeps them.
    if ("".equals(filterValue) && filter.getFilter().isUseNullIfEmpty()
        && (filter.getFilter().getOperationType() != OperationType.ISNULL
        && filter.getFilter().getOperationType() != OperationType.ISNOTNULL)
        && !executionContext.getParameterPage().getAsBoolean("pyValidationMode")) {
      filterOperation = OperationType.ISNULL;
    } else {
      filterOperation = filter.getFilter().getOperationType();
    }

    // resolve filter as single value
    Optional<Value> value = resolveFilterValue(filter, filterOperation, filterValue);

    if (!value.isPresent()) {
      ValidationUtils.throwException(
        String.format("Filter operation not supported: %s", filterOperation.asString()),
        executionContext.getReportContent()
      );
    } else if (value.get().getPropType() != PropertyType.DATE) {
      // Date values are not recorded here because the date resolver has already been given the
      // filter and the resolved query; only the non-date path stores the value, operator, updated
      // filter and prepared value.
      filter.addRuntimeValue(value.get());
      // The operator is taken from the possibly rewritten operation, and ISTRUE/ISFALSE filters
      // are rebuilt as EQ so that the stored filter matches its "true" or "false" value.
      filter.setRuntimeOperation(resolveFilterOperator(filterOperation));
      filter.setFilter(getUpdatedFilter(filter.getFilter(), filterOperation));
      executionContext.getResolvedQuery().addPreparedValue(value.get());
    }

    return value.isPresent();
  }

  /**
   * A null parse result counts as an empty set, and an empty set returns false so that the
   * single-value path runs instead.
   */
  private boolean resolveFilterMultivalue(ESFilter filter, String filterValue) {
    SortedSet<String> multiValues = Optional.ofNullable(multiValueProcessor.parse(filterValue))
      .orElse(ImmutableSortedSet.of());
    if (!multiValues.isEmpty()) {

      // The paired report filter is the first one with the same logic token and operation type;
      // when there is no match, false is returned and single-value resolution continues.
      Optional<Filter> relatedFilter = executionContext.getReportContent().getFilterInfo().getFilters().stream()
      // match by logic
        .filter(f -> Objects.equals(filter.getFilter().getLogic(), f.getLogic()))
      // match by operation type
      .filter(f -> filter.getFilter().getOperationType() == f.getOperationType())
      .findFirst();
      if (!relatedFilter.isPresent()) {
        return false;
      }

      // Resolution runs on a new Filter built from the report filter, whose left operand takes the
      // property type of this filter's left reference; the runtime values MultiValue produces on
      // it are then copied onto this filter.
      Filter multivalueFilter = new Filter(relatedFilter.get());
      multivalueFilter.getLeftOperand().setPropertyType(filter.getLeftOperand().getPropertyReference().getPropertyType());

      multiValueProcessor.resolve(filterValue, multivalueFilter,
        executionContext.getReportContent(), false, executionContext.getPRThread());

      multivalueFilter.getRuntimeValues().forEach(filter::addRuntimeValue);

      // keep the raw multivalue on the related report filter as its composite
      relatedFilter.get().getRightOperand().setComposite(filterValue);

      return true;
    } else {
      return false;
    }
  }

  /**
   * LIKE and NOTLIKE always alert and return empty; the text-matching operations alert unless the
   * left property is text, and otherwise fall through to the comparison path; null checks carry an
   * empty value; ISTRUE and ISFALSE carry "true" or "false" with a prepared expression; any other
   * operation wraps the raw value.
   */
  private Optional<Value> resolveFilterValue(ESFilter f, OperationType operation, String value) {
    switch (operation) {
      case LIKE: /* fall */
      case NOTLIKE:
        notSupportedOperationForTypeGuardrail(f, operation);
        return Optional.empty();

      case NOTSTARTSWITH: /* fall */
      case NOTENDSWITH:
      case CONTAINS:
      case NOTCONTAINS:
      case STARTSWITH:
      case ENDSWITH:
        if (!esFieldTypeValidator.isText(f.getLeftOperand().getPropertyReference().getPropertyType())) {
          notSupportedOperationForTypeGuardrail(f, operation);
          return Optional.empty();
        }
      // else fall through:
      case GT:
      case GTE:
      case LT:
      case LTE:
      case EQ:
      case NEQ:
        return resolveFilterValueForOpEqNeq(f, value);

      case ISNULL:
      case ISNOTNULL:
        return Optional.of(new Value(""));

      case ISTRUE:
      case ISFALSE:
        String v = Boolean.toString(operation == OperationType.ISTRUE);
        return Optional.of(
          new Value(services.getPreparedValueService().getPreparedExpression(executionContext.getReportContent()), v)
        );
      default:
        return Optional.of(new Value(value));
    }
  }

  /**
   * For a FUNCTION left operand, the literal is the text between the first comma and the last ')'
   * of the function name, which is then resolved and split on commas, trimmed and rejoined, so " x
   * ,  y" becomes "x,y"; without a comma before the closing parenthesis no value is returned.
   */
  private Optional<Value> resolveFilterValueForOpEqNeq(ESFilter filter, String filterValue) {
    if (filter.getLeftOperand().getReferenceType() == ReferenceType.FUNCTION) {
      String name = filter.getFilter().getLeftOperand().getName();
      int start = name.indexOf(',');
      int stop = name.lastIndexOf(')');
      return start != -1 && stop > start
          ? Optional.of(new Value(
          normalizeFunctionParams(resolveParamsAndPageReferences(name.substring(start + 1, stop).trim())),
          PropertyType.LITERAL))
          : Optional.empty();

    } else {
      FieldType fieldType = filter.getLeftOperand().getPropertyReference().getEsFieldType();
      PropertyType propertyType = filter.getLeftOperand().getPropertyReference().getPropertyType();
      // An incompatible Elasticsearch field type yields no value, which the caller reports as an
      // unsupported operation, while a literal the resolver rejects for the property type raises a
      // localized pzNotSameType message naming the field and the value.
      if (!esFieldTypeValidator.isFieldTypeCompatible(fieldType, propertyType)) {
        return Optional.empty();
      }
      if (!services.getResolverService().isTypeCompatibleForLiteralFilterValue(
        propertyType, filterValue, executionContext.getPRThread())) {
        String message = "Name: " + filter.getLeftOperand().getField().getName() + ", Literal Value: " + filterValue + " - "
          + executionContext.getPRThread().getPublicAPI()
            .getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzNotSameType");
        ValidationUtils.throwException(message, executionContext.getReportContent());
      }
      // Date and date-time fields are resolved by ESDateTimeValueResolver, and the empty
      // DATE-typed value returned here signals the caller to skip its own recording.
      if (fieldType == FieldType.DATE || fieldType == FieldType.DATE_TIME) {
        new ESDateTimeValueResolver(executionContext.getPRThread(), executionContext.getResolvedQuery(), executionContext.getReportContent())
          .resolve(filter, filterValue);
        return Optional.of(new Value("", PropertyType.DATE));
      } else {
        return Optional.of(
          new Value(getPreparedExpression(), esValueFormatter.formatValue(fieldType, filterValue, executionContext.getPRThread())));
      }
    }
  }



  /**
   * A value of two double quotes counts as empty only for parameter and property references, and
   * an empty value drops the filter unless null-if-empty is set or the operation is a null or
   * boolean test; for example, a parameter resolving to "\"\"" with EQ is dropped, while the same
   * literal with EQ is kept.
   */
  private boolean skipFilter(com.lanritec.platform.datastore.query.model.Filter f, ReferenceType refType, String filterValue) {
    String value = filterValue;
    if ("\"\"".equals(value) && (refType == ReferenceType.PARAMETER || refType == ReferenceType.PROPERTY)) {
      value = "";
    }

    if ("".equals(value) && !f.isUseNullIfEmpty()) {
      switch (f.getOperationType()) {
        case ISNULL:    /* fall */
        case ISNOTNULL: /* fall */
        case ISTRUE:    /* fall */
        case ISFALSE:
          return false;
        default:
          return true;
      }
    } else {
      return false;
    }
  }

  private String getPreparedExpression() {
    return services.getPreparedValueService()
      .getPreparedExpression( executionContext.getReportContent(),  executionContext.getResolvedQuery());
  }

  /**
   * Properties are read through the clipboard service, with the security page prefix stripped for
   * policy conditions; parameters are read against the resolved query's parameters and the
   * parameter page; literals are used as written. Functions and other types raise validation
   * errors, and the trailing IllegalStateException is reached only if those calls return.
   */
  private String resolveRightOperandValue(ESFilter filter) {
    ESSelectionField rightOperand = filter.getRightOperand();
    switch(rightOperand.getReferenceType()) {
      case FUNCTION:
        ValidationUtils.throwException("Functions are not supported by elasticsearch.",
                executionContext.getReportContent());
        break;

      case PROPERTY:
        return services.getClipboardService().resolvePropertyReference(
          getResolvedPageNameForSecurity(filter.isPolicyCondition(), rightOperand.getReference()),
          executionContext.getPRThread(), executionContext.getReportContent());

      case PARAMETER:
        return services.getClipboardService().resolveParameterReference(
          rightOperand.getReference(), executionContext.getResolvedQuery().getParameters(), executionContext.getParameterPage());

      case LITERAL:
        return rightOperand.getReference();

      default:
        ValidationUtils.throwException(
          executionContext.getPRThread().getPublicAPI()
            .getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel", "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzNotValidFilterValue\t"
                                                                                      + rightOperand.getReferenceType()),
          executionContext.getReportContent()
        );
    }

    throw new IllegalStateException();
  }

  /**
   * Returns the resolved page name for the given filter
   * This is used only in case of security filters
   * For example, $_pxRequestor.pxSecurityPolicyName will be changed to pxRequestor.pxSecurityPolicyName
   *
   * @param reference refrence string
   * @return resolved page name if prepends $_ or else the page name.
   */
  private String getResolvedPageNameForSecurity(boolean isPolicyCondition, String reference) {
    int indexOfDel = reference.indexOf("$_");
    return isPolicyCondition && indexOfDel > -1
      ? reference.substring(indexOfDel + "$_".length())
      : reference;
  }

  /**
   * Other operations take their operator from the first element of the operation's runtime prefix,
   * suffix and operation array.
   */
  private OperatorType resolveFilterOperator(OperationType operation) {
    switch(operation) {
      case ISTRUE:  /* fall */
      case ISFALSE:
        return OperatorType.EQ;
      default:
        Object[] opInfo = operation.getRuntimePrefixSuffixAndOperation();
        return (OperatorType) opInfo[0];
    }
  }

  /**
   * For boolean tests, copies every attribute of the filter except the operation, which becomes
   * EQ; any other filter is returned unchanged.
   */
  private com.lanritec.platform.datastore.query.model.Filter getUpdatedFilter(
    com.lanritec.platform.datastore.query.model.Filter filter, OperationType operationType) {
    switch(operationType) {
      case ISTRUE:  /* fall */
      case ISFALSE:
        return new com.lanritec.platform.datastore.query.model.Filter(filter.getLeftOperand(), filter.getRightOperand(),
                filter.getLogic(), OperationType.EQ, filter.isUseNullIfEmpty(),
                filter.isCaseInsensitive(), filter.isPolicyCondition());
      default:
        return filter;
    }
  }

  /**
   * References containing "param." in any letter case come from the parameter page, other dotted
   * references are read as page.property from the clipboard, and undotted ones are kept as they
   * are; every result is unquoted.
   */
  private String resolveParamsAndPageReferences(String reference) {
    if (reference.toLowerCase().contains("param.")) {
      return StringUtils.unquote(resolveFromParameterPage(reference));
    }

    return StringUtils.unquote(reference.contains(".") ? resolveParamsFromPage(reference) : reference);
  }

  private String normalizeFunctionParams(String params) {
    return Joiner.on(',').join(Splitter.on(',').trimResults().split(params));
  }


  /**
   * Splits at the first dot, so "$_Page.prop" looks up page "Page" and property ".prop". A missing
   * page returns the reference unchanged and a missing property returns "". A mode 's' property
   * gives its string value, and a type 'T' property in mode 'l' or 'g' is expanded into an OR
   * list; anything else yields "".
   */
  private String resolveParamsFromPage(String reference) {
    int dotIndex = reference.indexOf('.');
    String prefix = normalizeReference(reference.substring(0, dotIndex));
    String filterProp = reference.substring(dotIndex);
    ClipboardPage pageRef = executionContext.getPRThread().getPublicAPI().findPage(prefix);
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
    }

    if (propMode == 'l' || propMode == 'g') {
      if (propRef.getType() == 'T') {
        Iterator<ClipboardProperty> iterVal = propMode == 'g' ? propRef.getPageValue().values().iterator() : propRef.iterator();
        return resolveParamsFromProperties(iterVal);
      }
    }

    return "";
  }

  /**
   * Quotes each non-empty value, joins the values with " OR " and adds parentheses only when more
   * than one remains: values a, "" and b give ("a" OR "b"), a alone gives "a", and no values give
   * "".
   */
  private String resolveParamsFromProperties(Iterator<ClipboardProperty> iterVal) {
    Collection<String> values = Lists.newArrayList();
    while (iterVal.hasNext()) {
      String strValProp = iterVal.next().getStringValue();
      if ("".equals(strValProp)) {
        continue;
      }
      values.add("\"" + strValProp + "\"");
    }
    String valListString = Joiner.on(" OR ").join(values);
    return values.size() > 1 ? "(" + valListString + ")" : valListString;
  }

  /**
   * Takes the key after the first dot of the normalized reference, so "Param.Region" gives
   * "Region", and reads it from the requestor's parameter page. If it is absent, the primary
   * page's .pyParameters entries are scanned case-insensitively for that name, and the default
   * value of the last match is used. If nothing is found, the normalized reference itself is
   * returned.
   */
  private String resolveFromParameterPage(String reference) {
    String resolvedReference = normalizeReference(reference);
    String paramKey = resolvedReference.substring(resolvedReference.indexOf('.')+1);
    String paramPageParamValue = executionContext.getPRThread().getPublicAPI().getParameterPage().getString(paramKey);

    if (paramPageParamValue == null) {
      Iterable<ClipboardProperty> params = executionContext.getPRThread().getPublicAPI().getPrimaryPage().getProperty(".pyParameters");
      for (ClipboardProperty iterParamPage : params) {
        String paramName = iterParamPage.getPageValue().getProperty(".pyParametersParamName").getStringValue();
        if (paramName.equalsIgnoreCase(paramKey)) {
          paramPageParamValue = iterParamPage.getPageValue().getProperty(".pyParametersParamDefaultValue").getStringValue();
        }
      }
    }

    if (paramPageParamValue != null) {
      resolvedReference = paramPageParamValue;
    }

    return resolvedReference;
  }

  /**
   * Drops everything up to and including the first "$_", so "$_pxRequestor" becomes "pxRequestor".
   */
  private String normalizeReference(String prefix) {
    return prefix.contains("$_")
      ? prefix.substring(prefix.indexOf("$_")+2)
      : prefix;
  }

  private void notSupportedOperationForTypeGuardrail(ESFilter filter, OperationType operation) {
    notSupportedOperationForTypeGuardrail(filter.getLeftOperand().getPropertyReference().getPropertyName(), operation);
  }

  /**
   * The alert carries the query's applying class, report name, property, operation text and
   * query-only flag, and the callers then return an empty value.
   */
  private void notSupportedOperationForTypeGuardrail(String propertyName, OperationType operation) {
    executionContext.getQueryAlertObserver().onNext(
      new ESNotSupportedOperationAlert(
        executionContext.getResolvedQuery().getApplyingClass(),
        executionContext.getResolvedQuery().getReportName(),
        propertyName,
        operation.asString(),
        executionContext.getReportContent().getBasicInfo().isQueryOnlyMode()
      ));
  }

}
