/*
 * Builds and holds the interaction-history table layout: which property names go in the fact
 * table, which belong to each of nine dimensions, which are measurements, and which table alias
 * each property is stored under. Four parallel lists tie every dimension key to its table alias,
 * its dimension class and the config-page property that lists its members, and the static block
 * zips them into read-only lookup maps shared by all instances. One constructor reads the member
 * lists from a clipboard config page and the package-private one builds a built-in default. Each
 * constructor fills the same four fields once and wraps the top-level collections read-only.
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
 * An instance of this class holds the interaction history configuration.
 * Contains the fact, dimension and measurement properties and the table aliases of the properties.
 * 
 * Each property has a name, which is what will appear here.
 */
public class IHConfig {

	public static final String COPYRIGHT = "Copyright (c) 2013  Example Vendor Ltd.";
	
	public static final String VERSION = ModuleVersion.register("$Id: IHConfig.java 0 2019-10-10 14:59:39Z - $");

	/**
	 * getFactClass returns this class name. FACT_ALIAS is the alias that propertyClassAliases
	 * gives to fact properties, to the three standard facts and to dimension keys.
	 */
	private static final String FACT_CLASS = "Data-Decision-IH-Fact";
	private static final String FACT_ALIAS = "FACTTABLE";

	// standard dimension values
	private static final List<String> DIMENSION_KEYS 
			= Collections.unmodifiableList(Arrays.asList("pzActionID",
														 "pzApplicationID",
														 "pzChannelID",
														 "pzContextID",
														 "pzCustomerID",
														 "pzLocationID",
														 "pzOperatorID",
														 "pzOutcomeID",
														 "pzJourneyID" ));
	
	/**
	 * The four dimension lists are parallel, so position i in each list describes the same
	 * dimension. Adding or reordering an entry in one list must be matched in the other three, or
	 * the static block pairs a key with another dimension's alias, class or config property.
	 */
	private static final List<String> DIMENSION_CONFIG_PROPERTIES 
		= Collections.unmodifiableList(Arrays.asList("pyActionProperties",
													 "pyApplicationProperties",
													 "pyChannelProperties",
													 "pyContextProperties",
													 "pyCustomerProperties",
													 "pyLocationProperties",
													 "pyOperatorProperties",
													 "pyOutcomeProperties",
													 "pyJourneyProperties"));
	
	// standard table aliases
	private static final List<String> DIMENSION_ALIASES
			= Collections.unmodifiableList(Arrays.asList("ACTIONTABLE",
														 "APPLICATIONTABLE",
														 "CHANNELTABLE",
														 "CONTEXTTABLE",
														 "CUSTOMERTABLE",
														 "LOCATIONTABLE",
														 "OPERATORTABLE",
														 "OUTCOMETABLE",
														 "JOURNEYTABLE"));

	private static final List<String> DIMENSION_CLASSES
			= Collections.unmodifiableList( Arrays.asList("Data-Decision-IH-Dimension-Action",
														  "Data-Decision-IH-Dimension-Application",
														  "Data-Decision-IH-Dimension-Channel",
														  "Data-Decision-IH-Dimension-Context",
														  "Data-Decision-IH-Dimension-Customer",
														  "Data-Decision-IH-Dimension-Location",
														  "Data-Decision-IH-Dimension-Operator",
														  "Data-Decision-IH-Dimension-Outcome",
														  "Data-Decision-IH-Dimension-Journey"));
	
	private static final String ASSOCIATION_CLASS = "Data-Decision-IH-Association";

	private static final String ASSOCIATION_ALIAS = "ASSOCIATIONTABLE";
	
	/**
	 * Filled once by the static block and returned directly by the getters, so every instance
	 * shares these read-only maps.
	 */
	private static final Map<String, String> DIMENSION_KEY_TO_ALIAS;
	private static final Map<String, String> DIMENSION_KEY_TO_CLASS;
	private static final Map<String, String> DIMENSION_KEY_TO_CONFIG_PROPERTY;
	
