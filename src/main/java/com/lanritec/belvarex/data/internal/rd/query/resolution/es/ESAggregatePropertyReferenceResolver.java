/*
 * Resolves aggregate fields against the Elasticsearch index, adding aggregate checks to the base
 * class's top-level property match. SUPPORTED_AGGREGATES maps each aggregate type to the storage
 * types it accepts. An aggregate with none gets an unsupported-aggregate alert, and a candidate
 * with an unaccepted storage type throws ESUnsupportedPropertyType. A missing or analyzed-only
 * property gets the base missing-property alert, and a COUNT with a blank field name is resolved
 * against pxObjClass and renamed to the wildcard.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.lanritec.belvarex.data.internal.rd.query.resolution.PropertyReferenceResolver;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.alert.AlertAnnotations;
import com.lanritec.platform.datastore.query.model.AggregateField;
import com.lanritec.platform.datastore.query.model.AggregateType;
import com.lanritec.platform.pegasearch.indexer.ClassIndexStructure;
import com.lanritec.platform.pegasearch.indexer.PropertyDescription;
import com.lanritec.platform.pegasearch.indexer.PropertyDescriptionFactory;
import com.lanritec.platform.pegasearch.indexer.PropertyType;
import com.lanritec.platform.pegasearch.indexer.StorageDescription;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class ESAggregatePropertyReferenceResolver extends ESAbstractPropertyReferenceResolver<AggregateField> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(ESAggregatePropertyReferenceResolver.class);
  /**
   * An aggregate that is not a key gets an empty collection from the multimap, which
   * findBestDescription treats as unsupported.
   */
  static final Multimap<AggregateType, PropertyType> SUPPORTED_AGGREGATES = createSupportedAggregationsLookup();

  /**
   * Same value the base class holds as validationOnlyMode; it is given to the alert and exception
   * built here.
   */
  private final boolean queryOnlyMode;

  ESAggregatePropertyReferenceResolver(ClassIndexStructure classIndexStructure, boolean isQueryOnlyMode) {
    super(classIndexStructure, isQueryOnlyMode);
    this.queryOnlyMode = isQueryOnlyMode;
  }

  @Override
  protected ValueOrAlert<PropertyDescription> findBestDescription(Multimap<String, PropertyDescription> descriptions,
    AggregateField field,
    String normalizedPropertyName) {

    // Example: SUM yields NUMBER and INTEGER. A name with no candidates leaves an empty stream and
    // ends in the missing-property alert.
    Collection<PropertyType> supportedTypes = SUPPORTED_AGGREGATES.get(field.getAggregateType());
    // A wildcard count is resolved against the object class property
    Collection<PropertyDescription> propertyDescriptions = isWildcardCount(field) ? descriptions.get("pxObjClass") : descriptions.get(normalizedPropertyName);

    // Checked before any candidate, so an unsupported aggregate is reported even when the property
    // exists.
    if (supportedTypes.isEmpty()) {
      oLog.info(String.format("The aggregate %s is not supported for ES", field.getAggregateType().name()));
      return aggregateUnsupportedAlert(field);
    }

    // Candidates are tested in multimap order and findFirst stops at the first acceptable one. If
    // a TEXT-stored candidate comes first for SUM, resolution throws rather than trying later
    // ones.
    return propertyDescriptions.stream()
      .filter(description -> isAcceptable(supportedTypes, field.getAggregateType(), description))
      .map(acceptable -> getDescription(acceptable, field))
      .findFirst()
      .map(ValueOrAlert::of)
      .orElse(missingPropertyAlert(field));
  }

  /**
   * For a wildcard count, the pxObjClass storage details are copied into a new description named
   * "*". The reference keeps pxObjClass's stored field but reports the wildcard as its property
   * name; other fields pass through.
   */
  private PropertyDescription getDescription(PropertyDescription originalDescription, AggregateField field) {
    if (isWildcardCount(field)) {
      StorageDescription storageDescription = originalDescription.getStorageDescription();
      return PropertyDescriptionFactory.create(
        storageDescription.getType(),
        originalDescription.getPropertyType(),
        "*",
        storageDescription.getName(),
        storageDescription.isReturnableInSearch(),
        storageDescription.isAnalyzed(),
        storageDescription.isCaseSensitive());
    }
    return originalDescription;
  }

  /**
   * An unaccepted storage type throws instead of being filtered out, so it leaves
   * findBestDescription as an exception, not a ValueOrAlert. Analyzed storage is only skipped.
   */
  private boolean isAcceptable(Collection<PropertyType> supportedTypes, AggregateType aggregation, PropertyDescription description) {
    if (!supportedTypes.contains(description.getStorageDescription().getType())) {
      throw new ESUnsupportedPropertyType(aggregation, description, queryOnlyMode);
    }
    return !description.getStorageDescription().isAnalyzed();
  }

  /**
   * Only a plain COUNT qualifies; a blank name with COUNTDISTINCT or another aggregate looks up
   * the given normalized name as usual.
   */
  private boolean isWildcardCount(AggregateField field) {
    return StringUtils.isBlank(field.getName()) && field.getAggregateType() == AggregateType.COUNT;
  }

  /**
   * Uses the aggregate type and the class name supplied when the alert is built; the report name
   * is ignored.
   */
  public <F> ValueOrAlert<F> aggregateUnsupportedAlert(AggregateField field) {
    return ValueOrAlert.alert((s, name) -> new ESUnsupportedAggregateAlert(field.getAggregateType(), s, queryOnlyMode));
  }

  /**
   * Thrown from isAcceptable with no class name. The message puts the aggregate at {0}, the
   * storage type at {1} and the property name at {2}.
   */
  @VisibleForTesting
  static class ESUnsupportedPropertyType extends ESResolutionAlert {

    private static final long serialVersionUID = 1L;
    static final String MESSAGE_FORMAT = "Aggregate {0} can not by applied for property {2} of type {1}.";

    private ESUnsupportedPropertyType(AggregateType type, PropertyDescription description, boolean validationOnlyMode) {
      super(MessageFormat.format(MESSAGE_FORMAT, type, description.getStorageDescription().getType(), description.getPropertyName()), null, validationOnlyMode);
    }

    /**
     * The issue and tracer texts each receive the formatted message as their only argument.
     */
    @AlertAnnotations.Issue(code = 210,
      displayMessageFormat = "{0}",
      messageFormat = "[AggregationResolution]\t{0}")
    @AlertAnnotations.Tracer(highLevelOpMessageFormat = "{0}", detailMessageFormat = "Falling back to RDBMS. Reason: {0}")
    public List<String> toHumanReadable() {
      return Lists.newArrayList(getMessage());
    }
  }

  /**
   * Raised through aggregateUnsupportedAlert when an aggregate has no entry in
   * SUPPORTED_AGGREGATES.
   */
  @VisibleForTesting
  static class ESUnsupportedAggregateAlert extends ESResolutionAlert {

    private static final long serialVersionUID = 1L;
    static final String MESSAGE_FORMAT = "Aggregate {0} is not supported on Elasticsearch data store.";

    private ESUnsupportedAggregateAlert(AggregateType type, String className, boolean validationOnlyMode) {
      super(MessageFormat.format(MESSAGE_FORMAT, type), className, validationOnlyMode);
    }

    @AlertAnnotations.Issue(code = 260,
      displayMessageFormat = "{0}",
      messageFormat = "[AggregationResolution]\t{0}")
    @AlertAnnotations.Tracer(highLevelOpMessageFormat = "{0}", detailMessageFormat = "Falling back to RDBMS. Reason: {0}")
    public List<String> toHumanReadable() {
      return Lists.newArrayList(getMessage());
    }
  }

  /**
   * COUNT and COUNTDISTINCT accept text, numeric, date, date-time and boolean storage; MAX, MIN,
   * AVG and SUM accept only NUMBER and INTEGER. The set multimap drops repeated pairs, and the
   * result is immutable.
   */
  private static Multimap<AggregateType, PropertyType> createSupportedAggregationsLookup () {
    return ImmutableSetMultimap.<AggregateType, PropertyType>builder ()
      .put (AggregateType.COUNT, PropertyType.TEXT)
      .put (AggregateType.COUNT, PropertyType.NUMBER)
      .put (AggregateType.COUNT, PropertyType.INTEGER)
      .put (AggregateType.COUNT, PropertyType.DATE)
      .put (AggregateType.COUNT, PropertyType.DATE_TIME)
      .put (AggregateType.COUNT, PropertyType.BOOLEAN)
      .put (AggregateType.COUNTDISTINCT, PropertyType.TEXT)
      .put (AggregateType.COUNTDISTINCT, PropertyType.NUMBER)
      .put (AggregateType.COUNTDISTINCT, PropertyType.INTEGER)
      .put (AggregateType.COUNTDISTINCT, PropertyType.DATE)
      .put (AggregateType.COUNTDISTINCT, PropertyType.DATE_TIME)
      .put (AggregateType.COUNTDISTINCT, PropertyType.BOOLEAN)
      .put (AggregateType.MAX, PropertyType.NUMBER)
      .put (AggregateType.MAX, PropertyType.INTEGER)
      .put (AggregateType.MIN, PropertyType.NUMBER)
      .put (AggregateType.MIN, PropertyType.INTEGER)
      .put (AggregateType.AVG, PropertyType.NUMBER)
      .put (AggregateType.AVG, PropertyType.INTEGER)
      .put (AggregateType.SUM, PropertyType.NUMBER)
      .put (AggregateType.SUM, PropertyType.INTEGER)
      .build();
  }
}
