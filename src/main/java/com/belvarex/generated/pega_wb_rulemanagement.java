/*
 * Wraps the RULEMANAGEMENT library's three single-string functions as static Java methods that
 * delegate to LibrarySupport. pzMetadata is built at class initialization and registered by the
 * static block. Each wrapper puts its one argument into an array, passes it with the library class
 * name and its signature key, and converts the Object result. GetAppletHarness and GetFormType
 * cast the result to String, and IsALocaleRuleSet unboxes a Boolean.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-WB RULEMANAGEMENT. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_wb_rulemanagement {
private static final LogHelper oLog = new LogHelper(pega_wb_rulemanagement.class);

/**
 * Three entries, each with a single String parameter. Their keys differ only in the function name,
 * so the name inside each key must stay correct.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-WB",
	"RULEMANAGEMENT",
	"pega_wb_rulemanagement",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("GetAppletHarness--(String)",
			"GetAppletHarness",
			"GetAppletHarness",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-WB", "08_01_01", "com.belvarex.generated.GetAppletHarness_080101_1847782385643566079", "Final")},
			new String[] {"String"},
			new String[][] {{"strObjClass", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("GetFormType--(String)",
			"GetFormType",
			"GetFormType",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-WB", "08_01_01", "com.belvarex.generated.GetFormType_080101_313972262291527383", "Final")},
			new String[] {"String"},
			new String[][] {{"strObjClass", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("IsALocaleRuleSet--(String)",
			"IsALocaleRuleSet",
			"IsALocaleRuleSet",
			new Class[] {String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-WB", "08_01_01", "com.belvarex.generated.IsALocaleRuleSet_080101_4646617133068047204", "Final")},
			new String[] {"boolean"},
			new String[][] {{"strRuleSetName", "String"}},
			null, 0,
			new String[] {})
	});

static {
	// Registration depends on pzMetadata already being initialized by the field above.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Must match the second LibraryMetadata argument.
	return "RULEMANAGEMENT";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * Passes strObjClass under the GetAppletHarness key. A null result is returned as null.
 */
public static final String GetAppletHarness(String strObjClass) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strObjClass};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_wb_rulemanagement", "GetAppletHarness--(String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Has the same parameter and the same return cast as GetAppletHarness; only the key selects the
 * other function.
 */
public static final String GetFormType(String strObjClass) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strObjClass};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_wb_rulemanagement", "GetFormType--(String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * The Boolean result is unboxed, so a null result throws NullPointerException and a non-Boolean
 * result throws ClassCastException.
 */
public static final boolean IsALocaleRuleSet(String strRuleSetName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strRuleSetName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_wb_rulemanagement", "IsALocaleRuleSet--(String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

}
