/*
 * Publishes the default utility functions as static methods that do no work themselves. Each
 * method boxes its arguments into an Object array in declared order and passes the array to
 * LibrarySupport with the library key and a signature key. It then casts the returned Object back
 * to its declared type. The table in pzMetadata lists the same keys with their parameter and
 * return classes, and is registered once at class initialization. Overloads such as PageExists and
 * PropertyExists share a name but differ in their keys. Only unquote bypasses this path.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-RULES DEFAULT. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_rules_default {
private static final LogHelper oLog = new LogHelper(pega_rules_default.class);

/**
 * Lists every dispatched function of this library. Each signature key is built from the function
 * name, two dashes, and the parenthesised simple type names, for example
 * "Size--(String,PublicAPI)". The Class array and return class must agree with the static method
 * that uses the same key. The TripletMetadata names the implementing class. The String[][] pairs
 * each parameter name with its type name in argument order.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-RULES",
	"DEFAULT",
	"pega_rules_default",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("BrowserIsFireFox--(PublicAPI)",
			"BrowserIsFireFox",
			"BrowserIsFireFox",
			new Class[] {PublicAPI.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.BrowserIsFireFox_080101_8777499522123715832", "Final")},
			new String[] {"boolean"},
			new String[][] {{"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("CreateUniqueID--()",
			"CreateUniqueID",
			"CreateUniqueID",
			new Class[] {},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.CreateUniqueID_080101_561600707933452785", "Yes")},
			new String[] {"String"},
			new String[][] {},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("GetInstanceHandle--(String,PublicAPI)",
			"GetInstanceHandle",
			"GetInstanceHandle",
			new Class[] {String.class, PublicAPI.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.GetInstanceHandle_080101_4469815420571657767", "Final")},
			new String[] {"String"},
			new String[][] {{"strPageName", "String"}, {"inActivity", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("GetPrimaryPageInstanceHandle--(PublicAPI)",
			"GetPrimaryPageInstanceHandle",
			"GetPrimaryPageInstanceHandle",
			new Class[] {PublicAPI.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.GetPrimaryPageInstanceHandle_080101__6309464975392872337", "Yes")},
			new String[] {"String"},
			new String[][] {{"inActivity", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("HasAncestorAs--(PublicAPI,String,String)",
			"HasAncestorAs",
			"HasAncestorAs",
			new Class[] {PublicAPI.class, String.class, String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.HasAncestorAs_080101__866335574825697315", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"myActivity", "PublicAPI"}, {"className", "String"}, {"possibleAncestor", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("HavePrivilege--(PublicAPI,String,String,ClipboardPage)",
			"HavePrivilege",
			"HavePrivilege",
			new Class[] {PublicAPI.class, String.class, String.class, ClipboardPage.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.HavePrivilege_080101__4436718288891722763", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"myActivity", "PublicAPI"}, {"privilegeName", "String"}, {"className", "String"}, {"page", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("HaveRole--(PublicAPI,String)",
			"HaveRole",
			"HaveRole",
			new Class[] {PublicAPI.class, String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.HaveRole_080101__5483430080178300570", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"aTools", "PublicAPI"}, {"strRoleName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("IsJavaReservedWord--(String)",
			"IsJavaReservedWord",
			"IsJavaReservedWord",
			new Class[] {String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.IsJavaReservedWord_080101_8170106869888077835", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"theValue", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("IsParamBlank--(PublicAPI,String)",
			"IsParamBlank",
			"IsParamBlank",
			new Class[] {PublicAPI.class, String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.IsParamBlank_080101__6234671241625281631", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"myActivity", "PublicAPI"}, {"paramName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("PageExists--(String)",
			"PageExists",
			"PageExists",
			new Class[] {java.lang.String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.PageExists_080101__6096686135488994622", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"strPageName", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("PageExists--(String,PublicAPI)",
			"PageExists",
			"PageExists",
			new Class[] {java.lang.String.class, PublicAPI.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.PageExists_080101__4393567790712643120", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"strPageName", "java.lang.String"}, {"inActivity", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("PrimaryPageName--(PublicAPI)",
			"PrimaryPageName",
			"PrimaryPageName",
			new Class[] {PublicAPI.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.PrimaryPageName_080101__5277459969948092106", "Yes")},
			new String[] {"String"},
			new String[][] {{"inActivity", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("PropertyExists--(String)",
			"PropertyExists",
			"PropertyExists",
			new Class[] {String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.PropertyExists_080101_8911103916129192734", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"strReference", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("PropertyExists--(String,PublicAPI)",
			"PropertyExists",
			"PropertyExists",
			new Class[] {String.class, PublicAPI.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.PropertyExists_080101__3530510700068401712", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"strReference", "String"}, {"inActivity", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("Size--(String,PublicAPI)",
			"Size",
			"Size",
			new Class[] {String.class, PublicAPI.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.Size_080101__3238601144668941212", "Yes")},
			new String[] {"int"},
			new String[][] {{"strReference", "String"}, {"insActivity", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("ValidateUnicodeIdentifier--(String,boolean)",
			"ValidateUnicodeIdentifier",
			"ValidateUnicodeIdentifier",
			new Class[] {String.class, boolean.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.ValidateUnicodeIdentifier_080101_4997224558844100382", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"theValue", "String"}, {"allowDashes", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("displayDate--(ClipboardProperty)",
			"displayDate",
			"displayDate",
			new Class[] {ClipboardProperty.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.displayDate_080101_3276047432224328670", "Yes")},
			new String[] {"java.lang.String"},
			new String[][] {{"aThisRef", "ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getInstanceHandleFromPage--(PublicAPI,ClipboardPage)",
			"getInstanceHandleFromPage",
			"getInstanceHandleFromPage",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.getInstanceHandleFromPage_080101__1427739621188539488", "Final")},
			new String[] {"String"},
			new String[][] {{"aTools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"aPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("hasMessages--(ClipboardPage)",
			"hasMessages",
			"hasMessages",
			new Class[] {ClipboardPage.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.hasMessages_080101__3081708811842509693", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"myStepPage", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("hasPrimaryPage--(PublicAPI)",
			"hasPrimaryPage",
			"hasPrimaryPage",
			new Class[] {PublicAPI.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.hasPrimaryPage_080101_3712807506983237050", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"callingActivity", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("isAncestorOf--(PublicAPI,String,String)",
			"isAncestorOf",
			"isAncestorOf",
			new Class[] {PublicAPI.class, String.class, String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.isAncestorOf_080101_3908293595148051515", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"myActivity", "PublicAPI"}, {"className", "String"}, {"possibleAncestor", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("isBatchRequestor--(PublicAPI)",
			"isBatchRequestor",
			"isBatchRequestor",
			new Class[] {PublicAPI.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.isBatchRequestor_080101_1566180705817228726", "Final")},
			new String[] {"boolean"},
			new String[][] {{"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("isBrowserRequestor--(PublicAPI)",
			"isBrowserRequestor",
			"isBrowserRequestor",
			new Class[] {PublicAPI.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.isBrowserRequestor_080101__57436925832358427", "Final")},
			new String[] {"boolean"},
			new String[][] {{"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxClearMessages--(ClipboardPage)",
			"pxClearMessages",
			"pxClearMessages",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.pxClearMessages_080101_1171666596990016860", "Final")},
			new String[] {"Boolean"},
			new String[][] {{"pgHandle", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("quote--(String)",
			"quote",
			"quote",
			new Class[] {java.lang.String.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.quote_080101_7469482549044688675", "Yes")},
			new String[] {"java.lang.String"},
			new String[][] {{"inputStr", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("removeSpecialChars--(String)",
			"removeSpecialChars",
			"removeSpecialChars",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.removeSpecialChars_080101__5337424241755288419", "Yes")},
			new String[] {"String"},
			new String[][] {{"aInput", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getCheckBoxBoolean--(String)",
			"getCheckBoxBoolean",
			"getCheckBoxBoolean",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.getCheckBoxBoolean_080101_2314637370027430280", "Yes")},
			new String[] {"String"},
			new String[][] {{"strInput", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxIsAncestorOf--(String,String)",
			"pxIsAncestorOf",
			"pxIsAncestorOf",
			new Class[] {java.lang.String.class, java.lang.String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.pxIsAncestorOf_080101_3234179802746174182", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"className", "String"}, {"possibleAncestor", "String"}},
			null, 0,
			new String[] {})
	});

static {
	// Runs after the pzMetadata field initializer because static initializers execute in source
	// order. Placing this block above the field would register null.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Repeats the library name given as the second LibraryMetadata argument. Changing one without
	// the other makes the two disagree.
	return "DEFAULT";
}

/**
 * Returns the field itself, so every caller gets the same instance that was passed to
 * registerLibrary.
 */
