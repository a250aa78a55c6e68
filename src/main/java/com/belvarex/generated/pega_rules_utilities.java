/*
 * Binds a fixed set of utility functions to static Java methods that callers invoke by plain name,
 * while the code that actually runs is chosen at run time. The metadata object built here lists,
 * for each function, a signature key, its parameter and return types, parameter names and one
 * implementing class name, and the static initializer registers it with LibrarySupport when the
 * class is first initialized. Every public wrapper then packs its arguments into an Object array
 * in declared order and calls LibrarySupport.resolveAndInvokeFunctionViaReflection with the
 * library class name and the signature key. It then casts or unboxes the Object that comes back.
 * The only shared state is that one metadata object, and the keys and argument orders in the
 * wrappers must stay in step with it. isOrInheritsFrom alone computes its result in place, by
 * reading the class dictionary instead of dispatching.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-RULES UTILITIES. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_rules_utilities {
private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);

/**
 * Built once as a static final, registered below, and handed out as the same instance by
 * pzGetLibraryMetaData. The constructor takes, in order, the ruleset label, the library name (the
 * same "UTILITIES" that pxGetLibraryName returns), the library class name (the same
 * "pega_rules_utilities" that every wrapper passes to LibrarySupport), three empty arrays, and one
 * FunctionMetadata per function. In each FunctionMetadata the first string is the dispatch key:
 * the name, then "--", then the simple parameter type names in parentheses. The key, not the plain
 * name, tells overloads apart, so PropertyHasValue--(ClipboardProperty) and
 * PropertyHasValue--(PublicAPI,String) are two separate entries.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-RULES",
	"UTILITIES",
	"pega_rules_utilities",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("IndexInPageList--(String,String,ClipboardProperty)",
			"IndexInPageList",
			"IndexInPageList",
			new Class[] {String.class, String.class, ClipboardProperty.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.IndexInPageList_080101_3870182613111903329", "Yes")},
			new String[] {"int"},
			new String[][] {{"lookFor", "String"}, {"lookAt", "String"}, {"lookIn", "ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("IndexInPageListWhen--(String,ClipboardProperty)",
			"IndexInPageListWhen",
			"IndexInPageListWhen",
			new Class[] {String.class, ClipboardProperty.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.IndexInPageListWhen_080101_1504607219239311649", "Yes")},
			new String[] {"int"},
			new String[][] {{"whenName", "String"}, {"lookIn", "ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("IsInPageList--(String,String,ClipboardProperty)",
			"IsInPageList",
			"IsInPageList",
			new Class[] {String.class, String.class, ClipboardProperty.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.IsInPageList_080101__2884186142228506628", "Final")},
			new String[] {"boolean"},
			new String[][] {{"lookFor", "String"}, {"lookAt", "String"}, {"lookIn", "ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("IsInPageListWhen--(String,ClipboardProperty)",
			"IsInPageListWhen",
			"IsInPageListWhen",
			new Class[] {String.class, ClipboardProperty.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.IsInPageListWhen_080101_2334698961980130026", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"whenName", "String"}, {"lookIn", "ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("IsInPropertyList--(String,ClipboardProperty)",
			"IsInPropertyList",
			"IsInPropertyList",
			new Class[] {String.class, ClipboardProperty.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.IsInPropertyList_080101_8927150845250650152", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"lookFor", "String"}, {"lookIn", "ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("LengthOfPageList--(ClipboardProperty)",
			"LengthOfPageList",
			"LengthOfPageList",
			new Class[] {ClipboardProperty.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.LengthOfPageList_080101_2524059751752748665", "Yes")},
			new String[] {"int"},
			new String[][] {{"PageList", "ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("PropertyHasValue--(ClipboardProperty)",
			"PropertyHasValue",
			"PropertyHasValue",
			new Class[] {ClipboardProperty.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.PropertyHasValue_080101_6909568662312919165", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"cp_Prop", "ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("PropertyHasValue--(PublicAPI,String)",
			"PropertyHasValue",
			"PropertyHasValue",
			new Class[] {PublicAPI.class, String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.PropertyHasValue_080101_8373387251543562172", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"tools", "PublicAPI"}, {"strReference", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("SizeOfPropertyList--(ClipboardProperty)",
			"SizeOfPropertyList",
			"SizeOfPropertyList",
			new Class[] {ClipboardProperty.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.SizeOfPropertyList_080101_6694456992079184679", "Yes")},
			new String[] {"int"},
			new String[][] {{"aProperty", "ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("callActivity--(ClipboardPage,String,ParameterPage)",
			"callActivity",
			"callActivity",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class, com.lanritec.belvarex.pub.runtime.ParameterPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.callActivity_080101_2223927609556540475", "Yes")},
			new String[] {"void"},
			new String[][] {{"primaryPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"activityName", "java.lang.String"}, {"paramPage", "com.lanritec.belvarex.pub.runtime.ParameterPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("callWhen--(PublicAPI,String,ClipboardPage)",
			"callWhen",
			"callWhen",
			new Class[] {PublicAPI.class, String.class, ClipboardPage.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.callWhen_080101__5522286466482154220", "Final")},
			new String[] {"boolean"},
			new String[][] {{"tools", "PublicAPI"}, {"blockName", "String"}, {"myStepPage", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("countInPageList--(String,String,ClipboardProperty)",
			"countInPageList",
			"countInPageList",
			new Class[] {String.class, String.class, ClipboardProperty.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_05_03", "com.belvarex.generated.countInPageList_080503_8457224263800824445", "Yes")},
			new String[] {"int"},
			new String[][] {{"lookFor", "String"}, {"lookAt", "String"}, {"lookIn", "ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("countInPageListWhen--(String,ClipboardProperty)",
			"countInPageListWhen",
			"countInPageListWhen",
			new Class[] {String.class, ClipboardProperty.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.countInPageListWhen_080101__191616199276136405", "Yes")},
			new String[] {"int"},
			new String[][] {{"whenName", "String"}, {"lookIn", "ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("crossScriptingFilter--(String)",
			"crossScriptingFilter",
			"crossScriptingFilter",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.crossScriptingFilter_080101_4486501931257381259", "Yes")},
			new String[] {"String"},
			new String[][] {{"string", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("encodeURLParameter--(String)",
			"encodeURLParameter",
			"encodeURLParameter",
			new Class[] {java.lang.String.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.encodeURLParameter_080101_320337465515853210", "Yes")},
			new String[] {"java.lang.String"},
			new String[][] {{"strParamterValue", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("escapeSpecialCharsAndQuote--(String)",
			"escapeSpecialCharsAndQuote",
			"escapeSpecialCharsAndQuote",
			new Class[] {java.lang.String.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.escapeSpecialCharsAndQuote_080101__2033611140880262968", "Yes")},
			new String[] {"java.lang.String"},
			new String[][] {{"strInput", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getDataSystemSetting--(String,String)",
			"getDataSystemSetting",
			"getDataSystemSetting",
			new Class[] {java.lang.String.class, java.lang.String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.getDataSystemSetting_080101__3436797063422008535", "Yes")},
			new String[] {"String"},
			new String[][] {{"owningRuleSet", "java.lang.String"}, {"setting", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getDataSystemSetting--(String,String,String)",
			"getDataSystemSetting",
			"getDataSystemSetting",
			new Class[] {java.lang.String.class, java.lang.String.class, java.lang.String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.getDataSystemSetting_080101__2003792163172379481", "Yes")},
			new String[] {"String"},
			new String[][] {{"owningRuleSet", "java.lang.String"}, {"setting", "java.lang.String"}, {"defaultValue", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getJSEncodedValue--(String)",
			"getJSEncodedValue",
			"getJSEncodedValue",
			new Class[] {java.lang.String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.getJSEncodedValue_080101__6389852855967217385", "Yes")},
			new String[] {"String"},
			new String[][] {{"strValue", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getLocalizedText--(String,String,PublicAPI)",
			"getLocalizedText",
			"getLocalizedText",
			new Class[] {String.class, String.class, PublicAPI.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.getLocalizedText_080101_2899628552464337284", "Yes")},
			new String[] {"String"},
			new String[][] {{"text", "String"}, {"property", "String"}, {"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getPublicAPI--()",
			"getPublicAPI",
			"getPublicAPI",
			new Class[] {},
			PublicAPI.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.getPublicAPI_080101__1259019633976451458", "Final")},
			new String[] {"PublicAPI"},
			new String[][] {},
			null, 0,
			new String[] {"PRRuntimeError"}),
		new LibraryMetadata.FunctionMetadata("getRuleSystemSetting--(String,String)",
			"getRuleSystemSetting",
			"getRuleSystemSetting",
			new Class[] {String.class, String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.getRuleSystemSetting_080101__7491128512616745464", "Yes")},
			new String[] {"String"},
			new String[][] {{"owningRuleSet", "String"}, {"setting", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxCallCaseType--(ClipboardPage,String,ParameterPage)",
			"pxCallCaseType",
			"pxCallCaseType",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class, com.lanritec.belvarex.pub.runtime.ParameterPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.pxCallCaseType_080101__8998668516526208902", "Final")},
			new String[] {"void"},
			new String[][] {{"primaryPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"purpose", "java.lang.String"}, {"paramPage", "com.lanritec.belvarex.pub.runtime.ParameterPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxCheckImplicitPrivilege--(ClipboardPage)",
			"pxCheckImplicitPrivilege",
			"pxCheckImplicitPrivilege",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.pxCheckImplicitPrivilege_080101_678888165345289610", "Final")},
			new String[] {"boolean"},
			new String[][] {{"aClipboardPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxGetBuildInfoString--(boolean,boolean)",
			"pxGetBuildInfoString",
			"pxGetBuildInfoString",
			new Class[] {boolean.class, boolean.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.pxGetBuildInfoString_080101__5809004689592735184", "Final")},
			new String[] {"String"},
			new String[][] {{"showGA", "boolean"}, {"showDistributionWarning", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxUserHasUnlockedRuleSets--(PublicAPI,boolean,boolean)",
			"pxUserHasUnlockedRuleSets",
			"pxUserHasUnlockedRuleSets",
			new Class[] {PublicAPI.class, boolean.class, boolean.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_03_01", "com.belvarex.generated.pxUserHasUnlockedRuleSets_080301__5292722093624967976", "Final")},
			new String[] {"boolean"},
			new String[][] {{"tools", "PublicAPI"}, {"includeBranches", "boolean"}, {"useLocalized", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pyGetC11NSvcURL--()",
			"pyGetC11NSvcURL",
			"pyGetC11NSvcURL",
			new Class[] {},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_05_01", "com.belvarex.generated.pyGetC11NSvcURL_080501__7033752259694859402", "Yes")},
			new String[] {"String"},
			new String[][] {},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzEncryptURLActionString--(PublicAPI,String,String)",
			"pzEncryptURLActionString",
			"pzEncryptURLActionString",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, java.lang.String.class, java.lang.String.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.pzEncryptURLActionString_080101_2880928558478108766", "Final")},
			new String[] {"java.lang.String"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"scope", "java.lang.String"}, {"urlActionString", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzIsExplicitPrivilegeDefined--(ClipboardProperty)",
			"pzIsExplicitPrivilegeDefined",
			"pzIsExplicitPrivilegeDefined",
			new Class[] {ClipboardProperty.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.pzIsExplicitPrivilegeDefined_080101_3410576730353400057", "Final")},
			new String[] {"boolean"},
			new String[][] {{"privilegeListProp", "ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzIsInPageList--(String,String,ClipboardProperty,boolean)",
			"pzIsInPageList",
			"pzIsInPageList",
			new Class[] {String.class, String.class, ClipboardProperty.class, boolean.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.pzIsInPageList_080101_6674212792398349728", "Final")},
			new String[] {"boolean"},
			new String[][] {{"lookFor", "String"}, {"lookAt", "String"}, {"lookIn", "ClipboardProperty"}, {"ignoreCase", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzIsInternalBuild--()",
			"pzIsInternalBuild",
			"pzIsInternalBuild",
			new Class[] {},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_05_01", "com.belvarex.generated.pzIsInternalBuild_080501_1266563019934572311", "Final")},
			new String[] {"boolean"},
			new String[][] {},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzRegisterActivity--(PublicAPI,String)",
			"pzRegisterActivity",
			"pzRegisterActivity",
			new Class[] {PublicAPI.class, String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_05_01", "com.belvarex.generated.pzRegisterActivity_080501__2682738052996068948", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"activityName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("validateRuleExistence2--(HashStringMap,ClipboardProperty,String,ClipboardPage)",
			"validateRuleExistence2",
			"validateRuleExistence2",
			new Class[] {com.lanritec.belvarex.pub.util.HashStringMap.class, com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			com.lanritec.belvarex.pub.clipboard.ClipboardPage.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.validateRuleExistence2_080101_4186341279772185976", "Final")},
			new String[] {"com.lanritec.belvarex.pub.clipboard.ClipboardPage"},
			new String[][] {{"hashRuleKeys", "com.lanritec.belvarex.pub.util.HashStringMap"}, {"cpRuleProperty", "com.lanritec.belvarex.pub.clipboard.ClipboardProperty"}, {"strRuleNameForMessage", "String"}, {"pgParentRule", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getApplicationRuleSets--(String,String,ClipboardProperty,boolean,String,HashMap)",
			"getApplicationRuleSets",
			"getApplicationRuleSets",
			new Class[] {String.class, String.class, com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, boolean.class, String.class, java.util.HashMap.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.getApplicationRuleSets_080101_727192480182476428", "Final")},
			new String[] {"boolean"},
			new String[][] {{"strAppName", "String"}, {"strAppVersion", "String"}, {"cpAppRuleSetsStringList", "ClipboardProperty"}, {"bInitializeApplication", "boolean"}, {"strWorkPoolRuleSet", "String"}, {"hmRuleSetList", "HashMap"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getCachedDataSystemSetting--(String,String)",
			"getCachedDataSystemSetting",
			"getCachedDataSystemSetting",
			new Class[] {String.class, String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.getCachedDataSystemSetting_080101__6833675823103736097", "Final")},
			new String[] {"String"},
			new String[][] {{"owningRuleSet", "String"}, {"setting", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxGetColumnSize--(String,String)",
			"pxGetColumnSize",
			"pxGetColumnSize",
			new Class[] {String.class, String.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.pxGetColumnSize_080101__7181018482132891953", "Final")},
			new String[] {"int"},
			new String[][] {{"ClassName", "String"}, {"PropertyName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getPropertyField--(String,String,String,PublicAPI)",
			"getPropertyField",
			"getPropertyField",
			new Class[] {java.lang.String.class, java.lang.String.class, java.lang.String.class, com.lanritec.belvarex.pub.runtime.PublicAPI.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.getPropertyField_080101__8982647272158502365", "Yes")},
			new String[] {"String"},
			new String[][] {{"strClassName", "String"}, {"strPropertyName", "String"}, {"fieldname", "String"}, {"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("findClassOfPageReference--(String,ClipboardProperty,String,PublicAPI)",
			"findClassOfPageReference",
			"findClassOfPageReference",
			new Class[] {java.lang.String.class, com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, java.lang.String.class, com.lanritec.belvarex.pub.runtime.PublicAPI.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_04_01", "com.belvarex.generated.findClassOfPageReference_080401__1602510381270812030", "Yes")},
			new String[] {"java.lang.String"},
			new String[][] {{"pagename", "java.lang.String"}, {"pagesAndClasses", "com.lanritec.belvarex.pub.clipboard.ClipboardProperty"}, {"stepPrimaryPageClass", "java.lang.String"}, {"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("lookup--(String,String,String,String,String)",
			"lookup",
			"lookup",
			new Class[] {java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.lookup_080101_4469160828318614950", "Yes")},
			new String[] {"java.lang.String"},
			new String[][] {{"strPropertyReference", "java.lang.String"}, {"strClass", "java.lang.String"}, {"keyName", "java.lang.String"}, {"keyValue", "java.lang.String"}, {"appliesTo", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("lookup--(String,String,String,String,String,String,String,String,String)",
			"lookup",
			"lookup",
			new Class[] {java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.lookup_080101__4058465739859234731", "Yes")},
			new String[] {"java.lang.String"},
			new String[][] {{"strPropertyReference", "java.lang.String"}, {"strClass", "java.lang.String"}, {"keyName", "java.lang.String"}, {"keyValue", "java.lang.String"}, {"keyName2", "java.lang.String"}, {"keyValue2", "java.lang.String"}, {"appliesTo", "java.lang.String"}, {"fieldValueProperty", "java.lang.String"}, {"useCache", "java.lang.String"}},
			null, 0,
			new String[] {})
	});

static {
	// Runs once, during class initialization, which Java triggers on the first call to any static
	// method here, so every wrapper's dispatch happens after the library is registered. The block
	// must stay below the pzMetadata declaration. Reading that field by simple name from an
	// earlier static block is an illegal forward reference, and initializers run in textual order,
	// so the field is already built when this line runs.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Must stay equal to the second argument of the LibraryMetadata constructor above, which is
	// the same literal.
	return "UTILITIES";
}

/**
 * Returns the registered instance itself rather than a new one, so a caller holding it sees the
 * same object that LibrarySupport received at registration.
 */
