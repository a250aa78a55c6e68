/*
 * Exposes the five functions of the PZNAVIGATION library as static methods that forward to
 * LibrarySupport, which resolves and invokes the implementing class by reflection. pzMetadata
 * lists each function's signature key, parameter and return types, parameter names and
 * implementing class. The static block registers it during class initialization, which any call to
 * a static method triggers first. Boolean functions come back boxed and are unboxed here,
 * pzProcessNavigationNode returns a ClipboardPage, and pxExecuteNavRule returns nothing. Several
 * functions take a PublicAPI that is passed through untouched.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-UIEngine PZNAVIGATION. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_uiengine_pznavigation {
private static final LogHelper oLog = new LogHelper(pega_uiengine_pznavigation.class);

/**
 * Signature keys use short type names such as PublicAPI and ClipboardPage even where the Class
 * array spells out full package names, and the dispatch methods pass exactly these short-form
 * keys. The pxExecuteNavRule entry declares Void.class as its return type and lists its parameter
 * types fully qualified in the name pairs, unlike the other entries.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-UIEngine",
	"PZNAVIGATION",
	"pega_uiengine_pznavigation",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("evaluateWhen--(String,String,PublicAPI)",
			"evaluateWhen",
			"evaluateWhen",
			new Class[] {String.class, String.class, PublicAPI.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.evaluateWhen_080101__7282743888648779619", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"sourceWhen", "String"}, {"className", "String"}, {"publicAPI", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzIsMobile--()",
			"pzIsMobile",
			"pzIsMobile",
			new Class[] {},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzIsMobile_080101_5104649371477617083", "Final")},
			new String[] {"boolean"},
			new String[][] {},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzProcessNavigationNode--(String,String,String,String,ClipboardPage,PublicAPI,String,String,ClipboardPage)",
			"pzProcessNavigationNode",
			"pzProcessNavigationNode",
			new Class[] {String.class, String.class, String.class, String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.runtime.PublicAPI.class, String.class, String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			com.lanritec.belvarex.pub.clipboard.ClipboardPage.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzProcessNavigationNode_080101__2689711438403196653", "Final")},
			new String[] {"ClipboardPage"},
			new String[][] {{"Class", "String"}, {"Purpose", "String"}, {"commonPrefix", "String"}, {"uniqueSuffix", "String"}, {"outputPage", "ClipboardPage"}, {"tools", "PublicAPI"}, {"parentPage", "String"}, {"useReference", "String"}, {"oParentPage", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzisReference--(String)",
			"pzisReference",
			"pzisReference",
			new Class[] {java.lang.String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzisReference_080101_295489091355823091", "Final")},
			new String[] {"boolean"},
			new String[][] {{"strInput", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxExecuteNavRule--(String,String,String,String,PublicAPI)",
			"pxExecuteNavRule",
			"pxExecuteNavRule",
			new Class[] {java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, com.lanritec.belvarex.pub.runtime.PublicAPI.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pxExecuteNavRule_080101_352232944757733634", "Final")},
			new String[] {"void"},
			new String[][] {{"Class", "java.lang.String"}, {"Purpose", "java.lang.String"}, {"commonPrefix", "java.lang.String"}, {"uniqueSuffix", "java.lang.String"}, {"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}},
			null, 0,
			new String[] {})
	});

static {
	// Static initializers run in textual order, so pzMetadata is fully built before it is
	// registered here.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "PZNAVIGATION";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * The boxed result is cast to Boolean and unboxed. A null result therefore throws
 * NullPointerException, and a non-Boolean result throws ClassCastException, before any value
 * reaches the caller.
 */
public static final boolean evaluateWhen(String sourceWhen, String className, PublicAPI publicAPI) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {sourceWhen, className, publicAPI};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pznavigation", "evaluateWhen--(String,String,PublicAPI)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Takes no arguments, so an empty array is passed. The signature key ends in empty parentheses to
 * match the metadata entry with an empty Class array and an empty name list.
 */
public static final boolean pzIsMobile() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pznavigation", "pzIsMobile--()", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}


/**
 * Nine arguments go into the array in the order of the metadata's Class array: four Strings, the
 * output ClipboardPage, the PublicAPI, two more Strings and the parent ClipboardPage. Because
 * several parameters share the String or ClipboardPage type, the compiler cannot catch two of them
 * being swapped in this array. The result is cast to ClipboardPage, with null passed through
 * unchanged.
 */
public static final com.lanritec.belvarex.pub.clipboard.ClipboardPage pzProcessNavigationNode(String Class, String Purpose, String commonPrefix, String uniqueSuffix, com.lanritec.belvarex.pub.clipboard.ClipboardPage outputPage, com.lanritec.belvarex.pub.runtime.PublicAPI tools, String parentPage, String useReference, com.lanritec.belvarex.pub.clipboard.ClipboardPage oParentPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {Class, Purpose, commonPrefix, uniqueSuffix, outputPage, tools, parentPage, useReference, oParentPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pznavigation", "pzProcessNavigationNode--(String,String,String,String,ClipboardPage,PublicAPI,String,String,ClipboardPage)", actualArgs);
	return (com.lanritec.belvarex.pub.clipboard.ClipboardPage) pzReturnValue;
}

/**
 * Unboxes the reflective result the same way evaluateWhen does. The key says String while the
 * parameter is written java.lang.String, which is the same type.
 */
public static final boolean pzisReference(java.lang.String strInput) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strInput};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pznavigation", "pzisReference--(String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * The method is void, so whatever the reflective call yields is not handed back to the caller;
 * exceptions thrown during dispatch still propagate.
 */
public static final void pxExecuteNavRule(java.lang.String Class, java.lang.String Purpose, java.lang.String commonPrefix, java.lang.String uniqueSuffix, com.lanritec.belvarex.pub.runtime.PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {Class, Purpose, commonPrefix, uniqueSuffix, tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pznavigation", "pxExecuteNavRule--(String,String,String,String,PublicAPI)", actualArgs);
}

}
