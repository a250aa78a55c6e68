/*
 * Builds an immutable layout of interaction-history data: which properties belong on the fact
 * table, which belong on each of nine dimension tables, and which are measurements. Static
 * parallel lists give every dimension key its table alias, class and config property. An instance
 * is filled either from a clipboard configuration page or from built-in defaults. Both
 * constructors also derive propertyClassAliases, which maps each known property name to the alias
 * of the table that holds it. Getters hand out the shared static maps and the per-instance
 * collections, and equals and hashCode compare only the fact, dimension and measurement
 * collections.
 */
package com.lanritec.decision.dsm.ih;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Interaction history configuration.
 */
public class IHConfig {

  private static final String VERSION = ModuleVersion.register("$Id: IHConfig.java 116917 2014-12-16 14:06:40Z ExampleUser $");

  private static final String FACT_CLASS = "Data-Decision-IH-Fact";

  private static final String FACT_ALIAS = "FACTTABLE";

  /**
   * The four dimension lists are matched by index, so they must keep the same order and length;
   * for example, index 2 pairs "pzChannelID" with "pyChannelProperties", "CHANNELTABLE" and
   * "Data-Decision-IH-Dimension-Channel".
   */
  private static final List<String> DIMENSION_KEYS = Collections.unmodifiableList(
      Arrays.asList("pzActionID", "pzApplicationID", "pzChannelID", "pzContextID", "pzCustomerID", "pzLocationID",
          "pzOperatorID", "pzOutcomeID", "pzJourneyID"));

  private static final List<String> DIMENSION_CONFIG_PROPERTIES = Collections.unmodifiableList(Arrays.asList(
      "pyActionProperties", "pyApplicationProperties", "pyChannelProperties", "pyContextProperties",
      "pyCustomerProperties", "pyLocationProperties", "pyOperatorProperties", "pyOutcomeProperties",
      "pyJourneyProperties"));

  private static final List<String> DIMENSION_ALIASES = Collections.unmodifiableList(Arrays.asList("ACTIONTABLE",
      "APPLICATIONTABLE", "CHANNELTABLE", "CONTEXTTABLE", "CUSTOMERTABLE", "LOCATIONTABLE", "OPERATORTABLE",
      "OUTCOMETABLE", "JOURNEYTABLE"));

  private static final List<String> DIMENSION_CLASSES = Collections.unmodifiableList(Arrays.asList(
      "Data-Decision-IH-Dimension-Action", "Data-Decision-IH-Dimension-Application",
      "Data-Decision-IH-Dimension-Channel", "Data-Decision-IH-Dimension-Context",
      "Data-Decision-IH-Dimension-Customer", "Data-Decision-IH-Dimension-Location",
      "Data-Decision-IH-Dimension-Operator", "Data-Decision-IH-Dimension-Outcome",
      "Data-Decision-IH-Dimension-Journey"));

  private static final String ASSOCIATION_CLASS = "Data-Decision-IH-Association";

  private static final String ASSOCIATION_ALIAS = "ASSOCIATIONTABLE";

  /**
   * This map and the two below are filled once in the static block and wrapped as unmodifiable, so
   * every instance shares them.
   */
  private static final Map<String, String> DIMENSION_KEY_TO_ALIAS;

  private static final Map<String, String> DIMENSION_KEY_TO_CLASS;

  private static final Map<String, String> DIMENSION_KEY_TO_CONFIG_PROPERTY;

  static {
    Map<String, String> aliasMap = new HashMap<String, String>();
    Map<String, String> classMap = new HashMap<String, String>();
    Map<String, String> configMap = new HashMap<String, String>();
    Iterator<String> key = DIMENSION_KEYS.iterator();
    Iterator<String> alias = DIMENSION_ALIASES.iterator();
    Iterator<String> dimClass = DIMENSION_CLASSES.iterator();
    Iterator<String> configProp = DIMENSION_CONFIG_PROPERTIES.iterator();
    // Only three of the four iterators are checked, so the config-property list must be at least
    // as long as the others, or next() throws NoSuchElementException.
    while (key.hasNext() && alias.hasNext() && dimClass.hasNext()) {
      String dimKey = key.next();
      aliasMap.put(dimKey, alias.next());
      classMap.put(dimKey, dimClass.next());
      configMap.put(dimKey, configProp.next());
    }
    DIMENSION_KEY_TO_ALIAS = Collections.unmodifiableMap(aliasMap);
    DIMENSION_KEY_TO_CLASS = Collections.unmodifiableMap(classMap);
    DIMENSION_KEY_TO_CONFIG_PROPERTY = Collections.unmodifiableMap(configMap);
  }

  /**
   * Holds the page-based fact columns in configured order with duplicates collapsed; that
   * constructor strips the three required columns, while the default constructor lists them.
   */
  private final Set<String> factProperties;

