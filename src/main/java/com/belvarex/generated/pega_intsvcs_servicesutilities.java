/*
 * Exposes InstanceExists as a static boolean method taking one ClipboardPage. It forwards the page
 * through LibrarySupport to the implementing class resolved at run time and unboxes the Boolean
 * that comes back. Class initialization builds pzMetadata and then registers it, so the function
 * is known to the registry before the wrapper dispatches. The wrapper passes the library string
 * "pega_intsvcs_servicesutilities" and the key "InstanceExists--(ClipboardPage)". Both must match
 * the metadata exactly.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-IntSvcs SERVICESUTILITIES. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_intsvcs_servicesutilities {
private static final LogHelper oLog = new LogHelper(pega_intsvcs_servicesutilities.class);

/**
 * One entry, with a single parameter pair {"keys", "ClipboardPage"} matching ClipboardPage.class
 * and a boolean.class result.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-IntSvcs",
	"SERVICESUTILITIES",
	"pega_intsvcs_servicesutilities",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("InstanceExists--(ClipboardPage)",
			"InstanceExists",
			"InstanceExists",
			new Class[] {ClipboardPage.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-IntSvcs", "08_01_01", "com.belvarex.generated.InstanceExists_080101_7134954570376969401", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"keys", "ClipboardPage"}},
			null, 0,
			new String[] {})
	});

static {
	// Kept after the pzMetadata declaration, because static initializers run top to bottom.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "SERVICESUTILITIES";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

public static final boolean InstanceExists(ClipboardPage keys) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// The page is the sole element, as the one-entry Class array requires.
	Object[] actualArgs = new Object[] {keys};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_intsvcs_servicesutilities", "InstanceExists--(ClipboardPage)", actualArgs);
	// A null or non-Boolean result throws NullPointerException or ClassCastException instead of
	// returning false.
	return ((Boolean) pzReturnValue).booleanValue();
}

}