public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * Forwards lookFor, lookAt and lookIn in the order of the Class array in this function's metadata
 * entry. The first two are both Strings, so swapping them would still compile but would hand the
 * resolved function each value in the other's role.
 */
public static final int IndexInPageList(String lookFor, String lookAt, ClipboardProperty lookIn) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// The array is positional: element i pairs with the i-th class and the i-th name pair in the
	// metadata entry for this key.
	Object[] actualArgs = new Object[] {lookFor, lookAt, lookIn};
	// The first argument must equal the library class name given to LibraryMetadata. The key must
	// equal, character for character, the first string of one FunctionMetadata in pzMetadata, and
	// here it matches the IndexInPageList entry. A changed parameter list needs the key here and
	// the entry above updated together.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "IndexInPageList--(String,String,ClipboardProperty)", actualArgs);
	// The dispatcher returns Object, so the int comes back boxed. The cast and intValue() need a
	// non-null Integer: by the language rules a null raises NullPointerException and any other
	// type raises ClassCastException at this line.
	return ((Integer) pzReturnValue).intValue();
}

/**
 * Same pattern with two arguments. The key has its own name, so this function and IndexInPageList
 * never share an entry even though both return int.
 */
public static final int IndexInPageListWhen(String whenName, ClipboardProperty lookIn) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {whenName, lookIn};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "IndexInPageListWhen--(String,ClipboardProperty)", actualArgs);
	return ((Integer) pzReturnValue).intValue();
}

