/*
 * Registers a two-function library's metadata with LibrarySupport once, when the class is
 * initialised, and exposes each function as a static String method. A call packs its argument into
 * an Object array. It then hands LibrarySupport the library class name and a signature key, which
 * must equal the first string of a FunctionMetadata entry. That entry links the plain name, the
 * parameter and return types, and the class name of the implementation listed in its
 * TripletMetadata. The Object result is cast back to String.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library CDHMetrics_20200814T132934378 CDHMETRICS. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class cdhmetrics_20200814t132934378_cdhmetrics {
private static final LogHelper oLog = new LogHelper(cdhmetrics_20200814t132934378_cdhmetrics.class);

/**
 * Each FunctionMetadata entry is keyed by name--(parameter types) and describes one String
 * parameter named input. That matches the single String input that the corresponding static method
 * below declares.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"CDHMetrics_20200814T132934378",
	"CDHMETRICS",
	"cdhmetrics_20200814t132934378_cdhmetrics",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("FormatBytesToReadable--(String)",
			"FormatBytesToReadable",
			"FormatBytesToReadable",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("CDHMetrics_20200814T132934378", "01_01_15", "com.belvarex.generated.FormatBytesToReadable_010115__2996894370058082902", "Yes")},
			new String[] {"String"},
			new String[][] {{"input", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("FormatNumberToReadable--(String)",
			"FormatNumberToReadable",
			"FormatNumberToReadable",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("CDHMetrics_20200814T132934378", "01_01_15", "com.belvarex.generated.FormatNumberToReadable_010115_1885110388091158880", "Yes")},
			new String[] {"String"},
			new String[][] {{"input", "String"}},
			null, 0,
			new String[] {})
	});

static {
	// Runs once at class initialisation, so the metadata is registered before the first static
	// call can reach resolveAndInvokeFunctionViaReflection.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "CDHMETRICS";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

public static final String FormatBytesToReadable(String input) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {input};
	// The key FormatBytesToReadable--(String) must match the entry in pzMetadata exactly. A
	// non-String result fails the cast below with ClassCastException, and a null result is
	// returned as null.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("cdhmetrics_20200814t132934378_cdhmetrics", "FormatBytesToReadable--(String)", actualArgs);
	return (String) pzReturnValue;
}

public static final String FormatNumberToReadable(String input) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {input};
	// Same dispatch as FormatBytesToReadable, but with the FormatNumberToReadable--(String) key;
	// the input reaches the call unchanged.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("cdhmetrics_20200814t132934378_cdhmetrics", "FormatNumberToReadable--(String)", actualArgs);
	return (String) pzReturnValue;
}

}
