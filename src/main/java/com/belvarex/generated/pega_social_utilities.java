/*
 * Exposes one function, pzGetMiniProfileUrl, which takes an operator ID string and returns a
 * string. A static method sends its argument array to LibrarySupport with this library's key and
 * signature key, and the static block registers the metadata that describes that function.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-Social UTILITIES. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_social_utilities {
private static final LogHelper oLog = new LogHelper(pega_social_utilities.class);

/**
 * The second argument, UTILITIES, is the same library name that pega_rulesengine_utilities uses,
 * while the third argument, the key passed by the dispatch method below, differs from it.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-Social",
	"UTILITIES",
	"pega_social_utilities",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pzGetMiniProfileUrl--(String)",
			"pzGetMiniProfileUrl",
			"pzGetMiniProfileUrl",
			new Class[] {java.lang.String.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-Social", "08_04_01", "com.belvarex.generated.pzGetMiniProfileUrl_080401_8053860542219604263", "Final")},
			new String[] {"java.lang.String"},
			new String[][] {{"operatorID", "java.lang.String"}},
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
	// Returns the same text as the second argument of the pzMetadata constructor, so the two
	// change together.
	return "UTILITIES";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}


public static final java.lang.String pzGetMiniProfileUrl(java.lang.String operatorID) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {operatorID};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_social_utilities", "pzGetMiniProfileUrl--(String)", actualArgs);
	// The cast lets a null result through unchanged, and a non-String result throws
	// ClassCastException.
	return (java.lang.String) pzReturnValue;
}

}
