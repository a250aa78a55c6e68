package com.lanritec.belvarex.pub.security;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

/**
 * Interface defining methods to get secured properties ColumnNames with RAF info
 * and Filters info
 */

public interface ISecuredPropertiesFiltersInfo {
	
	/**
	 * This value is registered with ModuleVersion when the interface is initialised.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: ISecuredPropertiesFiltersInfo.java $");
	
	/**
	 * The map is keyed by String, and each entry carries the policy name and the RAF signature for
	 * a secured property.
	 */
	public Map<String,ISecuredPropertiesRAFInfo> getSecuredPropertiesRAFInfo();
	
	/**
	 * The map is keyed the same way, and each value is the clipboard page that holds the filter
	 * for that key.
	 */
	public Map<String,ClipboardPage> getSecuredPropertiesFiltersInfo();
}
