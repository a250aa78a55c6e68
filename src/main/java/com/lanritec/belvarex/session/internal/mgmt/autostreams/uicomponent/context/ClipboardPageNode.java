/*
 * Carries what a component recorded about one clipboard page until
 * ContextProcessor.processClipboardPage reads it. pageName becomes the data source under uniqueId.
 * properties, or the keys of propertiesMap when properties is null, choose which values are
 * copied.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;
import java.util.Map;

/**
 * A clipboard page the rendered UI reads: the properties used with their values, the element using it and the page's details.
 */
public class ClipboardPageNode {
	private static final String VERSION = ModuleVersion.register("$Id$");

	private final String pageName;
	private final Set<String> properties;
	private final Map<String, Object> propertiesMap;
	private final String uniqueId;
	private final Map<String, Object> pageInfo;

	/**
	 * The references are stored as given. The set and the maps are neither copied nor wrapped, so
	 * later changes by the caller show through the getters.
	 */
	public ClipboardPageNode(String pageName, Set<String> properties, Map<String, Object> propertiesMap, String uniqueId, Map<String, Object> pageInfo) {
		this.pageName = pageName;
		this.properties = properties;
		this.propertiesMap = propertiesMap;
		this.uniqueId = uniqueId;
		this.pageInfo = pageInfo;
	}

	public String getPageName() {
		return pageName;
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

	public Map<String, Object> getPageInfo() {
		return pageInfo;
	}
}
