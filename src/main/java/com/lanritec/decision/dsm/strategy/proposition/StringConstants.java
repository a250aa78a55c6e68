/*
 * Shared names of classes, pages, properties, custom fields and values that the proposition code
 * uses to read class rules, proposition pages and the application page.
 */
package com.lanritec.decision.dsm.strategy.proposition;

import com.lanritec.belvarex.priv.ModuleVersion;

final class StringConstants {
	
	public static final String COPYRIGHT = "Copyright (c) 2015  Example Software Inc.";

	public static final String VERSION = ModuleVersion.register("$Id: StringConstants.java 0 2019-10-10 14:59:40Z - $");

	static final String CLASS_CODE_PEGA_LIST = "Code-Pega-List";

	static final String CLASS_EMBED_NAMEVALUEPAIR = "Embed-NameValuePair";

	/**
	 * Class names ending in this suffix are excluded from issue and group lookups.
	 */
	static final String CLASS_POSTFIX_LOCAL = "-Local";

	static final String CLASS_RULE_DECISION_DECISION_PARAMETERS = "Rule-Decision-DecisionParameters";

    static final String CLASS_RULE_OBJ_CLASS = "Rule-Obj-Class";

    /**
     * Custom field holding the decision data rule name read by getDecisionDataRule.
     */
    static final String CUSTOM_FIELD_DECISION_PARAMETERS_RULE = "pyDecisionParametersRule";

	/**
	 * Custom field whose value Group or Issue (any case), or whose absence, marks a class as an
	 * issue or group.
	 */
	static final String CUSTOM_FIELD_DECISIONING_ITEM = "pyDecisioningItem";

    static final String CUSTOM_FIELD_VALUE = "pyCFieldValue";
    
    static final String PAGE_APPLICATION = "Application";

    static final String PROPERTY_CLASS_NAME = "pyClassName";

	/**
	 * Parent property of the custom fields; getCustomField builds the dotted path from it.
	 */
	static final String PROPERTY_CUSTOM_FIELDS = "pyCustomFields";

	/**
	 * Read from the Application page to pick the default top-level class for the cache registry.
	 */
	static final String PROPERTY_DECISIONING_CLASS = "pxDecisioningClass";

	static final String PROPERTY_GROUP = "pyGroup";

	static final String PROPERTY_IDENTIFIER = "pxIdentifier";

	static final String PROPERTY_ISSUE = "pyIssue";

	static final String PROPERTY_LABEL = "pyLabel";

	static final String PROPERTY_MAX_RECORDS = "pyMaxRecords";

	/**
	 * Key property a child class must list, unless it has no keys at all, to count as part of the
	 * hierarchy.
	 */
	static final String PROPERTY_NAME = "pyName";

	static final String PROPERTY_PURPOSE = "pyPurpose";

	static final String PROPERTY_PX_OBJ_CLASS = "pxObjClass";
	
	static final String PROPERTY_PY_OBJ_CLASS = "pyObjClass";

	static final String PROPERTY_RESULTS = "pxResults";

    static final String PROPERTY_VALUE = "pyValue";
    
    /**
     * Lower bound compared with the current time when the page's validity setting is neither
     * always nor never.
     */
    static final String PROPERTY_START_DATE = "StartDate";
    
    static final String PROPERTY_END_DATE = "EndDate";
    
    static final String PROPERTY_ISACTIVE = "pyIsActive";

    /**
     * Name of the temporary key page built to open a class rule.
     */
    static final String VALUE_CLASS_KEY = "classKey";

	static final String VALUE_GROUP = "Group";

	static final String VALUE_ISSUE = "Issue";
	
	private StringConstants() { 
		
	}
}