	// standard dimension memberships
	private final Set<String> factProperties;
	/**
	 * Keyed by dimension key in DIMENSION_KEYS order; a dimension with no members has no entry at
	 * all.
	 */
	private final Map<String, Set<String>> dimensionProperties;
	private final Set<String> measurements;
	/**
	 * Maps a property name to the table alias it is stored under. Later puts replace earlier ones,
	 * so a name listed both as a fact and as a dimension member ends up under the dimension alias.
	 */
	private final Map<String, String> propertyClassAliases;
	static {
		Map<String,String> propertyClassAliases = new HashMap<>();
		Map<String,String> keyToClass = new HashMap<>();
		Map<String,String> keyToConfigProperty = new HashMap<>();
		
		// Walks the lists in step, so each key receives the alias, class and config property at
		// its own position. For example, pzChannelID at position 2 gets CHANNELTABLE,
		// Data-Decision-IH-Dimension-Channel and pyChannelProperties.
		for (Iterator<String> keys = DIMENSION_KEYS.iterator(), alias = DIMENSION_ALIASES.iterator(), clazz = DIMENSION_CLASSES.iterator(), propertyName = DIMENSION_CONFIG_PROPERTIES.iterator();
				keys.hasNext() && alias.hasNext() && clazz.hasNext();) {
			String key = keys.next();
			propertyClassAliases.put(key, alias.next());
			keyToClass.put(key, clazz.next());
			keyToConfigProperty.put(key, propertyName.next());
		}
		DIMENSION_KEY_TO_ALIAS = Collections.unmodifiableMap(propertyClassAliases);
		DIMENSION_KEY_TO_CLASS = Collections.unmodifiableMap(keyToClass);
		DIMENSION_KEY_TO_CONFIG_PROPERTY = Collections.unmodifiableMap(keyToConfigProperty);
	}
	
	/**
	 * Constructs the configuration information from the config page.
	 * 
	 * @param configPage property config page 
	 */
	public IHConfig(final ClipboardPage configPage) {

		
		// fact properties / mappings
		Set<String> factProperties = new LinkedHashSet<>();
		// The three standard facts are mapped to the fact alias even when the config page lists no
		// fact properties.
		Map<String, String> mappings = new HashMap<>();
		mappings.put("pxFactID", FACT_ALIAS);
		mappings.put("pxOutcomeTime", FACT_ALIAS);
		mappings.put("pySubjectID", FACT_ALIAS);
		
		// A null result means the page has no such list, and factProperties then stays empty.
		ClipboardProperty factPropertyList = configPage.getIfPresent("pyFactProperties");
		if (factPropertyList != null) {
			int size = factPropertyList.size();
			for (int i = 0; i < size; i++) {
				// The list is read at positions 1 through size, hence i+1.
				String factProperty = factPropertyList.getPropertyValue(i+1).getStringValue();
				factProperties.add(factProperty);
				mappings.put(factProperty, FACT_ALIAS);
			}
			// remove all standard facts - pxFactID / pySubjectID / pxOutcomeTime
			factProperties.remove("pxFactID");
			// The standard facts are dropped from the set but keep their alias mapping, so
			// getFactProperties returns only the extra facts. For example, a list of [pxFactID,
			// pyPropensity] leaves {pyPropensity}.
			factProperties.remove("pxOutcomeTime");
			factProperties.remove("pySubjectID");
		}
		
		this.factProperties = Collections.unmodifiableSet(factProperties);
		
		// dimension properties / mappings
		Map<String, Set<String>> dimensionProperties = new LinkedHashMap<>();
		// Iterating the fixed key list keeps dimensionProperties in DIMENSION_KEYS order, whatever
		// order the page holds.
		for (String dimensionKey : DIMENSION_KEYS) {
			ClipboardProperty dimensionPropertiesList = configPage.getIfPresent(DIMENSION_KEY_TO_CONFIG_PROPERTY.get(dimensionKey));
			if ( dimensionPropertiesList != null ) {
				int length = dimensionPropertiesList.size();
				// An empty list adds no dimension entry, but the key is still mapped to the fact
				// alias below.
				if (length > 0) {
					String dimensionAlias = DIMENSION_KEY_TO_ALIAS.get(dimensionKey);
					Set<String> properties = new LinkedHashSet<>(length);
					for (int i=0 ; i < length ; i++) {
						String dimensionProperty = dimensionPropertiesList.getPropertyValue(i+1).getStringValue();
						properties.add(dimensionProperty);
						// For example, pyActionProperties = [pyName] gives pyName→ACTIONTABLE,
						// dimensionProperties {pzActionID=[pyName]} and pzActionID→FACTTABLE.
						mappings.put(dimensionProperty, dimensionAlias);
					}
					dimensionProperties.put(dimensionKey, properties);
				}
				// The dimension key itself is mapped to the fact table, but only when the page
				// carries the list property, even if that list is empty.
				mappings.put(dimensionKey, FACT_ALIAS);
			}
		}
		this.dimensionProperties = Collections.unmodifiableMap(dimensionProperties);
		
		// make class mappings readonly
		this.propertyClassAliases = Collections.unmodifiableMap(mappings);
		
		// measurements
		Set<String> measurements = new LinkedHashSet<>();
		// Measurements are read from their own list and are neither added to the alias map nor
		// checked against the fact properties.
		ClipboardProperty measurementProperties = configPage.getIfPresent("pyMeasurements");
		if (measurementProperties != null) {
			int length = measurementProperties.size();			
			for (int i=0 ; i < length ; i++) {
				String measurementProperty = measurementProperties.getPropertyValue(i+1).getStringValue();
				measurements.add(measurementProperty);
			}
		}
		this.measurements = Collections.unmodifiableSet(measurements);
	}

