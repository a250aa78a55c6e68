/*
 * Groups CSS rules by selector for one block: the unnamed top level, or a named block such as a
 * media query. Nested containers are kept in a list of their own. When a rule is added with
 * optimization on, the declarations it repeats are first removed from earlier rules with the same
 * selector. Output sorts all rules by rank to restore source order, appends nested containers
 * after them, and wraps the whole in "name{...}" when a name is set.
 */
package com.lanritec.belvarex.exec.internal.basic.staticcontent.cssparser;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class Container {

	private static final String VERSION = ModuleVersion.register("$Id: Container.java 161815 2015-11-05 08:39:56Z SamLee $");
	
	private static final Pattern commaSpacePattern = Pattern.compile("\\s*,\\s*");
	private static final String OPEN_CURLY = "{";
	private static final String CLOSE_CURLY = "}";
	private static final String COMMA = ",";
	
	private static final int SELECTOR_SPLIT_THRESHHOLD = 0;

	private String name;
	private Type type;
	private boolean ignoreRTLConversion;
	enum Type {MEDIA, DEFAULT}
	/**
	 * A HashMap loses the source order, so toString must re-sort by rank; each selector can own
	 * several rules.
	 */
	Map<String, List<CSSRule>> rules = new HashMap<String, List<CSSRule>>();
	private List<Container> containers = new ArrayList<Container>();

	public Container(Type type) {
		this.type = type;
	}

	public Container(String name, Type type) {
		this(type);
		this.name = name;
	}

	public Map<String, List<CSSRule>> getRules() {
		return rules;
	}

	public List<CSSRule> getRule(String ruleName) {
		return rules.get(ruleName);
	}
	
	/**
	 * compress runs before the rule is stored, so it only removes properties from earlier rules
	 * with the same selector and never from the new rule itself. Empty rules are dropped.
	 */
	public void put(CSSRule rule, List<Container> oContainers) {
		if(rule.isEmpty()) return;
		String rName = rule.getName();
		if(rule.isOptimizeEnable()) {
			compress(rule, oContainers);
		}
		if(rules.containsKey(rName)) {
			List<CSSRule> cssRules = rules.get(rName);
			cssRules.add(rule);
		}
		else {
			List<CSSRule>list = new ArrayList<CSSRule>();
			list.add(rule);
			rules.put(rName, list);
		}

	}
	
	public void putAll(List<CSSRule> cssRules) {
		for(CSSRule cssRule : cssRules) {
			put(cssRule, containers);
		}
	}
	//Below function checks for same selector in prev rules and removes properties if duplicate found
	private void compress(CSSRule rule, List<Container> oContainers) {
		String rName = rule.getName();
		if(name != null) {
			compress(this, rName, rule);
		}
		else {
			for(Container container : oContainers) {
				if(container.getName() == null) {
					compress(container, rName, rule);
				}
			}
		}
	}
	
	/**
	 * Example: an earlier "a" rule holds color and margin, and a new "a" rule sets color; color is
	 * removed from the earlier rule, and removeProperty flags that rule as modified.
	 */
	private void compress(Container container, String selectorName, CSSRule rule) {
		Map<String, List<CSSRule>> rules = container.getRules();
		if(rules.containsKey(selectorName)){
			List<CSSRule> cssRules = rules.get(selectorName);
			Map<String, CSSProperty> otherProperties = rule.getProperties();
			for(CSSRule cssRule : cssRules) {
				for(Map.Entry<String, CSSProperty> entry : otherProperties.entrySet()) {
					CSSProperty cssProp = entry.getValue();
					if(cssRule.contains(cssProp)) {
						cssRule.removeProperty(cssProp);
					}
				}
			}
		}
	}

	public String toString(StateMachineParser.StringifyParams sp) {
		StringBuilder containerCSS = new StringBuilder();
		if(name != null) {
			containerCSS.append(name);
			containerCSS.append(OPEN_CURLY);
		}
		List<CSSRule> finalRules = new ArrayList<CSSRule>();
		for(Map.Entry<String, List<CSSRule>> rulesList : rules.entrySet()) {
				finalRules.addAll(rulesList.getValue());
		}
		
		Comparator<CSSRule> rankComp = new Comparator<CSSRule>() {
			public int compare(CSSRule o1, CSSRule o2) {
				// Ascending rank puts the rules back in the order they were read, across all
				// selector lists.
				return o1.getRank() - o2.getRank();
	        }
        };
        
		Collections.sort(finalRules, rankComp);
		for(CSSRule cssRule : finalRules) {
			containerCSS.append(cssRule.toString(sp, ignoreRTLConversion));
		}
		// Nested containers always follow this container's own rules, whatever their ranks.
		for(Container container : containers) {
			containerCSS.append(container.toString(sp));
		}
		if(name != null) {
			containerCSS.append(CLOSE_CURLY);
		}
		return containerCSS.toString();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public boolean isIgnoreRTLConversion() {
		return ignoreRTLConversion;
	}

	public void setIgnoreRTLConversion(boolean ignoreRTLConversion) {
		this.ignoreRTLConversion = ignoreRTLConversion;
	}

	/**
	 * The new container starts unnamed and is added to this container's nested list, so it is
	 * written out inside this one.
	 */
	public Container getNewContainer(Type type) {
		Container container = new Container(type);
		containers.add(container);
		return container;
	}
	
	public void addContainer(Container container) {
		containers.add(container);
	}

}
