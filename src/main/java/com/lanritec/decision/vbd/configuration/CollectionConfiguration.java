package com.lanritec.decision.vbd.configuration;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.primitives.Longs;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Representation of Mutable Decision Data Collection configuration<br>
 * Do not modify the values map
 */
public final class CollectionConfiguration implements Serializable {

  private static final Logger LOGGER = LoggerFactory.getLogger(CollectionConfiguration.class);

  public static final String COLLECTION_NAME_PROPERTY = "COLLECTION_NAME";

  public static final String COLLECTION_LABEL_PROPERTY = "collection.label";

  /**
   * Minimum expected date of data
   */
  public static final String PERSISTENCE_START_DATE = "persistence.startdate";

  /**
   * Time granularity for aggregation
   */
  public static final String AGGREGATION_GRANULARITY_UNIT = "aggregation.granularityunit";

  /**
   * Selected dimension levels in JSON format
   */
  public static final String AGGREGATION_DIMENSIONS = "aggregation.dimensions";

  /**
   * Selected custom dimensions in JSON format
   */
  public static final String AGGREGATION_DIMENSIONS_CUSTOM = "aggregation.dimensions.custom";

  /**
   * Selected measurements in JSON format
   */
  public static final String AGGREGATION_MEASUREMENTS = "aggregation.measurements";

  /**
   * Synchronization status metadata in JSON format
   */
  public static final String SYNCHRONIZATION_STATUS = "synchronization.status";

  /**
   * Byte range for partition key (hash)
   */
  public static final String PARTITION_KEY_BYTE_RANGE = "partition.keybyterange";

  /**
   * If collection has to be reloaded
   */
  public static final String COLLECTION_RELOAD = "collection.reload";

  public static final String TEMP_PREFIX = "TEMP.";

  public static final AggregationGranularityUnit AGGREGATION_GRANULARITY_UNIT_DEFAULT_ACTUALS = AggregationGranularityUnit.DAY;

  public static final AggregationGranularityUnit AGGREGATION_GRANULARITY_UNIT_DEFAULT_SIMULATIONS = AggregationGranularityUnit.HOUR;

  /**
   * Empty dimensions in simple format
   */
  public static final String AGGREGATION_DIMENSIONS_DEFAULT = "[]";

  /**
   * Empty dimensions in complex format
   */
  public static final String AGGREGATION_DIMENSIONS_CUSTOM_DEFAULT = "{}";

  /**
   * Empty measurements in complex format
   */
  public static final String AGGREGATION_MEASUREMENTS_DEFAULT = "[]";

  public static final String ACTUALS_COLLECTION_NAME = "Actuals";

  private static final long serialVersionUID = -1859320965231130323L;

  private final Map<String, String> values = new HashMap<>();

  // unmarshalled representations of dimension selections
  private transient CollectionDimensions dimensionSelections = null;

  private transient CollectionDimensions customDimensionSelections = null;

  // unmarshalled representation of measurements selections
  private transient CollectionMeasurements measurementsSelections = null;



  /**
   * Constructor
   *
   * @param collectionName
   * @param configMap
   */
  public CollectionConfiguration(final String collectionName, final Map<String, String> configMap) {
    // verify inputs are not null
    Preconditions.checkArgument(!Strings.isNullOrEmpty(collectionName), "Collection name should not be null");
    Preconditions.checkArgument(configMap != null, "Configuration property map should not be null for " + collectionName);
    // Construction fails unless both the granularity unit and the dimensions entries are present;
    // every other key is optional.
    Preconditions.checkArgument(
      CollectionConfiguration.checkDefaultConfigurationValues(configMap),
      "Aggregation configuration property is missing for " + collectionName);

    // copy configuration map
    for (final Entry<String, String> configEntry: configMap.entrySet()) {
      // Entries with a null key or null value are dropped, so the copied map never holds nulls and
      // later lookups treat them as absent.
      if (configEntry.getKey() != null && configEntry.getValue() != null) values.put(configEntry.getKey(), configEntry.getValue());
    }
    // add collection name with configuration
    values.put(COLLECTION_NAME_PROPERTY, collectionName);
  }
  /**
   * Constructs a copy of the given configuration
   *
   * @param configuration
   */
  public CollectionConfiguration(final CollectionConfiguration configuration) {
    // The copy goes through the validating constructor again, so the source must still hold
    // granularity and dimensions. Its COLLECTION_NAME entry is copied and then overwritten with
    // the same name. Cached selections are not carried over and are rebuilt on first use.
    this(configuration.getCollectionName(), configuration.values);
  }

