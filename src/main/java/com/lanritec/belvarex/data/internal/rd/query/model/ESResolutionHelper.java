package com.lanritec.belvarex.data.internal.rd.query.model;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;
import com.lanritec.platform.datastore.query.model.ProjectionField;
import com.lanritec.platform.search.searcher.FieldType;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public class ESResolutionHelper {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public static final Set<ReferenceType> SUPPORTED_REFERENCE_TYPES = createSupportedReferenceTypes();
  /**
   * Sentinel sort order that means no sorting is defined. isSortingDefined also needs a non-null
   * sort type.
   */
  public static final int NO_SORT_ORDER = 99999;

  private static final Map<FieldType, PropertyType> FIELD_TYPE_RDBMS_TYPE_MAP = createFieldToRdbmsMapping();
  private static final Map<com.lanritec.platform.pegasearch.indexer.PropertyType, FieldType> PROPERTY_TYPE_ES_FIELD_TYPE_MAP = createTypeToESMapping();
  private static final Map<SortType, com.lanritec.platform.datastore.query.model.SortType> SORT_MAPPING = createSortMapping();

  private ESResolutionHelper() {
  }

  /**
   * Converts to base property name form.
   * For example: base name of .XXX is XXX and base name of @@YYY(XXX, ".ZZZ") is XXX
   * @param name - property name
   * @return base property name
   */
  public static String normalizePropertyName(String name) {
    Preconditions.checkArgument(name != null);

    String propertyName = name;
    // Only function references starting with @@ are reduced to their first argument. The leading
    // dot is stripped afterwards, so @@F(.X, ".Z") yields X.
    if (propertyName.startsWith("@@")){
      propertyName = new FunctionPropertyParser().apply(propertyName);
    }
    return propertyName.startsWith(".") ? propertyName.substring(1) : propertyName;
  }

  /**
   * Splits a property reference into its hierarchy.
   * For .A.B(INDEX) the list will be A, B with subscript INDEX.
   * For @@ADD(xxx.YYY, ".ZZZ") the first function argument xxx.YYY is split.
   * @param queryString property reference
   * @return property hierarchy
   */
  public static List<HierarchyPropertyRq> fetchPropertyHierarchy(String queryString) {
    Preconditions.checkArgument(queryString != null);

    Function<String, List<HierarchyPropertyRq>> hierarchyParser = new HierarchyPropertyParser();
    Function<String, List<HierarchyPropertyRq>> parser = queryString.startsWith("@@") ?
            new FunctionPropertyParser().andThen(hierarchyParser) : hierarchyParser;
    return parser.apply(queryString);
  }

  /**
   * Composes logic with particular extension. So (A AND B) AND (C) will be the result of joining A AND B with C.
   * By default it joins with "AND" logic.
   * @param logic original logic
   * @param extension expression to join
   * @return composed logic
   */
  public static String composeLogic(String logic, String extension) {
    return composeLogic(logic, extension, "AND");
  }

  /**
   * Composes logic with particular extension and logic operation. So (A OR B) AND (C) will be the result of joining A OR B with C and AND logic.
   * @param logic original logic
   * @param extension expression to join
   * @param operator binary operation, AND or OR
   * @return composed logic
   */
  public static String composeLogic(String logic, String extension, String operator) {
    Preconditions.checkArgument(StringUtils.isNotBlank(extension));
    Preconditions.checkArgument(StringUtils.isNotBlank(operator));

    // A blank logic gives just the normalized extension, with no operator or parentheses. For
    // example, "A AND B" and "C" become "( A AND B ) AND ( C )".
    return StringUtils.isBlank(logic) ? normalizeLogic(extension) :
            MessageFormat.format("( {0} ) {1} ( {2} )", normalizeLogic(logic), operator.trim(), normalizeLogic(extension));
  }

  /**
   * Replaces placeholder with another one.
   * Will not replace any placeholder if there is not such one.
   * So composed logic should contain such placeholder to be able to replace it.
   * @param logic logic
   * @param oldPlaceholder old placeholder
   * @param newPlaceholder new placeholder
   * @return new composed logic
   */
  public static String replaceLogicPlaceholder(String logic, String oldPlaceholder, String newPlaceholder) {
    Preconditions.checkArgument(logic != null);
    Preconditions.checkArgument(StringUtils.isNotBlank(oldPlaceholder));
    Preconditions.checkArgument(StringUtils.isNotBlank(newPlaceholder));

    // Normalizing puts spaces around parentheses, so a placeholder touching a bracket, as in
    // "(1)", still becomes its own token. Only whole-token matches are replaced, so "1" never
    // changes "10".
    String preparedLogic = normalizeLogic(logic);
    // The new placeholder is normalized too, so any parentheses in it come out spaced the same
    // way.
    String normalizedNewToken = normalizeLogic(newPlaceholder);
    String normalizedOldToken = oldPlaceholder.trim();

    Collection<String> newLogic = Lists.newArrayList();
    Splitter.on(' ').omitEmptyStrings().trimResults().split(preparedLogic)
            .forEach(logicToken -> newLogic.add(logicToken.equals(normalizedOldToken) ? normalizedNewToken : logicToken));
    return Joiner.on(' ').join(newLogic);
  }

  /**
   * Collapses whitespace and pads parentheses. For example, "(A  AND B)" becomes "( A AND B )". A
   * null logic throws NullPointerException.
   */
  public static String normalizeLogic(String logic) {
    String preparedLogic = logic.replace("(", " ( ").replace(")", " ) ");
    Collection<String> newLogic = Lists.newArrayList();
    Splitter.on(' ').omitEmptyStrings().trimResults().split(preparedLogic).forEach(newLogic::add);
    return Joiner.on(' ').join(newLogic);
  }

  /**
   * Returns null for any field type not in the mapping. The same applies to the other two lookups.
   */
  public static PropertyType toRDBMSPropertyType(FieldType type) {
    return FIELD_TYPE_RDBMS_TYPE_MAP.get(type);
  }

  public static FieldType toFieldType(com.lanritec.platform.pegasearch.indexer.PropertyType propertyType) {
    return PROPERTY_TYPE_ES_FIELD_TYPE_MAP.get(propertyType);
  }

  public static com.lanritec.platform.datastore.query.model.SortType toModelSort(SortType type) {
    return SORT_MAPPING.get(type);
  }

  public static Function<Calendar, String> getDateTimeFormatter(FieldType type) {
    // DATE gives day precision, such as 20240131. Every other type gets millisecond precision.
    String format = FieldType.DATE == type ? "yyyyMMdd" : "yyyyMMddHHmmssSSS";
    return new ESDateFormatter(format);
  }

  public static boolean isSortingDefined(ProjectionField field) {
    return field.getSortDescription().map(desc -> desc.getSortOrder() != NO_SORT_ORDER && desc.getSortType() != null)
            .orElse(false);
  }

  private static Map<FieldType, PropertyType> createFieldToRdbmsMapping() {
    Map<FieldType, PropertyType> mapping = Maps.newEnumMap(FieldType.class);
    mapping.put(FieldType.TEXT, PropertyType.TEXT);
    mapping.put(FieldType.INTEGER, PropertyType.INTEGER);
    mapping.put(FieldType.NUMBER, PropertyType.NUMBER);
    mapping.put(FieldType.DATE, PropertyType.DATE);
    mapping.put(FieldType.DATE_TIME, PropertyType.DATETIME);
    mapping.put(FieldType.BOOLEAN, PropertyType.TRUEFALSE);
    mapping.put(FieldType.NESTED, PropertyType.PAGE_GROUP);
    return Collections.unmodifiableMap(mapping);
  }

  private static Map<com.lanritec.platform.pegasearch.indexer.PropertyType, FieldType> createTypeToESMapping() {
    Map<com.lanritec.platform.pegasearch.indexer.PropertyType, FieldType> mapping = Maps.newEnumMap(com.lanritec.platform.pegasearch.indexer.PropertyType.class);
    mapping.put(com.lanritec.platform.pegasearch.indexer.PropertyType.TEXT, FieldType.TEXT);
    mapping.put(com.lanritec.platform.pegasearch.indexer.PropertyType.INTEGER, FieldType.INTEGER);
    mapping.put(com.lanritec.platform.pegasearch.indexer.PropertyType.NUMBER, FieldType.NUMBER);
    mapping.put(com.lanritec.platform.pegasearch.indexer.PropertyType.DATE, FieldType.DATE);
    mapping.put(com.lanritec.platform.pegasearch.indexer.PropertyType.DATE_TIME, FieldType.DATE_TIME);
    mapping.put(com.lanritec.platform.pegasearch.indexer.PropertyType.BOOLEAN, FieldType.BOOLEAN);
    mapping.put(com.lanritec.platform.pegasearch.indexer.PropertyType.NESTED, FieldType.NESTED);
    return Collections.unmodifiableMap(mapping);
  }

  private static Map<SortType, com.lanritec.platform.datastore.query.model.SortType> createSortMapping() {
    Map<SortType, com.lanritec.platform.datastore.query.model.SortType> mapping = Maps
            .newEnumMap(SortType.class);
    mapping.put(SortType.ASC, com.lanritec.platform.datastore.query.model.SortType.ASC);
    mapping.put(SortType.DESC, com.lanritec.platform.datastore.query.model.SortType.DESC);
    return Collections.unmodifiableMap(mapping);
  }

  private static Set<ReferenceType> createSupportedReferenceTypes() {
    return Collections.unmodifiableSet(EnumSet.of(
            ReferenceType.LITERAL,
            ReferenceType.PARAMETER,
            ReferenceType.PROPERTY,
            ReferenceType.STANDARD,
            ReferenceType.FUNCTION
    ));
  }

  private static class ESDateFormatter implements Function<Calendar, String> {
    private final DateFormat formatter;

    private ESDateFormatter(String format) {
      // The US locale and GMT zone keep the output independent of the server defaults.
      // SimpleDateFormat is not thread-safe, so each call to getDateTimeFormatter returns its own
      // instance, and an instance should not be shared across threads.
      formatter = new SimpleDateFormat(format, Locale.US);
      formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @Override
    public String apply(Calendar date) {
      return formatter.format(date.getTime());
    }
  }

  private static class FunctionPropertyParser implements Function<String, String> {

    @Override
    public String apply(String function) {
      int start = function.indexOf('(');
      int stop = function.indexOf(',');
      // Takes the text between the first '(' and the first ','. For example, "@@ADD(a.B, \".Z\")"
      // gives "a.B". Without a comma after '(', the input is returned unchanged.
      return (start != -1 && stop > start) ? function.substring(start + 1, stop).trim() : function;
    }
  }

}
