/*
 * Registers the FLOWFUA library's one-function metadata when the class initialises and exposes
 * getTaskType, which forwards a single ClipboardPage through LibrarySupport and returns the String
 * the resolved function yields.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-ProCom FLOWFUA. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_procom_flowfua {
private static final LogHelper oLog = new LogHelper(pega_procom_flowfua.class);

/**
 * This field is built before the static block runs, because it comes first in the source. The
 * entry's key, getTaskType--(ClipboardPage), is the exact string that getTaskType passes at
 * dispatch.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-ProCom",
	"FLOWFUA",
	"pega_procom_flowfua",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("getTaskType--(ClipboardPage)",
			"getTaskType",
			"getTaskType",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_01_01", "com.belvarex.generated.getTaskType_080101_6933175353764237211", "Final")},
			new String[] {"java.lang.String"},
			new String[][] {{"pyShapeInfo", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {})
	});

static {
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// This literal must equal the second argument of the LibraryMetadata constructor above.
	return "FLOWFUA";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}


/**
 * Wraps the one page in a single-element array and casts the result to String, so a null result
 * passes through and any other type throws ClassCastException.
 */
public static final java.lang.String getTaskType(com.lanritec.belvarex.pub.clipboard.ClipboardPage pyShapeInfo) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pyShapeInfo};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_flowfua", "getTaskType--(ClipboardPage)", actualArgs);
	return (java.lang.String) pzReturnValue;
}

}