/**
 * The boolean counterpart of IndexInPageList. It takes the same three arguments in the same order;
 * only the key and the unboxing differ.
 */
public static final boolean IsInPageList(String lookFor, String lookAt, ClipboardProperty lookIn) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {lookFor, lookAt, lookIn};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "IsInPageList--(String,String,ClipboardProperty)", actualArgs);
	// Unboxes the Boolean result. As with the int wrappers, a null or non-Boolean return cannot be
	// converted and throws here.
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Takes the same two arguments as IndexInPageListWhen, but reaches a different entry and unboxes a
 * Boolean instead of an Integer.
 */
public static final boolean IsInPageListWhen(String whenName, ClipboardProperty lookIn) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {whenName, lookIn};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "IsInPageListWhen--(String,ClipboardProperty)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * The argument order is lookFor then lookIn, matching the entry's name pairs {lookFor, String} and
 * {lookIn, ClipboardProperty}.
 */
public static final boolean IsInPropertyList(String lookFor, ClipboardProperty lookIn) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {lookFor, lookIn};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "IsInPropertyList--(String,ClipboardProperty)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Single-argument dispatch. The parameter keeps the name PageList exactly as the metadata's name
 * pair records it.
 */
public static final int LengthOfPageList(ClipboardProperty PageList) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {PageList};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "LengthOfPageList--(ClipboardProperty)", actualArgs);
	return ((Integer) pzReturnValue).intValue();
}

