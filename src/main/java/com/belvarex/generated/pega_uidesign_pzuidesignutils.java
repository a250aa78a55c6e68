/*
 * Provides pzGetCurrentSkin as a static method that forwards its PublicAPI argument through
 * LibrarySupport under this library's key and the signature key pzGetCurrentSkin--(PublicAPI),
 * returning the String result. The static block registers the library metadata when the class is
 * initialized.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-UIDesign PZUIDESIGNUTILS. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_uidesign_pzuidesignutils {
private static final LogHelper oLog = new LogHelper(pega_uidesign_pzuidesignutils.class);

/**
 * Holds a single function entry: one PublicAPI parameter, a String return, and one TripletMetadata
 * that names a class of this package by its fully qualified name.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-UIDesign",
	"PZUIDESIGNUTILS",
	"pega_uidesign_pzuidesignutils",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pzGetCurrentSkin--(PublicAPI)",
			"pzGetCurrentSkin",
			"pzGetCurrentSkin",
			new Class[] {PublicAPI.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIDesign", "08_01_01", "com.belvarex.generated.pzGetCurrentSkin_080101__8481127587945176268", "Final")},
			new String[] {"String"},
			new String[][] {{"tools", "PublicAPI"}},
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
	// Must match the second argument of the metadata constructor.
	return "PZUIDESIGNUTILS";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

public static final String pzGetCurrentSkin(PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// The array has exactly one element, matching the one-entry parameter class array in
	// pzMetadata.
	Object[] actualArgs = new Object[] {tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uidesign_pzuidesignutils", "pzGetCurrentSkin--(PublicAPI)", actualArgs);
	// A null result comes back as null, and a non-String one throws ClassCastException.
	return (String) pzReturnValue;
}

}
