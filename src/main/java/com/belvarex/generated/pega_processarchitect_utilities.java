/*
 * Exposes one string-to-string function as a static method whose call LibrarySupport routes to the
 * implementing class named in pzMetadata. The static block registers that metadata when the class
 * loads, before the method body can run.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-ProcessArchitect UTILITIES. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_processarchitect_utilities {
private static final LogHelper oLog = new LogHelper(pega_processarchitect_utilities.class);

/**
 * Single-entry metadata; its key, pyGetMD5Hash--(String), must match the text the wrapper passes
 * at dispatch, and the class-name argument must match the literal used there.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-ProcessArchitect",
	"UTILITIES",
	"pega_processarchitect_utilities",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pyGetMD5Hash--(String)",
			"pyGetMD5Hash",
			"pyGetMD5Hash",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessArchitect", "08_01_01", "com.belvarex.generated.pyGetMD5Hash_080101_7854602758066431399", "Final")},
			new String[] {"String"},
			new String[][] {{"inputString", "String"}},
			null, 0,
			new String[] {})
	});

static {
	// Runs after pzMetadata is assigned because static initialisers follow textual order.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "UTILITIES";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * inputString is forwarded as-is; no null or empty check happens here.
 */
public static final String pyGetMD5Hash(String inputString) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {inputString};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processarchitect_utilities", "pyGetMD5Hash--(String)", actualArgs);
	// A null result is returned as null; any non-String result fails here with ClassCastException.
	return (String) pzReturnValue;
}

}
