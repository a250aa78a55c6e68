/*
 * Exposes four comparison functions of the SORT library as static methods that find and call their
 * implementation at run time; each takes two String values and returns an int. For every function,
 * pzMetadata records its signature key, Class array, return type, a triplet naming the
 * implementing class, and its parameter names. The static block registers pzMetadata with
 * LibrarySupport when the class initialises. Each method packs its arguments into an Object array
 * in declaration order, dispatches by library name and key, and unboxes the Integer it receives.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-RULES SORT. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_rules_sort {
private static final LogHelper oLog = new LogHelper(pega_rules_sort.class);

/**
 * The third constructor argument is the same library name that the methods below pass to
 * LibrarySupport, so renaming one means renaming the other. Every entry's parameter pairs list
 * value1 then value2, in the order of its Class array.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-RULES",
	"SORT",
	"pega_rules_sort",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("defaultCompareDates--(String,String)",
			"defaultCompareDates",
			"defaultCompareDates",
			new Class[] {String.class, String.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.defaultCompareDates_080101_1098256559036389365", "Final")},
			new String[] {"int"},
			new String[][] {{"value1", "String"}, {"value2", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("defaultCompareDecimals--(String,String)",
			"defaultCompareDecimals",
			"defaultCompareDecimals",
			new Class[] {String.class, String.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.defaultCompareDecimals_080101__1282039186412631797", "Final")},
			new String[] {"int"},
			new String[][] {{"value1", "String"}, {"value2", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("defaultCompareNumbers--(String,String)",
			"defaultCompareNumbers",
			"defaultCompareNumbers",
			new Class[] {String.class, String.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.defaultCompareNumbers_080101_3021228512204263263", "Final")},
			new String[] {"int"},
			new String[][] {{"value1", "String"}, {"value2", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("defaultCompareStrings--(String,String)",
			"defaultCompareStrings",
			"defaultCompareStrings",
			new Class[] {String.class, String.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.defaultCompareStrings_080101_2130574747875291844", "Final")},
			new String[] {"int"},
			new String[][] {{"value1", "String"}, {"value2", "String"}},
			null, 0,
			new String[] {})
	});

static {
	// Class initialisation always comes before the first execution of any static method here, so
	// this registration has run before any method below dispatches.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Returns the second constructor argument of pzMetadata, not the third, which is the name used
	// for dispatch.
	return "SORT";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

public static final int defaultCompareDates(String value1, String value2) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// value1 goes to index 0 and value2 to index 1, matching the Class array of the
	// defaultCompareDates entry. Null arguments are passed on unchecked.
	Object[] actualArgs = new Object[] {value1, value2};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_sort", "defaultCompareDates--(String,String)", actualArgs);
	// Unboxes the Integer result; a null result would throw NullPointerException here.
	return ((Integer) pzReturnValue).intValue();
}

public static final int defaultCompareDecimals(String value1, String value2) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {value1, value2};
	// Follows the same path as defaultCompareDates. Only the key differs, and it must equal the
	// first argument of the defaultCompareDecimals entry.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_sort", "defaultCompareDecimals--(String,String)", actualArgs);
	return ((Integer) pzReturnValue).intValue();
}

public static final int defaultCompareNumbers(String value1, String value2) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {value1, value2};
	// The key lists parameter types, not parameter names, so renaming value1 or value2 leaves it
	// valid.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_sort", "defaultCompareNumbers--(String,String)", actualArgs);
	return ((Integer) pzReturnValue).intValue();
}

public static final int defaultCompareStrings(String value1, String value2) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {value1, value2};
	// The argument array is built afresh on every call, so at this level nothing is shared between
	// calls made at the same time.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_sort", "defaultCompareStrings--(String,String)", actualArgs);
	return ((Integer) pzReturnValue).intValue();
}

}
