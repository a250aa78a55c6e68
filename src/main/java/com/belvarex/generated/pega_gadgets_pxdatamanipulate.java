/*
 * Exposes four functions as static wrappers, each of which forwards its arguments through
 * LibrarySupport to the implementation resolved at run time. Two wrappers return booleans, one
 * returns a String and one returns a ClipboardProperty, each cast or unboxed from the Object the
 * reflective call returns. The static block registers pzMetadata after it is built, during class
 * initialization. Every wrapper passes the library string "pega_gadgets_pxdatamanipulate" and a
 * signature key that must match one of the four entries exactly.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-Gadgets PXDATAMANIPULATE. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_gadgets_pxdatamanipulate {
private static final LogHelper oLog = new LogHelper(pega_gadgets_pxdatamanipulate.class);

/**
 * Four function entries. In each entry, the Class array, the parameter name/type pairs and the
 * wrapper's actualArgs must list parameters in the same order. For example,
 * pxPageListFromStringCSV uses stringCSV, inputPageList, property, pageClass, matching String,
 * ClipboardProperty, String, String.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-Gadgets",
	"PXDATAMANIPULATE",
	"pega_gadgets_pxdatamanipulate",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pxPageListFromStringCSV--(String,ClipboardProperty,String,String)",
			"pxPageListFromStringCSV",
			"pxPageListFromStringCSV",
			new Class[] {String.class, ClipboardProperty.class, String.class, String.class},
			ClipboardProperty.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-Gadgets", "08_01_01", "com.belvarex.generated.pxPageListFromStringCSV_080101_389491789367795422", "Final")},
			new String[] {"ClipboardProperty"},
			new String[][] {{"stringCSV", "String"}, {"inputPageList", "ClipboardProperty"}, {"property", "String"}, {"pageClass", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxShowRunOnClient--(String)",
			"pxShowRunOnClient",
			"pxShowRunOnClient",
			new Class[] {String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-Gadgets", "08_01_01", "com.belvarex.generated.pxShowRunOnClient_080101_1199572828276986103", "Final")},
			new String[] {"boolean"},
			new String[][] {{"sExpression", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxStringCSVFromValueList--(ClipboardProperty)",
			"pxStringCSVFromValueList",
			"pxStringCSVFromValueList",
			new Class[] {ClipboardProperty.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-Gadgets", "08_01_01", "com.belvarex.generated.pxStringCSVFromValueList_080101__1589171480274399731", "Final")},
			new String[] {"String"},
			new String[][] {{"valueList", "ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzIsBrowserIE9orAbove--()",
			"pzIsBrowserIE9orAbove",
			"pzIsBrowserIE9orAbove",
			new Class[] {},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-Gadgets", "08_01_01", "com.belvarex.generated.pzIsBrowserIE9orAbove_080101_1522810828442678548", "Final")},
			new String[] {"boolean"},
			new String[][] {},
			null, 0,
			new String[] {})
	});

static {
	// Must stay after pzMetadata, because static initializers run in textual order.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "PXDATAMANIPULATE";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

public static final ClipboardProperty pxPageListFromStringCSV(String stringCSV, ClipboardProperty inputPageList, String property, String pageClass) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// The four arguments keep the order of the registered Class array: the CSV text, the target
	// ClipboardProperty, then the two Strings.
	Object[] actualArgs = new Object[] {stringCSV, inputPageList, property, pageClass};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_gadgets_pxdatamanipulate", "pxPageListFromStringCSV--(String,ClipboardProperty,String,String)", actualArgs);
	// Returns whatever ClipboardProperty the resolved function produces. Null passes through, and
	// another type throws ClassCastException.
	return (ClipboardProperty) pzReturnValue;
}

public static final boolean pxShowRunOnClient(String sExpression) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {sExpression};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_gadgets_pxdatamanipulate", "pxShowRunOnClient--(String)", actualArgs);
	// A null or non-Boolean result throws rather than reading as false.
	return ((Boolean) pzReturnValue).booleanValue();
}

public static final String pxStringCSVFromValueList(ClipboardProperty valueList) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {valueList};
	// The ClipboardProperty is passed as the only argument. A null result passes through the
	// String cast.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_gadgets_pxdatamanipulate", "pxStringCSVFromValueList--(ClipboardProperty)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Takes no arguments, so the empty actualArgs matches the empty Class array registered under
 * "pzIsBrowserIE9orAbove--()".
 */
public static final boolean pzIsBrowserIE9orAbove() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_gadgets_pxdatamanipulate", "pzIsBrowserIE9orAbove--()", actualArgs);
	// Unboxing requires a non-null Boolean. Null throws NullPointerException, and other types
	// throw ClassCastException.
	return ((Boolean) pzReturnValue).booleanValue();
}

}
