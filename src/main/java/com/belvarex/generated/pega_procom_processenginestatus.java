/*
 * Exposes three status functions as static methods. Each method looks up its implementation by a
 * signature key through LibrarySupport and converts the Object result to its declared return type.
 * The table pzMetadata lists each function once, and the static initializer registers it on first
 * class initialization, so every key a wrapper passes must match one of its entries exactly.
 * OperationFail is overloaded, and only their keys keep the two overloads apart.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-ProCom PROCESSENGINESTATUS. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_procom_processenginestatus {
private static final LogHelper oLog = new LogHelper(pega_procom_processenginestatus.class);

/**
 * Both OperationFail entries repeat the same name strings. They differ in key, parameter classes,
 * parameter name pairs and implementing class, and those differences are what separate the
 * overloads.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-ProCom",
	"PROCESSENGINESTATUS",
	"pega_procom_processenginestatus",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {		new LibraryMetadata.FunctionMetadata("OperationFail--()",
			"OperationFail",
			"OperationFail",
			new Class[] {},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_01_01", "com.belvarex.generated.OperationFail_080101_5903679332108524489", "Final")},
			new String[] {"boolean"},
			new String[][] {},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("OperationFail--(String)",
			"OperationFail",
			"OperationFail",
			new Class[] {java.lang.String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_01_01", "com.belvarex.generated.OperationFail_080101_1067841016658368615", "Final")},
			new String[] {"boolean"},
			new String[][] {{"OutputPageName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("statusSuccess--()",
			"statusSuccess",
			"statusSuccess",
			new Class[] {},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_01_01", "com.belvarex.generated.statusSuccess_080101_229233598521290024", "Final")},
			new String[] {"String"},
			new String[][] {},
			null, 0,
			new String[] {})
	});

static {
	// Registers the table once, on class initialization. pzMetadata is already built by then,
	// since static initializers run in textual order.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Must equal the second LibraryMetadata constructor argument, "PROCESSENGINESTATUS".
	return "PROCESSENGINESTATUS";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}


/**
 * Sends an empty argument array under "OperationFail--()". Passing "OperationFail--(String)" here
 * instead would select the entry of the other overload.
 */
public static final boolean OperationFail() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_processenginestatus", "OperationFail--()", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * OutputPageName is the only element of actualArgs. A null name goes into the array as null and is
 * not checked here.
 */
public static final boolean OperationFail(java.lang.String OutputPageName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {OutputPageName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_processenginestatus", "OperationFail--(String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Unlike the boolean wrappers, this one only casts the result without unboxing, so a null result
 * reaches the caller as null instead of throwing.
 */
public static final String statusSuccess() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_processenginestatus", "statusSuccess--()", actualArgs);
	return (String) pzReturnValue;
}
}
