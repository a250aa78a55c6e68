/*
 * Gives callers a plain static method, pzIsRequestFromDXAPI, that hands the call to
 * LibrarySupport, which resolves the implementing class and invokes it by reflection. Class
 * initialization first builds pzMetadata and then registers it. Because of that order, the
 * registry holds this library before the wrapper can dispatch. The wrapper names this library by
 * the string "pega_api_pzserviceapi" and the function by its signature key.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-API PZSERVICEAPI. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_api_pzserviceapi {
private static final LogHelper oLog = new LogHelper(pega_api_pzserviceapi.class);

/**
 * Holds one function entry, keyed "pzIsRequestFromDXAPI--()", with an empty Class array and a
 * boolean.class result. The wrapper below must pass that key character for character.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-API",
	"PZSERVICEAPI",
	"pega_api_pzserviceapi",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pzIsRequestFromDXAPI--()",
			"pzIsRequestFromDXAPI",
			"pzIsRequestFromDXAPI",
			new Class[] {},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-API", "08_05_04", "com.belvarex.generated.pzIsRequestFromDXAPI_080504_2672304538981987298", "Final")},
			new String[] {"boolean"},
			new String[][] {},
			null, 0,
			new String[] {})
	});

static {
	// Must stay below the pzMetadata declaration, because static initializers run in textual
	// order.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "PZSERVICEAPI";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

public static final boolean pzIsRequestFromDXAPI() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// The array is empty because the function takes no parameters, matching its empty Class array.
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_api_pzserviceapi", "pzIsRequestFromDXAPI--()", actualArgs);
	// The resolved function must return a non-null Boolean. A null result fails the unboxing with
	// NullPointerException, and any other type fails the cast with ClassCastException.
	return ((Boolean) pzReturnValue).booleanValue();
}

}
