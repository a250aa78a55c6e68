/*
 * Gathers ten functions of one library behind static methods of the same names, with results of
 * type String, boolean, Boolean or ClipboardProperty and with zero to nine parameters. Each method
 * builds an Object array from its parameters in declared order and passes it to
 * LibrarySupport.resolveAndInvokeFunctionViaReflection with the library key and a signature key
 * shaped name--(types). It then casts the Object it gets back. pzMetadata lists the same ten
 * functions under the same keys. The static block registers it at class initialization, before any
 * method body here runs.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-RulesEngine UTILITIES. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_rulesengine_utilities {
private static final LogHelper oLog = new LogHelper(pega_rulesengine_utilities.class);

/**
 * Each function entry ties a signature key to its parameter classes, return class, parameter names
 * and one TripletMetadata. The entries for pxIsABACEnabled and pzIsPegaCloud have empty parameter
 * arrays, matching the zero-argument methods below. pzIsMobile is the only entry that declares the
 * boxed Boolean.class as its return class.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-RulesEngine",
	"UTILITIES",
	"pega_rulesengine_utilities",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pxEvaluateDecisionTable--(String,String)",
			"pxEvaluateDecisionTable",
			"pxEvaluateDecisionTable",
			new Class[] {java.lang.String.class, java.lang.String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RulesEngine", "08_05_05", "com.belvarex.generated.pxEvaluateDecisionTable_080505_7747717763645908470", "Final")},
			new String[] {"String"},
			new String[][] {{"primaryPageName", "java.lang.String"}, {"ruleName", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxGetTreeSubscript--(PublicAPI)",
			"pxGetTreeSubscript",
			"pxGetTreeSubscript",
			new Class[] {PublicAPI.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RulesEngine", "08_01_01", "com.belvarex.generated.pxGetTreeSubscript_080101_4133829207879018914", "Final")},
			new String[] {"String"},
			new String[][] {{"pega", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxIsABACEnabled--()",
			"pxIsABACEnabled",
			"pxIsABACEnabled",
			new Class[] {},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RulesEngine", "08_02_01", "com.belvarex.generated.pxIsABACEnabled_080201__8922866720812724019", "Final")},
			new String[] {"boolean"},
			new String[][] {},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzBranchNameValidation--(ClipboardProperty)",
			"pzBranchNameValidation",
			"pzBranchNameValidation",
			new Class[] {ClipboardProperty.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RulesEngine", "08_01_01", "com.belvarex.generated.pzBranchNameValidation_080101_7304391081095436780", "Final")},
			new String[] {"boolean"},
			new String[][] {{"theProperty", "ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetUserAgentString--(PublicAPI)",
			"pzGetUserAgentString",
			"pzGetUserAgentString",
			new Class[] {PublicAPI.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RulesEngine", "08_04_01", "com.belvarex.generated.pzGetUserAgentString_080401__8022869676465335959", "Final")},
			new String[] {"String"},
			new String[][] {{"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzIsMobile--(PublicAPI)",
			"pzIsMobile",
			"pzIsMobile",
			new Class[] {PublicAPI.class},
			Boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RulesEngine", "08_01_01", "com.belvarex.generated.pzIsMobile_080101_8646568813184240972", "Final")},
			new String[] {"Boolean"},
			new String[][] {{"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzIsPegaCloud--()",
			"pzIsPegaCloud",
			"pzIsPegaCloud",
			new Class[] {},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RulesEngine", "08_01_01", "com.belvarex.generated.pzIsPegaCloud_080101__1450228391439223113", "Final")},
			new String[] {"boolean"},
			new String[][] {},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzIsPushServiceEnabled--(PublicAPI)",
			"pzIsPushServiceEnabled",
			"pzIsPushServiceEnabled",
			new Class[] {PublicAPI.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RulesEngine", "08_01_01", "com.belvarex.generated.pzIsPushServiceEnabled_080101__4720555383628789981", "Final")},
			new String[] {"boolean"},
			new String[][] {{"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzValidateFieldValueReference--(String,int)",
			"pzValidateFieldValueReference",
			"pzValidateFieldValueReference",
			new Class[] {String.class, int.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RulesEngine", "08_03_01", "com.belvarex.generated.pzValidateFieldValueReference_080301_2757900544052288768", "Final")},
			new String[] {"boolean"},
			new String[][] {{"fieldValue", "String"}, {"maxLengthOfFieldValue", "int"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetValidValues--(String,String,boolean,String,String,String,String,String,boolean)",
			"pzGetValidValues",
			"pzGetValidValues",
			new Class[] {String.class, String.class, boolean.class, String.class, String.class, String.class, String.class, String.class, boolean.class},
			com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RulesEngine", "08_04_01", "com.belvarex.generated.pzGetValidValues_080401_7166633111256277942", "Final")},
			new String[] {"ClipboardProperty"},
			new String[][] {{"propertyClass", "String"}, {"propertyName", "String"}, {"isTrueFalse", "boolean"}, {"pyTableOption", "String"}, {"tableClass", "String"}, {"tableSelector", "String"}, {"fieldName", "String"}, {"fieldClass", "String"}, {"bLocalize", "boolean"}},
			null, 0,
			new String[] {})
	});

static {
	// The field initializers above run first in textual order, so the object registered here is
	// the fully built pzMetadata.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Same text as the second constructor argument of pzMetadata, so change both together.
	return "UTILITIES";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	// Returns the very instance that the static block registered, not a new one.
	return pzMetadata;
}

public static final String pxEvaluateDecisionTable(java.lang.String primaryPageName, java.lang.String ruleName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {primaryPageName, ruleName};
	// The signature key is identical to the key of the pxEvaluateDecisionTable entry in
	// pzMetadata. Both String parameters go through unchanged, primaryPageName first.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_utilities", "pxEvaluateDecisionTable--(String,String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * The parameter is named pega here rather than tools, but it is forwarded the same way as the
 * PublicAPI arguments of the other methods.
 */
