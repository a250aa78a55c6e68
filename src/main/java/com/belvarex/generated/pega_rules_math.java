/*
 * Exposes six math functions as static wrappers: a square root of a String input, three overloads
 * of division on the bundled BigDecimal type, and two double comparisons. Each wrapper boxes its
 * arguments into an Object array and dispatches through LibrarySupport by signature key. The
 * pzMetadata table lists one FunctionMetadata per overload and is registered by the static
 * initializer on first class load, before any wrapper can run. Java overload resolution picks the
 * divide wrapper by argument count, and each wrapper then passes its own distinct key, so the
 * three overloads never collide at dispatch.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-RULES MATH. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_rules_math {
private static final LogHelper oLog = new LogHelper(pega_rules_math.class);

/**
 * Each signature key joins the function name and its parameter types with a double hyphen, so the
 * three divide entries differ only in their parameter lists. Every entry names a single
 * implementing class in its triplet list, and each key must match the string its wrapper passes
 * below.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-RULES",
	"MATH",
	"pega_rules_math",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("Sqrt--(String)",
			"Sqrt",
			"Sqrt",
			new Class[] {String.class},
			double.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.Sqrt_080101_4502133794702214255", "Yes")},
			new String[] {"double"},
			new String[][] {{"input", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("divide--(BigDecimal,BigDecimal)",
			"divide",
			"divide",
			new Class[] {com.lanritec.ibm.icu.math.BigDecimal.class, com.lanritec.ibm.icu.math.BigDecimal.class},
			com.lanritec.ibm.icu.math.BigDecimal.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.divide_080101_4996457058695897038", "Final")},
			new String[] {"com.lanritec.ibm.icu.math.BigDecimal"},
			new String[][] {{"dividend", "com.lanritec.ibm.icu.math.BigDecimal"}, {"divisor", "com.lanritec.ibm.icu.math.BigDecimal"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("divide--(BigDecimal,BigDecimal,int)",
			"divide",
			"divide",
			new Class[] {com.lanritec.ibm.icu.math.BigDecimal.class, com.lanritec.ibm.icu.math.BigDecimal.class, int.class},
			com.lanritec.ibm.icu.math.BigDecimal.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.divide_080101_1479949247817506264", "Final")},
			new String[] {"com.lanritec.ibm.icu.math.BigDecimal"},
			new String[][] {{"dividend", "com.lanritec.ibm.icu.math.BigDecimal"}, {"divisor", "com.lanritec.ibm.icu.math.BigDecimal"}, {"scale", "int"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("divide--(BigDecimal,BigDecimal,int,String)",
			"divide",
			"divide",
			new Class[] {com.lanritec.ibm.icu.math.BigDecimal.class, com.lanritec.ibm.icu.math.BigDecimal.class, int.class, java.lang.String.class},
			com.lanritec.ibm.icu.math.BigDecimal.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.divide_080101_358422413548836760", "Final")},
			new String[] {"com.lanritec.ibm.icu.math.BigDecimal"},
			new String[][] {{"dividend", "com.lanritec.ibm.icu.math.BigDecimal"}, {"divisor", "com.lanritec.ibm.icu.math.BigDecimal"}, {"scale", "int"}, {"round", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("greaterThan--(double,double)",
			"greaterThan",
			"greaterThan",
			new Class[] {double.class, double.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.greaterThan_080101__3097759829855308507", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"num1", "double"}, {"num2", "double"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("lessThan--(double,double)",
			"lessThan",
			"lessThan",
			new Class[] {double.class, double.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.lessThan_080101__224536331515898603", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"num1", "double"}, {"num2", "double"}},
			null, 0,
			new String[] {})
	});

static {
	// Static initializers run in textual order, so pzMetadata is already built when it is
	// registered here, once per class load.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "MATH";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * The invoked function's result arrives as an Object and is unboxed through Double. A null result
 * therefore throws NullPointerException here, and a result of another type throws
 * ClassCastException, instead of a value being returned.
 */
public static final double Sqrt(String input) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {input};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_math", "Sqrt--(String)", actualArgs);
	return ((Double) pzReturnValue).doubleValue();
}

/**
 * Java selects this form when only dividend and divisor are given, and it dispatches under the key
 * with no int or String parameter.
 */
public static final com.lanritec.ibm.icu.math.BigDecimal divide(com.lanritec.ibm.icu.math.BigDecimal dividend, com.lanritec.ibm.icu.math.BigDecimal divisor) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {dividend, divisor};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_math", "divide--(BigDecimal,BigDecimal)", actualArgs);
	return (com.lanritec.ibm.icu.math.BigDecimal) pzReturnValue;
}

/**
 * The int scale is autoboxed to Integer inside actualArgs. The key adds int so that LibrarySupport
 * resolves this overload and not the two-argument one, for example divide(a, b, 2) dispatches
 * under the three-parameter key.
 */
public static final com.lanritec.ibm.icu.math.BigDecimal divide(com.lanritec.ibm.icu.math.BigDecimal dividend, com.lanritec.ibm.icu.math.BigDecimal divisor, int scale) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {dividend, divisor, scale};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_math", "divide--(BigDecimal,BigDecimal,int)", actualArgs);
	return (com.lanritec.ibm.icu.math.BigDecimal) pzReturnValue;
}

/**
 * This four-argument form adds a String round parameter. Because the return type is a reference, a
 * null result passes through the cast unchanged.
 */
public static final com.lanritec.ibm.icu.math.BigDecimal divide(com.lanritec.ibm.icu.math.BigDecimal dividend, com.lanritec.ibm.icu.math.BigDecimal divisor, int scale, java.lang.String round) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {dividend, divisor, scale, round};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_math", "divide--(BigDecimal,BigDecimal,int,String)", actualArgs);
	return (com.lanritec.ibm.icu.math.BigDecimal) pzReturnValue;
}

/**
 * Both doubles are boxed to Double before dispatch and the Boolean result is unboxed, so a null
 * result throws NullPointerException instead of yielding false.
 */
public static final boolean greaterThan(double num1, double num2) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {num1, num2};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_math", "greaterThan--(double,double)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Follows the same pattern as greaterThan with its own key; swapping the keys of these two
 * wrappers would silently invert every comparison.
 */
public static final boolean lessThan(double num1, double num2) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {num1, num2};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_math", "lessThan--(double,double)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

}
