/*
 * Immutable record of one report definition the rendered UI runs. The constructor stores all six
 * values as given, and the getters hand back the same references, so the property set, the
 * property-value map and the rdInfo map stay shared with the caller. properties names the
 * properties used and propertiesMap pairs them with values, but nothing here checks that the two
 * agree.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;
import java.util.Map;

/**
 * A report definition the rendered UI runs: its name and class, the properties used with their values, the element using it and the report's details.
 */
public class ReportDefinitionNode {
	private static final String VERSION = ModuleVersion.register("$Id$");

	private final String rdName;
	private final String rdClass;
	private final Set<String> properties;
	private final Map<String, Object> propertiesMap;
	private final String uniqueId;
	private final Map<String, Object> rdInfo;

	public ReportDefinitionNode(String rdName, String rdClass, Set<String> properties, Map<String, Object> propertiesMap, String uniqueId, Map<String, Object> rdInfo) {
		this.rdName = rdName;
		this.rdClass = rdClass;
		this.properties = properties;
		this.propertiesMap = propertiesMap;
		this.uniqueId = uniqueId;
		this.rdInfo = rdInfo;
	}

	public String getRdName() {
		return rdName;
	}

	public String getRdClass() {
		return rdClass;
	}

	public Set<String> getProperties() {
		return properties;
	}

	public Map<String, Object> getPropertiesMap() {
		return propertiesMap;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public Map<String, Object> getRdInfo() {
		return rdInfo;
	}
}