/**
 * The first of two PropertyHasValue overloads. Java picks between them at compile time by argument
 * types, and each sends its own key, so this method always dispatches to the (ClipboardProperty)
 * entry and never to the (PublicAPI,String) one.
 */
public static final boolean PropertyHasValue(ClipboardProperty cp_Prop) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cp_Prop};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "PropertyHasValue--(ClipboardProperty)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * The second overload. Its key ends in (PublicAPI,String), so these arguments go to a separately
 * registered implementation. tools comes first here, while getLocalizedText places its PublicAPI
 * last, so the position has to be checked for each function.
 */
public static final boolean PropertyHasValue(PublicAPI tools, String strReference) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, strReference};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "PropertyHasValue--(PublicAPI,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * The entry declares int.class as the return type, so the resolved function has to hand back an
 * Integer for the unboxing below to succeed.
 */
public static final int SizeOfPropertyList(ClipboardProperty aProperty) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aProperty};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "SizeOfPropertyList--(ClipboardProperty)", actualArgs);
	return ((Integer) pzReturnValue).intValue();
}

/**
 * Returns nothing to its caller, matching the entry's Void.class and "void", and the Object that
 * comes back from dispatch is not passed on. The key uses simple type names even though this
 * entry's name pairs spell out fully qualified ones.
 */
