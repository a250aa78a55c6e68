/*
 * Wraps the two functions of the LOOKUPLIST library in static methods that forward every call to
 * LibrarySupport. Class initialization builds pzMetadata, which lists each function's signature
 * key, parameter classes, return class and implementing class. The static block then registers
 * pzMetadata. Each wrapper builds an Object array from its arguments, sends it with the library
 * class name and the matching key, and casts the returned Object back to String.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-WB LOOKUPLIST. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_wb_lookuplist {
private static final LogHelper oLog = new LogHelper(pega_wb_lookuplist.class);

/**
 * Two entries. The getLookupListDirPath entry takes no arguments, so its Class array and its
 * parameter name/type pairs are both empty. The parameter type for tools is written fully
 * qualified in the name/type pairs but as the simple name PublicAPI in the key.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-WB",
	"LOOKUPLIST",
	"pega_wb_lookuplist",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("getFileNameFromRuleSets--(PublicAPI)",
			"getFileNameFromRuleSets",
			"getFileNameFromRuleSets",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-WB", "08_01_01", "com.belvarex.generated.getFileNameFromRuleSets_080101_6005138162231539382", "Final")},
			new String[] {"String"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getLookupListDirPath--()",
			"getLookupListDirPath",
			"getLookupListDirPath",
			new Class[] {},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-WB", "08_01_01", "com.belvarex.generated.getLookupListDirPath_080101_5108716103052187414", "Final")},
			new String[] {"String"},
			new String[][] {},
			null, 0,
			new String[] {})
	});

static {
	// Runs after the pzMetadata initializer above, because static initialization follows textual
	// order.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Must match the second LibraryMetadata argument.
	return "LOOKUPLIST";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * The single tools argument becomes a one-element array. A null result passes through the String
 * cast and is returned as null.
 */
public static final String getFileNameFromRuleSets(com.lanritec.belvarex.pub.runtime.PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_wb_lookuplist", "getFileNameFromRuleSets--(PublicAPI)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * An empty argument array pairs with the key's empty parentheses, so the argument count here and
 * in the metadata stay zero together.
 */
public static final String getLookupListDirPath() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_wb_lookuplist", "getLookupListDirPath--()", actualArgs);
	return (String) pzReturnValue;
}

}
