/*
 * Immutable holder for one data page the rendered UI reads. The constructor stores the five values
 * as given, and the getters return those same references. The key set and both maps are therefore
 * shared with whoever built the node, and any later change to them shows through here.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;
import java.util.Map;

/**
 * A data page the rendered UI reads: its keys, the properties used with their values, its parameters and the element using it.
 */
public class DatapageNode {
	/**
	 * Registers this class's version string with ModuleVersion when the class loads; nothing in
	 * the class reads the field.
	 */
	private static final String VERSION = ModuleVersion.register("$Id$");

	private final String dpName;
	private final Set<String> keys;
	private final Map<String, Object> propertiesMap;
	private final Map<String, String> datapageParams;
	private final String uniqueId;

	public DatapageNode(String dpName, Set<String> keys, Map<String, Object> propertiesMap, Map<String, String> datapageParams, String uniqueId) {
		this.dpName = dpName;
		this.keys = keys;
		this.propertiesMap = propertiesMap;
		this.datapageParams = datapageParams;
		this.uniqueId = uniqueId;
	}

	public String getDpName() {
		return dpName;
	}

	public Set<String> getKeys() {
		return keys;
	}

	public Map<String, Object> getPropertiesMap() {
		return propertiesMap;
	}

	public Map<String, String> getDatapageParams() {
		return datapageParams;
	}

	public String getUniqueId() {
		return uniqueId;
	}
}