public static final void callActivity(com.lanritec.belvarex.pub.clipboard.ClipboardPage primaryPage, java.lang.String activityName, com.lanritec.belvarex.pub.runtime.ParameterPage paramPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {primaryPage, activityName, paramPage};
	// Nothing here catches exceptions, so any unchecked exception raised during dispatch reaches
	// the caller unchanged.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "callActivity--(ClipboardPage,String,ParameterPage)", actualArgs);
}

/**
 * Passes tools, blockName and myStepPage in the (PublicAPI,String,ClipboardPage) order that its
 * key lists.
 */
public static final boolean callWhen(PublicAPI tools, String blockName, ClipboardPage myStepPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, blockName, myStepPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "callWhen--(PublicAPI,String,ClipboardPage)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Same argument shape as IndexInPageList and IsInPageList; only the key chooses which
 * implementation runs. Its metadata triplet carries "08_05_03" where most entries carry
 * "08_01_01", and that string appears only in the metadata, never in the key, so the key stays the
 * same whatever the triplet holds.
 */
public static final int countInPageList(String lookFor, String lookAt, ClipboardProperty lookIn) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {lookFor, lookAt, lookIn};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "countInPageList--(String,String,ClipboardProperty)", actualArgs);
	return ((Integer) pzReturnValue).intValue();
}