  /**
   * Get default configuration for a collection
   *
   * @param collectionName
   * @return new instance of default configuration
   */
  public static CollectionConfiguration getDefaultCollectionConfiguration(final String collectionName) {
    final Map<String, String> map = new HashMap<>();

    // Only the exact name "Actuals" gets DAY granularity; every other name, including null, gets
    // HOUR.
    if (ACTUALS_COLLECTION_NAME.equals(collectionName)) map.put(AGGREGATION_GRANULARITY_UNIT, AGGREGATION_GRANULARITY_UNIT_DEFAULT_ACTUALS.toValue());
    else map.put(AGGREGATION_GRANULARITY_UNIT, AGGREGATION_GRANULARITY_UNIT_DEFAULT_SIMULATIONS.toValue());

    map.put(AGGREGATION_DIMENSIONS, AGGREGATION_DIMENSIONS_DEFAULT);

    return new CollectionConfiguration(collectionName, map);
  }

  /**
   * Check default values of the configuration
   *
   * @param configMap
   * @return true if all default values are there
   */
  public static boolean checkDefaultConfigurationValues(final Map<String, String> configMap) {
    return configMap.get(AGGREGATION_GRANULARITY_UNIT) != null && configMap.get(AGGREGATION_DIMENSIONS) != null;
  }

  /**
   * Get configured collection name
   *
   * @return collection name
   */
  public String getCollectionName() {
    return values.get(COLLECTION_NAME_PROPERTY);
  }

  /**
   * Get configured collection label (user friendly name)
   *
   * @return <ul>
   *         <li>label (if configured)</li>
   *         <li>collection name (otherwise)
   *         </ul>
   */
  public String getCollectionLabel() {
    if (!values.containsKey(COLLECTION_LABEL_PROPERTY)) {
      return getCollectionName();
    }

    return values.get(COLLECTION_LABEL_PROPERTY);
  }

  /**
   * Get configuration property
   *
   * @param key
   * @return property value
   */
  public String getConfigurationValue(final String key) {
    return getConfigurationValue(key, null);
  }

  /**
   * Get configuration property
   *
   * @param key
   * @param defaultValue
   * @return property value
   */
  public String getConfigurationValue(final String key, final String defaultValue) {
    String value = values.get(key);

    if (value == null) {
      // A missing key falls back to its TEMP-prefixed twin, so temporary flags such as the reload
      // marker can be read through the plain key.
      value = values.get(TEMP_PREFIX + key);
    }

    // An empty string counts as missing, e.g. a stored "" with default "5" returns "5".
    return Strings.isNullOrEmpty(value) ? defaultValue : value;
  }

  /**
   * Get configuration property as long
   *
   * @param key
   * @return property value as long or null if property is missing or invalid
   */
  public Long getLongConfigurationValue(final String key) {
    String valueString = getConfigurationValue(key);

    return this.formattedLongConfigurationValue(valueString);
  }

  private Long formattedLongConfigurationValue(String valueString) {
    // A null input gives null. Only one trailing marker is removed, e.g. "1500L" gives 1500, while
    // "1500LL" gives null because tryParse rejects it.
    if (valueString == null)
      return null;

    // remove long type marker
    if (valueString.endsWith("l") || valueString.endsWith("L"))
      valueString = valueString.substring(0, valueString.length() - 1);
    return Longs.tryParse(valueString);
  }

  /**
   * Set configuration property
   *
   * @param key
   * @param value
   */
  public void setConfigurationValue(final String key, final String value) {
    // The reload check must run before the put, because it compares the new value against the
    // value still stored.
    if (isReloadRequired(key, value)) {
      LOGGER.trace("Setting reload flag");
      // The flag is stored under the TEMP prefix, so asMapWithoutTempFlags leaves it out. Its
      // value is the wall-clock time in milliseconds when the decrease was seen.
      values.put(TEMP_PREFIX + CollectionConfiguration.COLLECTION_RELOAD, Long.toString(System.currentTimeMillis()));
    }

    if (value != null) {
      values.put(key, value);
    } else {
      // A null value removes the key rather than storing null, keeping the map free of nulls.
      values.remove(key);
    }
  }

