/*
 * Makes the PZRELEASETOGGLEUTILITIES library's one function, pzIsToggleEnabled, callable as a
 * static Java method. Class initialization builds pzMetadata and then registers it with
 * LibrarySupport. The wrapper forwards its two strings under the signature key and turns the
 * Object it gets back into a primitive boolean.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-WB PZRELEASETOGGLEUTILITIES. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_wb_pzreleasetoggleutilities {
private static final LogHelper oLog = new LogHelper(pega_wb_pzreleasetoggleutilities.class);

/**
 * The return class is the primitive boolean.class, which is why the wrapper unboxes its result
 * rather than returning a Boolean.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-WB",
	"PZRELEASETOGGLEUTILITIES",
	"pega_wb_pzreleasetoggleutilities",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pzIsToggleEnabled--(String,String)",
			"pzIsToggleEnabled",
			"pzIsToggleEnabled",
			new Class[] {String.class, String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-WB", "08_01_01", "com.belvarex.generated.pzIsToggleEnabled_080101__2374602242416616216", "Final")},
			new String[] {"boolean"},
			new String[][] {{"ToggleType", "String"}, {"ToggleIdentifier", "String"}},
			null, 0,
			new String[] {})
	});

static {
	// Relies on pzMetadata already being set by the initializer above.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Must match the second LibraryMetadata argument.
	return "PZRELEASETOGGLEUTILITIES";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * The result is cast to Boolean and unboxed; for example, Boolean.TRUE yields true. A null result
 * throws NullPointerException at the unboxing, and a non-Boolean result throws ClassCastException.
 */
public static final boolean pzIsToggleEnabled(String ToggleType, String ToggleIdentifier) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {ToggleType, ToggleIdentifier};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_wb_pzreleasetoggleutilities", "pzIsToggleEnabled--(String,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

}