/**
 * Same two-argument shape as IndexInPageListWhen and IsInPageListWhen, routed by its own key and
 * unboxed as an int.
 */
public static final int countInPageListWhen(String whenName, ClipboardProperty lookIn) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {whenName, lookIn};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "countInPageListWhen--(String,ClipboardProperty)", actualArgs);
	return ((Integer) pzReturnValue).intValue();
}

/**
 * A String result is cast, not unboxed, so a null returned by the resolved function passes through
 * to the caller as null instead of throwing.
 */
public static final String crossScriptingFilter(String string) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {string};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "crossScriptingFilter--(String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Declares java.lang.String by its full name, which is the same type as String, so the key still
 * reads (String).
 */
public static final java.lang.String encodeURLParameter(java.lang.String strParamterValue) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strParamterValue};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "encodeURLParameter--(String)", actualArgs);
	return (java.lang.String) pzReturnValue;
}

public static final java.lang.String escapeSpecialCharsAndQuote(java.lang.String strInput) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strInput};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "escapeSpecialCharsAndQuote--(String)", actualArgs);
	return (java.lang.String) pzReturnValue;
}

/**
 * Two-string overload. The three-string variant below is a separate entry, so adding a
 * defaultValue changes which implementation runs, not just the argument count.
 */
public static final String getDataSystemSetting(java.lang.String owningRuleSet, java.lang.String setting) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {owningRuleSet, setting};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "getDataSystemSetting--(String,String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * defaultValue travels as the third array element, after owningRuleSet and setting, matching the
 * (String,String,String) key.
 */
public static final String getDataSystemSetting(java.lang.String owningRuleSet, java.lang.String setting, java.lang.String defaultValue) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {owningRuleSet, setting, defaultValue};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "getDataSystemSetting--(String,String,String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * One String in and one String out. Like the other String-returning wrappers, it returns whatever
 * reference comes back, null included.
 */
public static final String getJSEncodedValue(java.lang.String strValue) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strValue};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "getJSEncodedValue--(String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * tools comes last here, unlike PropertyHasValue and callWhen where PublicAPI is first. The array
 * follows this method's own parameter order, which matches its key (String,String,PublicAPI).
 */
public static final String getLocalizedText(String text, String property, PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {text, property, tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "getLocalizedText--(String,String,PublicAPI)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * The only wrapper that catches anything, and its entry is the only one whose final metadata array
 * lists an exception, "PRRuntimeError". Declaring PRRuntimeError in the throws clause lets callers
 * handle it by its own type rather than as a wrapped FunctionInvocationException.
 */
public static final PublicAPI getPublicAPI() throws PRRuntimeError, LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// An empty array, not null, stands for the zero-argument call. pyGetC11NSvcURL and
	// pzIsInternalBuild build theirs the same way.
	Object[] actualArgs = new Object[] {};
	try {
		pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "getPublicAPI--()", actualArgs);
	} catch (FunctionInvocationException ex) {
		// getCause() gives the wrapped Throwable, or null when none was set. A null cause fails
		// the instanceof test below and falls through to the rethrow.
		Throwable t = ex.getCause();
		// Only a PRRuntimeError cause is rethrown on its own. For example, an
		// IllegalStateException cause fails this test and the wrapper is rethrown instead.
		if (t instanceof PRRuntimeError) {
			throw (PRRuntimeError) t;
		}
		// Any other cause leaves the original FunctionInvocationException to propagate. The method
		// neither declares that type nor wraps it, so Java requires it to be an unchecked
		// exception for this line to compile.
		throw ex;
	}
	// Reached only when the dispatch returned normally. The reference cast lets a null result
	// through as null.
	return (PublicAPI) pzReturnValue;
}

/**
 * Same two-string shape as getDataSystemSetting and getCachedDataSystemSetting, but with its own
 * key, so each reaches a separately registered implementation.
 */
public static final String getRuleSystemSetting(String owningRuleSet, String setting) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {owningRuleSet, setting};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "getRuleSystemSetting--(String,String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * A void function like callActivity, with the same (ClipboardPage,String,ParameterPage) shape but
 * a different key. Nothing is returned to the caller.
 */