  /**
   * Check if reload of the data is required.<br>
   * Reason for reload is decrease of persistence.startdate
   *
   * @param key
   * @param value
   * @return true if reload is required
   */
  private boolean isReloadRequired(final String key, final String value) {
    // if we decrease the persistence.startdate we need to clear and reload
    if (key.equals(PERSISTENCE_START_DATE)) {
      // Reload is needed only when a start date already exists and the new one is earlier or
      // removed, e.g. 1000 -> 900 triggers it and 1000 -> 1100 does not.
      Long existingStartDate = getLongConfigurationValue(PERSISTENCE_START_DATE);

      if (existingStartDate != null) {
        if (value == null)
          return true;

        // Unboxing throws NullPointerException if the new value does not parse as a long, so a
        // non-numeric start date is rejected here before anything is stored.
        long newValue = formattedLongConfigurationValue(value);
        if (newValue < existingStartDate)
          return true;
      }
    }

    return false;
  }

  public boolean isCustomized() {
    // A configuration counts as customized as soon as either key is present, even if its value is
    // an empty JSON document.
    return values.getOrDefault(AGGREGATION_DIMENSIONS_CUSTOM, null) != null || values.getOrDefault(AGGREGATION_MEASUREMENTS, null) != null;
  }

  /**
   * Checks if dimension level has been excluded from aggregation
   *
   * @param dimensionName
   * @param levelName
   * @return <ul>
   *         <li><code>true</code> if level has been excluded from aggregation</li>
   *         <li><code>false</code> otherwise</li>
   *         </ul>
   */
  public boolean isExcludedDimensionLevel(final String dimensionName, final String levelName) {
    // Selections are parsed lazily and cached. setConfigurationValue does not reset the cache, so
    // later changes to the dimension keys are not reflected once it has been built.
    initDimensions();

    return dimensionSelections.contains(dimensionName, levelName);
  }

  /**
   * Get custom dimension selections
   *
   * @return map containing dimension levels<br>
   *         MUST NOT BE MODIFIED
   */
  public Map<String, Set<String>> getCustomDimensions() {
    initCustomDimensions();

    return customDimensionSelections.getValue();
  }

  /**
   * Get measurements selections
   *
   * @return set containing measurements<br>
   *         MUST NOT BE MODIFIED
   */
  public Set<String> getMeasurements() {
    initMeasurements();

    return measurementsSelections.getValue();
  }

  private void initDimensions() {
    if (dimensionSelections == null) {
      final String value = values.get(AGGREGATION_DIMENSIONS);

      // The constructor guarantees this key is present, so the legacy parser always receives a
      // non-null string unless the key was later set to null.
      dimensionSelections = CollectionDimensions.JSONMarshaller.unmarshallLegacy(value);
    }
  }

  private void initCustomDimensions() {
    if (customDimensionSelections == null) {
      // A missing custom-dimension key is read as an empty JSON object.
      final String value = values.getOrDefault(AGGREGATION_DIMENSIONS_CUSTOM, AGGREGATION_DIMENSIONS_CUSTOM_DEFAULT);

      customDimensionSelections = CollectionDimensions.JSONMarshaller.unmarshall(value);
    }
  }

  private void initMeasurements() {
    if (measurementsSelections == null) {
      // A missing measurements key is read as an empty JSON array.
      final String value = values.getOrDefault(AGGREGATION_MEASUREMENTS, AGGREGATION_MEASUREMENTS_DEFAULT);

      measurementsSelections = CollectionMeasurements.JSONMarshaller.unmarshall(value);
    }
  }

  public Set<String> keySet() {
    // This returns the live key set of the internal map, not a copy, so removals through it would
    // change the configuration.
    return this.values.keySet();
  }

  /**
   * Get configuration as a map
   *
   * @return configuration map<br>
   *         MUST NOT BE MODIFIED
   */
  public Map<String, String> asMap() {
    // This is a read-only view of the internal map, not a copy, so later setConfigurationValue
    // calls show through it.
    return Collections.unmodifiableMap(values);
  }

  public Map<String, String> asMapWithoutTempFlags() {
    // This builds a snapshot, so later changes are not reflected. Keys such as
    // "TEMP.collection.reload" are excluded.
    return Collections.unmodifiableMap(values.entrySet().stream()
      .filter(x -> !x.getKey().startsWith(TEMP_PREFIX))
      .collect(Collectors.toMap(Entry::getKey, Entry::getValue)));
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("values", values).toString();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Equality and hashing depend only on the values map, so TEMP flags and the collection name
    // take part. The cached selections do not.
    result = prime * result + (values == null ? 0 : values.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    final CollectionConfiguration other = (CollectionConfiguration) obj;
    if (values == null) {
      if (other.values != null) return false;
    } else if (!values.equals(other.values)) return false;
    return true;
  }

}