public static final String pxGetTreeSubscript(PublicAPI pega) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pega};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_utilities", "pxGetTreeSubscript--(PublicAPI)", actualArgs);
	// String results are only cast, so a null comes back as null.
	return (String) pzReturnValue;
}

public static final boolean pxIsABACEnabled() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// A zero-argument function still passes an array, an empty one, rather than null.
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_utilities", "pxIsABACEnabled--()", actualArgs);
	// The result must be a non-null Boolean. A null makes the unboxing throw NullPointerException,
	// and any other type throws ClassCastException.
	return ((Boolean) pzReturnValue).booleanValue();
}

public static final boolean pzBranchNameValidation(ClipboardProperty theProperty) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {theProperty};
	// theProperty is handed on as is, with no null check in this method.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_utilities", "pzBranchNameValidation--(ClipboardProperty)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

public static final String pzGetUserAgentString(PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_utilities", "pzGetUserAgentString--(PublicAPI)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Declared to return the boxed Boolean, so unlike the boolean functions in this class a null
 * result reaches the caller as null instead of throwing.
 */
public static final Boolean pzIsMobile(PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_utilities", "pzIsMobile--(PublicAPI)", actualArgs);
	return (Boolean) pzReturnValue;
}

public static final boolean pzIsPegaCloud() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_utilities", "pzIsPegaCloud--()", actualArgs);
	// Same unboxing rule as pxIsABACEnabled: a null result throws NullPointerException.
	return ((Boolean) pzReturnValue).booleanValue();
}

public static final boolean pzIsPushServiceEnabled(PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_utilities", "pzIsPushServiceEnabled--(PublicAPI)", actualArgs);
	// Shares the boolean unboxing path, so the callee has to return a Boolean.
	return ((Boolean) pzReturnValue).booleanValue();
}


public static final boolean pzValidateFieldValueReference(String fieldValue, int maxLengthOfFieldValue) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// maxLengthOfFieldValue is autoboxed to Integer when placed in the array, while the metadata
	// records it as int.class. For fieldValue "ABC" and 10, the array holds the String "ABC" and
	// the Integer 10.
	Object[] actualArgs = new Object[] {fieldValue, maxLengthOfFieldValue};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_utilities", "pzValidateFieldValueReference--(String,int)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Nine parameters are forwarded by position. isTrueFalse and bLocalize, the third and ninth, are
 * the only booleans, so swapping two neighbouring Strings still compiles but changes what the
 * callee receives.
 */
public static final com.lanritec.belvarex.pub.clipboard.ClipboardProperty pzGetValidValues(String propertyClass, String propertyName, boolean isTrueFalse, String pyTableOption, String tableClass, String tableSelector, String fieldName, String fieldClass, boolean bLocalize) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// The element order here, from propertyClass to bLocalize, must follow the parameter class
	// array of the pzGetValidValues entry in pzMetadata.
	Object[] actualArgs = new Object[] {propertyClass, propertyName, isTrueFalse, pyTableOption, tableClass, tableSelector, fieldName, fieldClass, bLocalize};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_utilities", "pzGetValidValues--(String,String,boolean,String,String,String,String,String,boolean)", actualArgs);
	// A null result is passed through, and any object that is not a ClipboardProperty throws
	// ClassCastException.
	return (com.lanritec.belvarex.pub.clipboard.ClipboardProperty) pzReturnValue;
}
}