  /**
   * Keyed by dimension key in DIMENSION_KEYS order, and holds only dimensions that have at least
   * one property.
   */
  private final Map<String, Set<String>> dimensionProperties;

  private final Set<String> measurements;

  /**
   * Maps a property name to a table alias; when a name is put twice, the later put wins.
   */
  private final Map<String, String> propertyClassAliases;

  public IHConfig(ClipboardPage configPage) {
    Set<String> factPropSet = new LinkedHashSet<String>();
    Map<String, String> propAliases = new HashMap<String, String>();
    // The required columns map to the fact table even when the page does not list them.
    propAliases.put("pxFactID", FACT_ALIAS);
    propAliases.put("pxOutcomeTime", FACT_ALIAS);
    propAliases.put("pySubjectID", FACT_ALIAS);
    ClipboardProperty factProps = configPage.getIfPresent("pyFactProperties");
    if (factProps != null) {
      int size = factProps.size();
      for (int j = 0; j < size; ++j) {
        // Clipboard list values are 1-based, hence j + 1 for a 0-based loop.
        String propName = factProps.getPropertyValue(j + 1).getStringValue();
        factPropSet.add(propName);
        propAliases.put(propName, FACT_ALIAS);
      }
      // Required properties always go to the fact table
      factPropSet.remove("pxFactID");
      factPropSet.remove("pxOutcomeTime");
      factPropSet.remove("pySubjectID");
    }
    factProperties = Collections.unmodifiableSet(factPropSet);

    Map<String, Set<String>> dimensionProps = new LinkedHashMap<String, Set<String>>();
    for (String dimensionKey : DIMENSION_KEYS) {
      // A dimension whose list property is missing from the page gets neither a properties entry
      // nor an alias for its key.
      ClipboardProperty dimProps = configPage.getIfPresent(DIMENSION_KEY_TO_CONFIG_PROPERTY.get(dimensionKey));
      if (dimProps != null) {
        int size = dimProps.size();
        // An empty but present list adds no entry to dimensionProps, yet its key is still aliased
        // below.
        if (size > 0) {
          String alias = DIMENSION_KEY_TO_ALIAS.get(dimensionKey);
          Set<String> propSet = new LinkedHashSet<String>(size);
          for (int j = 0; j < size; ++j) {
            String propName = dimProps.getPropertyValue(j + 1).getStringValue();
            propSet.add(propName);
            // Dimensions are read after fact properties, so a name in both lists ends up with the
            // dimension alias.
            propAliases.put(propName, alias);
          }
          dimensionProps.put(dimensionKey, propSet);
        }
        // The dimension key itself is mapped to the fact table after its properties, so it
        // overrides any earlier alias for that name.
        propAliases.put(dimensionKey, FACT_ALIAS);
      }
    }
    dimensionProperties = Collections.unmodifiableMap(dimensionProps);

    propertyClassAliases = Collections.unmodifiableMap(propAliases);

    Set<String> measPropSet = new LinkedHashSet<String>();
    // Measurement names are only collected and get no alias entry of their own.
    ClipboardProperty measurementProps = configPage.getIfPresent("pyMeasurements");
    if (measurementProps != null) {
      int size = measurementProps.size();
      for (int j = 0; j < size; ++j) {
        String propName = measurementProps.getPropertyValue(j + 1).getStringValue();
        measPropSet.add(propName);
      }
    }
    measurements = Collections.unmodifiableSet(measPropSet);
  }

