/*
 * Exposes comparison, when-evaluation and BigDecimal helper functions as static methods that
 * forward to LibrarySupport. Each method packs its arguments into an Object array in declared
 * order and passes the array with the library key and a signature key. It then casts the returned
 * Object to its declared type. The metadata registered at class initialization carries the same
 * keys with their parameter and return classes. The numeric functions use the imported BigDecimal
 * class, not java.math.BigDecimal, so callers must pass that class.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-RULES EXPRESSIONEVALUATORS. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_rules_expressionevaluators {
private static final LogHelper oLog = new LogHelper(pega_rules_expressionevaluators.class);

/**
 * Holds one entry per dispatched function. round's entry spells its types fully qualified, but
 * they name the same BigDecimal class that the other entries refer to through the import.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-RULES",
	"EXPRESSIONEVALUATORS",
	"pega_rules_expressionevaluators",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("CompareToBoolean--(String,String)",
			"CompareToBoolean",
			"CompareToBoolean",
			new Class[] {String.class, String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.CompareToBoolean_080101__2428905185843637676", "Final")},
			new String[] {"boolean"},
			new String[][] {{"lValue", "String"}, {"rValue", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("compareTwoNumbers--(double,String,double)",
			"compareTwoNumbers",
			"compareTwoNumbers",
			new Class[] {double.class, String.class, double.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.compareTwoNumbers_080101__1528024515684030372", "Final")},
			new String[] {"boolean"},
			new String[][] {{"lValue", "double"}, {"comparator", "String"}, {"rValue", "double"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("compareTwoStrings--(String,String,String)",
			"compareTwoStrings",
			"compareTwoStrings",
			new Class[] {String.class, String.class, String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.compareTwoStrings_080101_1886091009931491112", "Final")},
			new String[] {"boolean"},
			new String[][] {{"lValue", "String"}, {"comparator", "String"}, {"rValue", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("evaluateWhen--(String)",
			"evaluateWhen",
			"evaluateWhen",
			new Class[] {String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.evaluateWhen_080101_7482654693637525021", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"blockName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("max--(BigDecimal,BigDecimal)",
			"max",
			"max",
			new Class[] {BigDecimal.class, BigDecimal.class},
			BigDecimal.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.max_080101_2820579646157635032", "Yes")},
			new String[] {"BigDecimal"},
			new String[][] {{"value1", "BigDecimal"}, {"value2", "BigDecimal"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("min--(BigDecimal,BigDecimal)",
			"min",
			"min",
			new Class[] {BigDecimal.class, BigDecimal.class},
			BigDecimal.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.min_080101__3247848879857743861", "Yes")},
			new String[] {"BigDecimal"},
			new String[][] {{"value1", "BigDecimal"}, {"value2", "BigDecimal"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzevaluateWhenfalse--(String)",
			"pzevaluateWhenfalse",
			"pzevaluateWhenfalse",
			new Class[] {String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.pzevaluateWhenfalse_080101_2091650417680188805", "Final")},
			new String[] {"boolean"},
			new String[][] {{"whenName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("round--(BigDecimal)",
			"round",
			"round",
			new Class[] {com.lanritec.ibm.icu.math.BigDecimal.class},
			com.lanritec.ibm.icu.math.BigDecimal.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_03_01", "com.belvarex.generated.round_080301_1774026679635688925", "Yes")},
			new String[] {"com.lanritec.ibm.icu.math.BigDecimal"},
			new String[][] {{"numericArg", "com.lanritec.ibm.icu.math.BigDecimal"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("when--(String)",
			"when",
			"when",
			new Class[] {String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.when_080101_9083228348879974472", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"blockName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("compareTwoValues--(String,String,String)",
			"compareTwoValues",
			"compareTwoValues",
			new Class[] {java.lang.String.class, java.lang.String.class, java.lang.String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.compareTwoValues_080101__2338610874170663427", "Final")},
			new String[] {"boolean"},
			new String[][] {{"lValue", "String"}, {"comparator", "String"}, {"rValue", "String"}},
			null, 0,
			new String[] {})
	});

static {
	// Must stay below the pzMetadata declaration, because static initializers execute in source
	// order and would otherwise pass null.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Repeats the second LibraryMetadata argument. Keep both literals in step.
	return "EXPRESSIONEVALUATORS";
}

/**
 * Returns the registered instance itself, not a copy.
 */
public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * Both values travel as Strings in left-then-right order. The Boolean result is unboxed, so null
 * throws NullPointerException.
 */
public static final boolean CompareToBoolean(String lValue, String rValue) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {lValue, rValue};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_expressionevaluators", "CompareToBoolean--(String,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * The two doubles are autoboxed to Double in the array, while the metadata records double.class.
 * The comparator sits between them, so the order is left, comparator, right. Swapping the operands
 * changes which side the comparator applies to.
 */
public static final boolean compareTwoNumbers(double lValue, String comparator, double rValue) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {lValue, comparator, rValue};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_expressionevaluators", "compareTwoNumbers--(double,String,double)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Uses the same left, comparator, right order as compareTwoNumbers, but all three values are
 * Strings.
 */
public static final boolean compareTwoStrings(String lValue, String comparator, String rValue) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {lValue, comparator, rValue};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_expressionevaluators", "compareTwoStrings--(String,String,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Shares its one-String signature with when below. The two are separated only by their keys and
 * implementing classes.
 */
public static final boolean evaluateWhen(String blockName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {blockName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_expressionevaluators", "evaluateWhen--(String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * The result is cast to the imported BigDecimal. A null result passes through as null, while a
 * java.math.BigDecimal result would throw ClassCastException.
 */
public static final BigDecimal max(BigDecimal value1, BigDecimal value2) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {value1, value2};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_expressionevaluators", "max--(BigDecimal,BigDecimal)", actualArgs);
	return (BigDecimal) pzReturnValue;
}

/**
 * Follows the same packing and cast as max, but uses its own key and triplet.
 */
public static final BigDecimal min(BigDecimal value1, BigDecimal value2) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {value1, value2};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_expressionevaluators", "min--(BigDecimal,BigDecimal)", actualArgs);
	return (BigDecimal) pzReturnValue;
}

/**
 * Takes a single name string. Like the other boolean dispatchers, it throws NullPointerException
 * if the implementation returns null.
 */
public static final boolean pzevaluateWhenfalse(String whenName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {whenName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_expressionevaluators", "pzevaluateWhenfalse--(String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Written with the fully qualified class, which is identical to the imported BigDecimal. The cast
 * has the same null and type behaviour as max and min.
 */
public static final com.lanritec.ibm.icu.math.BigDecimal round(com.lanritec.ibm.icu.math.BigDecimal numericArg) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {numericArg};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_expressionevaluators", "round--(BigDecimal)", actualArgs);
	return (com.lanritec.ibm.icu.math.BigDecimal) pzReturnValue;
}

/**
 * Has the same parameter list as evaluateWhen but a distinct key. Editing one key does not affect
 * the other.
 */
public static final boolean when(String blockName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {blockName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_expressionevaluators", "when--(String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}


/**
 * All three arguments are Strings, as in compareTwoStrings. This function still resolves through
 * its own key to a separate implementing class.
 */
public static final boolean compareTwoValues(java.lang.String lValue, java.lang.String comparator, java.lang.String rValue) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {lValue, comparator, rValue};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_expressionevaluators", "compareTwoValues--(String,String,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}
}