public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * The Object result is cast to Boolean and then unboxed. A null result therefore throws
 * NullPointerException, and a non-Boolean result throws ClassCastException. Every
 * primitive-boolean dispatcher below behaves the same way.
 */
public static final boolean BrowserIsFireFox(PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "BrowserIsFireFox--(PublicAPI)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * With no parameters, an empty array is passed. The key still carries empty parentheses,
 * "CreateUniqueID--()", to match its metadata entry.
 */
public static final String CreateUniqueID() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "CreateUniqueID--()", actualArgs);
	return (String) pzReturnValue;
}

/**
 * The page name comes before the PublicAPI, the reverse of most functions here. The array must
 * keep this order because the metadata's Class array lists String first.
 */
public static final String GetInstanceHandle(String strPageName, PublicAPI inActivity) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strPageName, inActivity};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "GetInstanceHandle--(String,PublicAPI)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Takes only the PublicAPI. The key's single type name matches the one-element Class array in its
 * metadata entry.
 */
public static final String GetPrimaryPageInstanceHandle(PublicAPI inActivity) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {inActivity};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "GetPrimaryPageInstanceHandle--(PublicAPI)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Shares its parameter list with isAncestorOf. It is kept apart only by its own key, which reaches
 * a separately named implementing class.
 */
public static final boolean HasAncestorAs(PublicAPI myActivity, String className, String possibleAncestor) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {myActivity, className, possibleAncestor};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "HasAncestorAs--(PublicAPI,String,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * The ClipboardPage goes last, after the two strings, matching the four-entry Class array. A null
 * page is stored in the array unchanged.
 */