public static final void pxCallCaseType(com.lanritec.belvarex.pub.clipboard.ClipboardPage primaryPage, java.lang.String purpose, com.lanritec.belvarex.pub.runtime.ParameterPage paramPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {primaryPage, purpose, paramPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "pxCallCaseType--(ClipboardPage,String,ParameterPage)", actualArgs);
}

/**
 * Single ClipboardPage argument. The Boolean that the resolved function returns is unboxed, so it
 * must be non-null.
 */
public static final boolean pxCheckImplicitPrivilege(com.lanritec.belvarex.pub.clipboard.ClipboardPage aClipboardPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aClipboardPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "pxCheckImplicitPrivilege--(ClipboardPage)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * The two boolean parameters are autoboxed to Boolean when the array is built, since an Object[]
 * cannot hold primitives. The metadata still lists boolean.class for both and the key reads
 * (boolean,boolean).
 */
public static final String pxGetBuildInfoString(boolean showGA, boolean showDistributionWarning) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {showGA, showDistributionWarning};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "pxGetBuildInfoString--(boolean,boolean)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Mixes one object and two autoboxed booleans. includeBranches must stay second and useLocalized
 * third: both are booleans, so a swap would still compile while changing their meaning.
 */
public static final boolean pxUserHasUnlockedRuleSets(PublicAPI tools, boolean includeBranches, boolean useLocalized) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, includeBranches, useLocalized};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "pxUserHasUnlockedRuleSets--(PublicAPI,boolean,boolean)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * A zero-argument call whose String result is passed through by cast, null included.
 */
public static final String pyGetC11NSvcURL() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "pyGetC11NSvcURL--()", actualArgs);
	return (String) pzReturnValue;
}

/**
 * scope and urlActionString are both Strings, so swapping them would compile but would send each
 * value into the other's slot. The key's (PublicAPI,String,String) order is what the array
 * follows.
 */
public static final java.lang.String pzEncryptURLActionString(com.lanritec.belvarex.pub.runtime.PublicAPI tools, java.lang.String scope, java.lang.String urlActionString) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, scope, urlActionString};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "pzEncryptURLActionString--(PublicAPI,String,String)", actualArgs);
	return (java.lang.String) pzReturnValue;
}

/**
 * Single ClipboardProperty argument. The result is unboxed as a Boolean like the other boolean
 * wrappers.
 */
public static final boolean pzIsExplicitPrivilegeDefined(ClipboardProperty privilegeListProp) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {privilegeListProp};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "pzIsExplicitPrivilegeDefined--(ClipboardProperty)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Extends the IsInPageList shape with a fourth, autoboxed ignoreCase flag. The key names it
 * boolean in lowercase, as the metadata entry does.
 */
public static final boolean pzIsInPageList(String lookFor, String lookAt, ClipboardProperty lookIn, boolean ignoreCase) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {lookFor, lookAt, lookIn, ignoreCase};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "pzIsInPageList--(String,String,ClipboardProperty,boolean)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Zero-argument boolean dispatch. The resolved function must return a non-null Boolean for the
 * unboxing to succeed.
 */
public static final boolean pzIsInternalBuild() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "pzIsInternalBuild--()", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * A void dispatch with (PublicAPI,String). As with callActivity, nothing that comes back is handed
 * to the caller.
 */
public static final void pzRegisterActivity(PublicAPI tools, String activityName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, activityName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "pzRegisterActivity--(PublicAPI,String)", actualArgs);
}

/**
 * Returns a ClipboardPage by reference cast, so a null from the resolved function comes back as
 * null. The key uses the simple names HashStringMap, ClipboardProperty, String and ClipboardPage
 * in the same order as the arguments.
 */
public static final com.lanritec.belvarex.pub.clipboard.ClipboardPage validateRuleExistence2(com.lanritec.belvarex.pub.util.HashStringMap hashRuleKeys, com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpRuleProperty, String strRuleNameForMessage, com.lanritec.belvarex.pub.clipboard.ClipboardPage pgParentRule) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {hashRuleKeys, cpRuleProperty, strRuleNameForMessage, pgParentRule};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "validateRuleExistence2--(HashStringMap,ClipboardProperty,String,ClipboardPage)", actualArgs);
	return (com.lanritec.belvarex.pub.clipboard.ClipboardPage) pzReturnValue;
}


/**
 * Six arguments, with a raw java.util.HashMap last that the key names simply HashMap.
 * bInitializeApplication is autoboxed in fourth place, between cpAppRuleSetsStringList and
 * strWorkPoolRuleSet.
 */
