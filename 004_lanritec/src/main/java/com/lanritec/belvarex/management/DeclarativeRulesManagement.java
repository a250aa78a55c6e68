/*
 * Exposes declarative-rule operations as a management bean by forwarding each call, by operation
 * name, to the class named in CLASSNAME through the inherited invokeOperation, and returns the
 * String it produces. Operations with arguments build two parallel lists, one of parameter classes
 * and one of values, in the same order. Operations without arguments pass null for both lists. The
 * name, version and category getters describe the bean, and the category is a static field shared
 * by every instance.
 */
package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * Management bean for declarative rule operations: runtime mode, cache
 * listings and details, rule details and clearing of declarative networks
 * and caches.
 * 
 */
@SuppressWarnings("unchecked")
public class DeclarativeRulesManagement extends MBeanHelper {
	/**
	 * The logger's class comes from the static field declared further down. That field has no
	 * initializer, so the value stored here during class initialization is not reset afterwards.
	 */
	private static final LogHelper oLog = new LogHelper(DeclarativeRulesManagement.declarativeRulesManagementClass == null ? (declarativeRulesManagementClass = loadClass("com.lanritec.belvarex.management.DeclarativeRulesManagement")): DeclarativeRulesManagement.declarativeRulesManagementClass);

	public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: DeclarativeRulesManagement.java,v 1.10 2007/04/19 18:25:04 devuser_a Exp $");

	private static final String MBEANMAJORVERSION = "1";
	private static final String MBEANMINORVERSION = "0";
	private static final String MBEANNAME = "DeclarativeRulesManagement";
	private static final String CLASSNAME = "com.lanritec.belvarex.management.DeclarativeRulesManagementAPI";
	/**
	 * Static and not final, so setCategory on any instance changes the category reported by all
	 * instances.
	 */
	private static String Category = "Advanced";

	public DeclarativeRulesManagement() {
		super();
	}

	public String getCategory() {
		return Category;
	}

	public void setCategory(String aCategory) {
		Category = aCategory;
	}

	public String getName() {
		return MBEANNAME;
	}

	public String getMajorVersion() {
		return MBEANMAJORVERSION;
	}

	public String getMinorVersion() {
		return MBEANMINORVERSION;
	}

	public String getDeclarativeRuntimeMode() {
		return invokeOperation(CLASSNAME, "getDeclarativeRuntimeMode", null, null);
	}

	public String listCaches() {
		return invokeOperation(CLASSNAME, "listCaches", null, null);
	}

	public String getCacheDetail(String aCacheKey) {
		List alTypes = new ArrayList();
		// Each type entry must sit at the same index as its value in alValues; here one String
		// type matches aCacheKey.
		alTypes.add((stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass));

		List alValues = new ArrayList();
		alValues.add(aCacheKey);
		return invokeOperation(CLASSNAME, "getCacheDetail", alTypes, alValues);
	}

	public String getCacheClassDetail(String aCacheKey, String aClassName) {
		List alTypes = new ArrayList();
		alTypes.add((stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass));
		// Two String entries, one per argument, in the same order as aCacheKey and aClassName
		// below.
		alTypes.add((stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass));

		List alValues = new ArrayList();
		alValues.add(aCacheKey);
		alValues.add(aClassName);
		return invokeOperation(CLASSNAME, "getCacheClassDetail", alTypes, alValues);
	}

	public String getRuleDetail(String aRuleKey) {
		List alTypes = new ArrayList();
		alTypes.add((stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass));

		List alValues = new ArrayList();
		alValues.add(aRuleKey);
		return invokeOperation(CLASSNAME, "getRuleDetail", alTypes, alValues);
	}
	
	public String DeclarativeRulesList() {
		return invokeOperation(CLASSNAME, "DeclarativeRulesList", null, null);
	}
	
	public String ClearDeclarativeNetworks() {
		// The operation invoked is named "ClearNetworks", not this method's own name, so the
		// string must match the target class's method rather than this one.
		return invokeOperation(CLASSNAME, "ClearNetworks", null, null);
	}
	
	public String ClearEditedDeclarativeRuleCache() {
		return invokeOperation(CLASSNAME, "ClearEditedDeclarativeRuleCache", null, null);
	}
	
	public String EditedDeclarativeRuleReport() {
		return invokeOperation(CLASSNAME, "EditedDeclarativeRuleReport", null, null);
	}
	
	public String DescribeDeclarativeRule(String classname, String property, String rulesets, String locale) {
		List types = new ArrayList();
		// Four String types match the four values added below: classname, property, rulesets and
		// locale, in that order.
		types.add((stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass));
		types.add((stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass));
		types.add((stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass));
		types.add((stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass));

		List obs = new ArrayList();
		obs.add(classname);
		obs.add(property);
		obs.add(rulesets);
		obs.add(locale);
		
		return invokeOperation(CLASSNAME, "DescribeDeclarativeRule", types, obs);
	}
	
	static Class declarativeRulesManagementClass;
	/**
	 * Cached Class for java.lang.String, filled lazily by the first method that needs it and
	 * reused after that.
	 */
	static Class stringClass;

	/**
	 * Wraps Class.forName and turns the checked ClassNotFoundException into NoClassDefFoundError,
	 * an unchecked error, so it can be called inside static field initializers and conditional
	 * expressions.
	 */
	static Class loadClass(String className) {
       try {
             return Class.forName(className);
        } catch (ClassNotFoundException e) {
             throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