public static final boolean HavePrivilege(PublicAPI myActivity, String privilegeName, String className, ClipboardPage page) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {myActivity, privilegeName, className, page};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "HavePrivilege--(PublicAPI,String,String,ClipboardPage)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * The role name is packed after the PublicAPI, matching the key's order "(PublicAPI,String)".
 */
public static final boolean HaveRole(PublicAPI aTools, String strRoleName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aTools, strRoleName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "HaveRole--(PublicAPI,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

public static final boolean IsJavaReservedWord(String theValue) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {theValue};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "IsJavaReservedWord--(String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * The parameter name follows the PublicAPI in the array. Any value, including null, is passed on
 * unchecked.
 */
public static final boolean IsParamBlank(PublicAPI myActivity, String paramName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {myActivity, paramName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "IsParamBlank--(PublicAPI,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Java picks between this overload and the two-argument one by argument count. Each overload then
 * passes its own key, so the two reach different entries and different implementing classes.
 */
public static final boolean PageExists(java.lang.String strPageName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strPageName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "PageExists--(String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Differs from the one-argument form only by the trailing PublicAPI, which the key
 * "(String,PublicAPI)" reflects.
 */
public static final boolean PageExists(java.lang.String strPageName, PublicAPI inActivity) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strPageName, inActivity};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "PageExists--(String,PublicAPI)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

public static final String PrimaryPageName(PublicAPI inActivity) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {inActivity};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "PrimaryPageName--(PublicAPI)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * As with PageExists, this one-argument overload and the two-argument overload below resolve
 * through separate keys and separate triplets.
 */
public static final boolean PropertyExists(String strReference) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strReference};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "PropertyExists--(String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

public static final boolean PropertyExists(String strReference, PublicAPI inActivity) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strReference, inActivity};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "PropertyExists--(String,PublicAPI)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * This is the only int function here. The result is cast to Integer before unboxing, so the
 * implementation must return an Integer. A Long or other Number throws ClassCastException, and
 * null throws NullPointerException.
 */
public static final int Size(String strReference, PublicAPI insActivity) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strReference, insActivity};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "Size--(String,PublicAPI)", actualArgs);
	return ((Integer) pzReturnValue).intValue();
}