  /**
   * Create default configuration
   */
  IHConfig() {
    // Unlike the page-based constructor, the default fact set includes the three required columns,
    // giving eleven entries.
    Set<String> factProps = new LinkedHashSet<String>();
    factProps.add("pxFactID");
    factProps.add("pxOutcomeTime");
    factProps.add("pySubjectID");
    factProps.add("pxDecisionTime");
    factProps.add("pxPriority");
    factProps.add("pxRank");
    factProps.add("pyExternalID");
    factProps.add("pyGroupID");
    factProps.add("pyLatitude");
    factProps.add("pyLongitude");
    factProps.add("pyPropensity");

    factProperties = Collections.unmodifiableSet(factProps);

    // Context, customer and location get no defaults, so these three keys are absent from
    // dimensionProperties while they still map to the fact table below.
    Map<String, Set<String>> dimensionProps = new LinkedHashMap<String, Set<String>>();
    Set<String> actionProps = new LinkedHashSet<String>();
    actionProps.add("pyIssue");
    actionProps.add("pyGroup");
    actionProps.add("pyName");
    actionProps.add("pyLabel");
    dimensionProps.put("pzActionID", Collections.unmodifiableSet(actionProps));

    Set<String> applicationProps = new LinkedHashSet<String>();
    applicationProps.add("pyApplication");
    applicationProps.add("pyInteraction");
    applicationProps.add("pyStrategy");
    applicationProps.add("pyComponent");
    dimensionProps.put("pzApplicationID", Collections.unmodifiableSet(applicationProps));

    Set<String> channelProps = new LinkedHashSet<String>();
    channelProps.add("pyDirection");
    channelProps.add("pyChannel");
    dimensionProps.put("pzChannelID", Collections.unmodifiableSet(channelProps));

    Set<String> operatorProps = new LinkedHashSet<String>();
    operatorProps.add("pyOrganization");
    operatorProps.add("pyDivision");
    operatorProps.add("pyUnit");
    operatorProps.add("pyOperator");
    dimensionProps.put("pzOperatorID", Collections.unmodifiableSet(operatorProps));

    Set<String> outcomeProps = new LinkedHashSet<String>();
    outcomeProps.add("pyOutcome");
    dimensionProps.put("pzOutcomeID", Collections.unmodifiableSet(outcomeProps));

    Set<String> journeyProps = new LinkedHashSet<String>();
    journeyProps.add("pyJourney");
    journeyProps.add("pyStep");
    journeyProps.add("pyStage");
    dimensionProps.put("pzJourneyID", Collections.unmodifiableSet(journeyProps));

    dimensionProperties = Collections.unmodifiableMap(dimensionProps);

    // Fact columns and dimension keys are put first and dimension properties last, so a dimension
    // alias wins for any name that appears in both.
    Map<String, String> aliases = new HashMap<String, String>();
    aliases.put("pxFactID", FACT_ALIAS);
    aliases.put("pxOutcomeTime", FACT_ALIAS);
    aliases.put("pySubjectID", FACT_ALIAS);
    for (String factProp : factProps) {
      aliases.put(factProp, FACT_ALIAS);
    }
    for (String dimKey : DIMENSION_KEYS) {
      aliases.put(dimKey, FACT_ALIAS);
    }
    for (Map.Entry<String, Set<String>> dimEntry : dimensionProps.entrySet()) {
      String dimAlias = DIMENSION_KEY_TO_ALIAS.get(dimEntry.getKey());
      for (String dimProp : dimEntry.getValue()) {
        aliases.put(dimProp, dimAlias);
      }
    }
    propertyClassAliases = Collections.unmodifiableMap(aliases);

    Set<String> measProps = new LinkedHashSet<String>();
    // Every default measurement is also a default fact property.
    measProps.add("pxPriority");
    measProps.add("pyLatitude");
    measProps.add("pyLongitude");
    measProps.add("pyPropensity");

    measurements = Collections.unmodifiableSet(measProps);
  }

  public String getFactClass() {
    return FACT_CLASS;
  }

  public String getFactAlias() {
    return FACT_ALIAS;
  }

  public String getAssociationAlias() {
    return ASSOCIATION_ALIAS;
  }

  public String getAssociationClass() {
    return ASSOCIATION_CLASS;
  }

  /**
   * This getter and the next return the shared unmodifiable static maps, which are the same for
   * every instance.
   */
  public Map<String, String> getDimensionClasses() {
    return DIMENSION_KEY_TO_CLASS;
  }

  public Map<String, String> getDimensionAliases() {
    return DIMENSION_KEY_TO_ALIAS;
  }

  /**
   * @return the propertyClassAliases
   */
  public Map<String, String> getPropertyClassAliases() {
    return propertyClassAliases;
  }

  /**
   * @return the factProperties
   */
  public Set<String> getFactProperties() {
    return factProperties;
  }

  /**
   * @return the dimensionKeys
   */
  public List<String> getDimensionKeys() {
    return DIMENSION_KEYS;
  }

  /**
   * @return the dimensionProperties
   */
  public Map<String, Set<String>> getDimensionProperties() {
    return dimensionProperties;
  }

  /**
   * @return the measurements
   */
  public Set<String> getMeasurements() {
    return measurements;
  }

  /**
   * This getter and the two below always throw UnsupportedOperationException and never return a
   * value.
   */
  public String getBundleHeadIssue() {
    throw new UnsupportedOperationException("The fixed bundle head issue is obsolete");
  }

  public String getBundleHeadGroup() {
    throw new UnsupportedOperationException("The fixed bundle head group is obsolete");
  }

  public String getBundleHeadName() {
    throw new UnsupportedOperationException("The fixed bundle head name is obsolete");
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // It hashes the same three fields that equals compares, so objects that are equal get equal
    // hashes; propertyClassAliases is left out because it is derived from these fields.
    result = prime * result + (dimensionProperties == null ? 0 : dimensionProperties.hashCode());
    result = prime * result + (factProperties == null ? 0 : factProperties.hashCode());
    result = prime * result + (measurements == null ? 0 : measurements.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    } else if (o == null || getClass() != o.getClass()) {
      return false;
    } else {
      IHConfig ihConfig = (IHConfig) o;
      return (Objects.equals(factProperties, ihConfig.factProperties)
          && Objects.equals(dimensionProperties, ihConfig.dimensionProperties) && Objects.equals(measurements,
          ihConfig.measurements));
    }
  }

}