public static final boolean getApplicationRuleSets(String strAppName, String strAppVersion, com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpAppRuleSetsStringList, boolean bInitializeApplication, String strWorkPoolRuleSet, java.util.HashMap hmRuleSetList) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strAppName, strAppVersion, cpAppRuleSetsStringList, bInitializeApplication, strWorkPoolRuleSet, hmRuleSetList};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "getApplicationRuleSets--(String,String,ClipboardProperty,boolean,String,HashMap)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Has its own key, separate from getDataSystemSetting--(String,String), even though the argument
 * types are identical. Which one runs depends only on which wrapper the caller names.
 */
public static final String getCachedDataSystemSetting(String owningRuleSet, String setting) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {owningRuleSet, setting};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "getCachedDataSystemSetting--(String,String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * ClassName and PropertyName are both Strings, so their order is held only by the array literal
 * matching the key's (String,String). The int result is unboxed from an Integer.
 */
public static final int pxGetColumnSize(String ClassName, String PropertyName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {ClassName, PropertyName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "pxGetColumnSize--(String,String)", actualArgs);
	return ((Integer) pzReturnValue).intValue();
}

/**
 * Three Strings followed by tools. The key's (String,String,String,PublicAPI) fixes strClassName,
 * strPropertyName and fieldname in that order.
 */
public static final java.lang.String getPropertyField(java.lang.String strClassName, java.lang.String strPropertyName, java.lang.String fieldname, com.lanritec.belvarex.pub.runtime.PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strClassName, strPropertyName, fieldname, tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "getPropertyField--(String,String,String,PublicAPI)", actualArgs);
	return (java.lang.String) pzReturnValue;
}

/**
 * The ClipboardProperty sits second and the PublicAPI last, matching the key. The String result is
 * passed through by cast.
 */
public static final java.lang.String findClassOfPageReference(java.lang.String pagename, com.lanritec.belvarex.pub.clipboard.ClipboardProperty pagesAndClasses, java.lang.String stepPrimaryPageClass, com.lanritec.belvarex.pub.runtime.PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pagename, pagesAndClasses, stepPrimaryPageClass, tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "findClassOfPageReference--(String,ClipboardProperty,String,PublicAPI)", actualArgs);
	return (java.lang.String) pzReturnValue;
}


/**
 * The five-string overload; the nine-string one below is a separate entry. All parameters are
 * Strings, so Java chooses the overload by argument count alone: a call with five strings binds
 * here.
 */
public static final java.lang.String lookup(java.lang.String strPropertyReference, java.lang.String strClass, java.lang.String keyName, java.lang.String keyValue, java.lang.String appliesTo) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strPropertyReference, strClass, keyName, keyValue, appliesTo};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "lookup--(String,String,String,String,String)", actualArgs);
	return (java.lang.String) pzReturnValue;
}


/**
 * The nine-string overload. useCache is passed as a String, not a boolean, exactly as the key and
 * the metadata declare it, so no autoboxing happens.
 */
public static final java.lang.String lookup(java.lang.String strPropertyReference, java.lang.String strClass, java.lang.String keyName, java.lang.String keyValue, java.lang.String keyName2, java.lang.String keyValue2, java.lang.String appliesTo, java.lang.String fieldValueProperty, java.lang.String useCache) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strPropertyReference, strClass, keyName, keyValue, keyName2, keyValue2, appliesTo, fieldValueProperty, useCache};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_utilities", "lookup--(String,String,String,String,String,String,String,String,String)", actualArgs);
	return (java.lang.String) pzReturnValue;
}


/**
 * isOrInheritsFrom--(PublicAPI,ClipboardPage,String): no function class of this name was shipped.
 * Whether the page's class is the named class or descends from it, by the class's dictionary
 * entry; callers may pass no PublicAPI, so the requestor's thread is used then.
 */
public static final boolean isOrInheritsFrom(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage page, String className) {
	// Unlike the wrappers above, nothing here goes through LibrarySupport or pzMetadata, and no
	// LibraryFunctionNotFoundException is declared. The PRThread comes from tools when one is
	// given, otherwise from ThreadContainer.get().
	com.lanritec.belvarex.pub.context.PRThread thread = tools != null ? tools.getThread() : com.lanritec.belvarex.pub.context.ThreadContainer.get();
	// The dictionary is asked for className exactly as passed in.
	com.lanritec.belvarex.pub.dictionary.ClassInfo classInfo = thread.getDictionary().getClassInfo(className);
	// A null ClassInfo yields false instead of an exception, because && keeps isAncestorOf from
	// being called on null. Otherwise the answer is whatever isAncestorOf reports for the page.
	return classInfo != null && classInfo.isAncestorOf(page);
}
}