	/**
	 * Constructs the default configuration
	 */
	IHConfig() {
		// fact properties
		Set<String> factProperties = new LinkedHashSet<>();
		// Unlike the page constructor, the default keeps the three standard facts inside
		// factProperties.
		factProperties.add("pxFactID");
		factProperties.add("pxOutcomeTime");
		factProperties.add("pySubjectID");
		factProperties.add("pxDecisionTime");
		factProperties.add("pxPriority");
		factProperties.add("pxRank");
		factProperties.add("pyExternalID");
		factProperties.add("pyGroupID");
		factProperties.add("pyLatitude");
		factProperties.add("pyLongitude");
		factProperties.add("pyPropensity");
		this.factProperties = Collections.unmodifiableSet(factProperties);
		
		// dimension properties
		Map<String, Set<String>> dimensionProperties = new LinkedHashMap<>();
		// Only six dimensions get default members. Context, Customer and Location have no entry in
		// dimensionProperties, although their keys are still mapped to the fact alias below.
		Set<String> actionProperties = new LinkedHashSet<>();
		actionProperties.add("pyIssue");
		actionProperties.add("pyGroup");
		actionProperties.add("pyName");
		actionProperties.add("pyLabel");
		dimensionProperties.put("pzActionID",Collections.unmodifiableSet(actionProperties));
		Set<String> applicationProperties = new LinkedHashSet<>();
		applicationProperties.add("pyApplication");
		applicationProperties.add("pyInteraction");
		applicationProperties.add("pyStrategy");
		applicationProperties.add("pyComponent");
		dimensionProperties.put("pzApplicationID",Collections.unmodifiableSet(applicationProperties));
		Set<String> channelProperties = new LinkedHashSet<>();
		channelProperties.add("pyDirection");
		channelProperties.add("pyChannel");
		dimensionProperties.put("pzChannelID",Collections.unmodifiableSet(channelProperties));
		Set<String> operatorProperties = new LinkedHashSet<>();
		operatorProperties.add("pyOrganization");
		operatorProperties.add("pyDivision");
		operatorProperties.add("pyUnit");
		operatorProperties.add("pyOperator");
		dimensionProperties.put("pzOperatorID",Collections.unmodifiableSet(operatorProperties));
		Set<String> outcomeProperties = new LinkedHashSet<>();
		outcomeProperties.add("pyOutcome");
		dimensionProperties.put("pzOutcomeID",Collections.unmodifiableSet(outcomeProperties));
		Set<String> journeyProperties = new LinkedHashSet<>();
		journeyProperties.add("pyJourney");
		journeyProperties.add("pyStep");
		journeyProperties.add("pyStage");
		dimensionProperties.put("pzJourneyID",Collections.unmodifiableSet(journeyProperties));
		this.dimensionProperties = Collections.unmodifiableMap(dimensionProperties);
		
		Map<String, String> mappings = new HashMap<>();
		mappings.put("pxFactID", FACT_ALIAS);
		mappings.put("pxOutcomeTime", FACT_ALIAS);
		mappings.put("pySubjectID", FACT_ALIAS);
		for (String factProperty : factProperties) {
			mappings.put(factProperty, FACT_ALIAS);	
		}
		
		// dimensionvalues
		for (String dimensionKey : DIMENSION_KEYS) {
			// All nine dimension keys map to FACTTABLE, whether or not their dimension has
			// members.
			mappings.put(dimensionKey, FACT_ALIAS);	
		}
		
		// dimension properties
		for (Map.Entry<String, Set<String>> dimensionProperty : dimensionProperties.entrySet()) {
			// The alias comes from the dimension key, so for example pzOutcomeID gives
			// OUTCOMETABLE and its member pyOutcome maps to OUTCOMETABLE.
			String dimensionAlias = DIMENSION_KEY_TO_ALIAS.get(dimensionProperty.getKey());
			for (String dimensionProperty2 : dimensionProperty.getValue()) {
				mappings.put(dimensionProperty2, dimensionAlias);
			}
		}
		
		this.propertyClassAliases = Collections.unmodifiableMap(mappings);

		// measurements
		Set<String> measurements = new LinkedHashSet<>();
		// All four default measurements are also default fact properties.
		measurements.add("pxPriority");
		measurements.add("pyLatitude");
		measurements.add("pyLongitude");
		measurements.add("pyPropensity");
		this.measurements = Collections.unmodifiableSet(measurements);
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
	 * Returns the shared static map, which is identical for every instance and unaffected by any
	 * config page; the same holds for the alias, class and key getters around it.
	 */
	public Map<String, String> getDimensionClasses() {
		return DIMENSION_KEY_TO_CLASS;
	}
	
	public Map<String, String> getDimensionAliases() {
		return DIMENSION_KEY_TO_ALIAS;
	}
	
	public Map<String, String> getPropertyClassAliases() {
		return this.propertyClassAliases;
	}
	
	public Set<String> getFactProperties() {
		return factProperties;
	}
	
	public List<String> getDimensionKeys() {
		return DIMENSION_KEYS;
	}
	
	public Map<String, Set<String>> getDimensionProperties() {
		return dimensionProperties;
	}
	
	public Set<String> getMeasurements() {
		return measurements;
	}

	/**
	 * This getter and the two below always throw UnsupportedOperationException, so callers cannot
	 * obtain a bundle head from this class.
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
		// Combines the same three collections that equals compares, using the multiplier 31, so
		// equal configs hash equally. The alias map takes part in neither method. Both
		// constructors set every field, so the null branches yield 0 only in theory.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dimensionProperties == null) ? 0 : dimensionProperties.hashCode());
		result = prime * result + ((factProperties == null) ? 0 : factProperties.hashCode());
		result = prime * result + ((measurements == null) ? 0 : measurements.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// Comparing getClass rather than using instanceof means an instance of a subclass never
		// equals an IHConfig.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		IHConfig ihConfig = (IHConfig) obj;
		// Set and map equality compares contents only, so two configs whose members are listed in
		// a different order are still equal.
		return Objects.equals(factProperties, ihConfig.factProperties)
			&& Objects.equals(dimensionProperties, ihConfig.dimensionProperties)
			&& Objects.equals(measurements, ihConfig.measurements);
	}

}
