/*
 * Exposes one function, getNewOnlyOnceNames, which takes a PublicAPI and returns a raw
 * java.util.Set. It is a static wrapper that dispatches through LibrarySupport under a signature
 * key, and that key is registered with the pzMetadata table when the class loads.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import java.util.Set;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-RULES PEGARULESUTILITIES. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_rules_pegarulesutilities {
private static final LogHelper oLog = new LogHelper(pega_rules_pegarulesutilities.class);

/**
 * The metadata records the return type as the raw Set.class, matching the raw Set that the wrapper
 * declares.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-RULES",
	"PEGARULESUTILITIES",
	"pega_rules_pegarulesutilities",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("getNewOnlyOnceNames--(PublicAPI)",
			"getNewOnlyOnceNames",
			"getNewOnlyOnceNames",
			new Class[] {PublicAPI.class},
			Set.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.getNewOnlyOnceNames_080101__7752040120394285820", "Yes")},
			new String[] {"Set"},
			new String[][] {{"aTools", "PublicAPI"}},
			null, 0,
			new String[] {})
	});

static {
	// Registration happens once per class load and after pzMetadata is set, since static
	// initializers run in textual order.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "PEGARULESUTILITIES";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * The returned Set is raw, so its element types go unchecked at compile time. The cast accepts
 * null and throws ClassCastException only if the invoked function returns an object that is not a
 * Set.
 */
public static final Set getNewOnlyOnceNames(PublicAPI aTools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aTools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_pegarulesutilities", "getNewOnlyOnceNames--(PublicAPI)", actualArgs);
	return (Set) pzReturnValue;
}

}