/**
 * allowDashes is autoboxed to Boolean in the array, while the metadata records the primitive
 * boolean.class as its parameter type.
 */
public static final boolean ValidateUnicodeIdentifier(String theValue, boolean allowDashes) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {theValue, allowDashes};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "ValidateUnicodeIdentifier--(String,boolean)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Takes a ClipboardProperty rather than a page, and the key names it by its simple class name.
 */
public static final java.lang.String displayDate(ClipboardProperty aThisRef) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aThisRef};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "displayDate--(ClipboardProperty)", actualArgs);
	return (java.lang.String) pzReturnValue;
}

/**
 * The parameters are written fully qualified, but they are the same classes as the imported
 * PublicAPI and ClipboardPage. The key still uses the simple names.
 */
public static final String getInstanceHandleFromPage(com.lanritec.belvarex.pub.runtime.PublicAPI aTools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aTools, aPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "getInstanceHandleFromPage--(PublicAPI,ClipboardPage)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Takes only the step page, with no PublicAPI, so the array holds a single element.
 */
public static final boolean hasMessages(ClipboardPage myStepPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {myStepPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "hasMessages--(ClipboardPage)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Returns the unboxed Boolean from the implementation, with the same null and type failures as the
 * other boolean dispatchers.
 */
public static final boolean hasPrimaryPage(PublicAPI callingActivity) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {callingActivity};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "hasPrimaryPage--(PublicAPI)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Shares its parameters with HasAncestorAs but uses its own key and implementing class. Keep the
 * two keys distinct when editing either.
 */
public static final boolean isAncestorOf(PublicAPI myActivity, String className, String possibleAncestor) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {myActivity, className, possibleAncestor};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "isAncestorOf--(PublicAPI,String,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Like isBrowserRequestor below, it takes only the PublicAPI. The two differ solely by key.
 */
public static final boolean isBatchRequestor(PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "isBatchRequestor--(PublicAPI)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

public static final boolean isBrowserRequestor(PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "isBrowserRequestor--(PublicAPI)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Declared to return the Boolean wrapper, matching Boolean.class in its metadata. The result is
 * cast but never unboxed, so a null result reaches the caller as null instead of throwing.
 */
public static final Boolean pxClearMessages(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgHandle) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgHandle};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "pxClearMessages--(ClipboardPage)", actualArgs);
	return (Boolean) pzReturnValue;
}

/**
 * The String result is cast, not converted. Any other returned type throws ClassCastException.
 */
public static final java.lang.String quote(java.lang.String inputStr) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {inputStr};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "quote--(String)", actualArgs);
	return (java.lang.String) pzReturnValue;
}

/**
 * A single String goes in and a String comes back. Null input is stored in the array as null.
 */
public static final String removeSpecialChars(String aInput) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aInput};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "removeSpecialChars--(String)", actualArgs);
	return (String) pzReturnValue;
}


/**
 * Returns a String, not a boolean, as the String.class return type in its metadata records. A null
 * result therefore passes through as null.
 */
public static final String getCheckBoxBoolean(String strInput) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strInput};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "getCheckBoxBoolean--(String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Takes the same two class-name strings as isAncestorOf and HasAncestorAs but no PublicAPI. Its
 * key and Class array therefore list only two Strings.
 */
public static final boolean pxIsAncestorOf(java.lang.String className, java.lang.String possibleAncestor) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {className, possibleAncestor};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "pxIsAncestorOf--(String,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * unquote--(String): no function class of this name was shipped; the engine's string utility of
 * the same name does its work (strips one leading and one unescaped trailing double quote).
 */
public static final String unquote(String aInput) {
	// Calls the string utility directly, with no LibrarySupport lookup and no entry in pzMetadata.
	// That is why the signature declares no LibraryFunctionNotFoundException.
	return com.lanritec.belvarex.pub.util.StringUtils.unquote(aInput);
}
}
