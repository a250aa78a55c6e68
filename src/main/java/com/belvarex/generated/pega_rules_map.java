/*
 * Exposes one function, ObtainValue, as a static Java method that packs its five arguments into an
 * Object array and hands them to LibrarySupport. LibrarySupport picks the implementing class and
 * invokes it by reflection, keyed by a signature string. The pzMetadata table describing that
 * function is registered in a static initializer when the class is first loaded, so the library is
 * always registered before ObtainValue can dispatch. The signature key in the metadata and the one
 * passed at dispatch must stay identical.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-RULES MAP. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_rules_map {
private static final LogHelper oLog = new LogHelper(pega_rules_map.class);

/**
 * The first FunctionMetadata argument is the key that ObtainValue passes at dispatch. Its triplet
 * list holds a single entry naming the implementing class, so resolution has only one candidate.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-RULES",
	"MAP",
	"pega_rules_map",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("ObtainValue--(PublicAPI,ClipboardPage,String,String,boolean)",
			"ObtainValue",
			"ObtainValue",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class, java.lang.String.class, boolean.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.ObtainValue_080101_8574922817270766361", "Final")},
			new String[] {"java.lang.String"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"myStepPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"MapName", "java.lang.String"}, {"RowInput", "java.lang.String"}, {"bAllowMissingProperties", "boolean"}},
			null, 0,
			new String[] {})
	});

static {
	// Java runs static initializers in textual order, so this runs after pzMetadata is assigned;
	// moving the block above the field would pass a null metadata.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "MAP";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}


/**
 * The boolean flag is autoboxed to Boolean inside actualArgs. The result is cast back to String,
 * so a null from the invoked function reaches the caller as null.
 */
public static final java.lang.String ObtainValue(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage, java.lang.String MapName, java.lang.String RowInput, boolean bAllowMissingProperties) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, myStepPage, MapName, RowInput, bAllowMissingProperties};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_map", "ObtainValue--(PublicAPI,ClipboardPage,String,String,boolean)", actualArgs);
	return (java.lang.String) pzReturnValue;
}

}
