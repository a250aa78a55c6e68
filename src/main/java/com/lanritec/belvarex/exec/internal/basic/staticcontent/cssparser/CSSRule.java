/*
 * Holds one selector and its declarations in an insertion-ordered map, and writes them back as
 * "selector{...}". With optimization on, a later declaration with the same key replaces an earlier
 * one, so only the last one is kept. The rank lets Container restore the source order after the
 * rules pass through a HashMap. Container.compress removes properties through removeProperty, and
 * that call marks the rule as modified.
 */
package com.lanritec.belvarex.exec.internal.basic.staticcontent.cssparser;

import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class CSSRule {

	private static final String VERSION = ModuleVersion.register("$Id: CSSRule.java 161815 2015-11-05 08:39:56Z SamLee $");
	
	private static final String OEPN_CURLY = "{";
	private static final String CLOSE_CURLY = "}";
	private static final String BLANK = "";
	
	private static final String IMP_KEY_SUFFIX = "_i";
	private static final String UNDERSCORE = "_";
	private static final Pattern commaPattern = Pattern.compile("\\s*,\\s*");
	
	private int rank; //used to preserve the sequence of rules
	private boolean ignoreRTLConversion;
	private boolean bOptimize = true;
	/**
	 * Keyed by property name, plus "_i" for important values and "_N" for entries kept as
	 * duplicates; LinkedHashMap keeps the first insertion position when a key is replaced.
	 */
	private Map<String, CSSProperty> properties = new LinkedHashMap<String, CSSProperty>();
	
	private String name;
	private boolean modifiedInOptimization = false;

	public void setRank(int rank) {
		this.rank = rank;
			}

	public int getRank() {
		return rank;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Builds the key the same way putProperty does but without any "_N" suffix, so entries stored
	 * with that suffix are never matched here.
	 */
	public boolean contains(CSSProperty property) {
		String propertyName = property.getName();
		if(property.isMarkedImportant()) {
			propertyName += IMP_KEY_SUFFIX;
		}
		return properties.containsKey(propertyName);
	}
	
	public Map<String, CSSProperty> getProperties() {
		return properties;
	}

	public CSSProperty getProperty(String propertyName) {
		return properties.get(propertyName);
	}

	/**
	 * Example: with optimization on, "color:red" and then "color:blue" share the key "color", so
	 * only blue survives. "color:red !important" keys as "color_i" and stays beside it. A third
	 * entry named "src" keys as "src_2", using the map size at that moment, so it is never merged.
	 */
	public void putProperty(CSSProperty cssProperty) {
		if(cssProperty.isEmpty()) return;
		String name = cssProperty.getName();
		if(cssProperty.isMarkedImportant()) {
			name += IMP_KEY_SUFFIX;
		}
		
		if(!bOptimize || cssProperty.containsBrowserPrefixValue() || cssProperty.nameContainsSrc()) {
			name += UNDERSCORE + properties.size();
		}
		properties.put(name, cssProperty);
	}
	
	public void putAllProperties(Map<String, CSSProperty> properties) {
		this.properties.putAll(properties);
	}
	
	public void putProperties(List<CSSProperty> properties) {
		for(CSSProperty property : properties) {
			putProperty(property);
		}
	}
	
	/**
	 * Sets the modified flag even when no entry had this key.
	 */
	public void removeProperty(CSSProperty property) {
		String propertyName = property.getName();
		if(property.isMarkedImportant()) propertyName += IMP_KEY_SUFFIX;
		properties.remove(propertyName);
		modifiedInOptimization = true;
	}
	
	public boolean isIgnoreRTLConversion() {
	    return ignoreRTLConversion;
	}

	public void setIgnoreRTLConversion(boolean ignoreRTLConversion) {
	    this.ignoreRTLConversion = ignoreRTLConversion;
	}

	public void disableOptimization() {
		bOptimize = false;
	}
	
	public boolean isOptimizeEnable() {
		return bOptimize;
	}

	/**
	 * Under IE9 mode, each comma-separated selector adds to the running count kept in sp across
	 * rules. For example, a count of 3998 plus "a, b,c" (3) gives 4001, so the marker is written
	 * before this rule and the count restarts at 0.
	 */
	public String toString(StateMachineParser.StringifyParams sp, boolean ignoreRTLConversion) {
		if(isEmpty()) return BLANK;
		StringBuilder data = new StringBuilder();
		if(sp.forIE9) {
			 String[] selectors = commaPattern.split(name);
			 sp.currentSelectorCount += selectors.length;
			 // IE9 limits the number of selectors per stylesheet, so a split marker is inserted
			 if(sp.currentSelectorCount >= 4000) {
				 data.append("DELIM_4000");
				 sp.currentSelectorCount = 0;
			 }
		}
		if(sp.selectorSet != null && sp.selectorSet.size() > 0) {
		}
		data.append(name);
		data.append(OEPN_CURLY)
		.append(toPropertyOnlyString(sp.inRTLMode, ignoreRTLConversion))
		.append(CLOSE_CURLY);
		return data.toString();
	}
	
	/**
	 * The rule's own ignore flag is combined with the caller's flag for each property. The last
	 * character of the joined text is dropped, which for getPropertyString output is the final
	 * semicolon, so "a:1;b:2;" becomes "a:1;b:2".
	 */
	public String toPropertyOnlyString(boolean isRTL, boolean ignoreRTLConversion) {
		if(isEmpty()) return BLANK;
		StringBuilder data = new StringBuilder();
		for(Map.Entry<String, CSSProperty> entry : properties.entrySet()) {
			CSSProperty prop = entry.getValue();
			data.append(prop.toString(isRTL, this.ignoreRTLConversion || ignoreRTLConversion));
		}
		data.deleteCharAt(data.length() - 1);
		return data.toString();
	}
	
	public boolean isEmpty() {
		return StringUtils.isEmpty(name) || properties.size() == 0;
	}

	public boolean isModifiedInOptimization() {
		return modifiedInOptimization;
	}

	public void setModifiedInOptimization(boolean modifiedInOptimization) {
		this.modifiedInOptimization = modifiedInOptimization;
	}
}
