/*
 * Exposes pzCompareValues, which takes a left value, an operator and a right value as strings and
 * yields a boolean. A static method forwards the three strings to LibrarySupport under this
 * library's key and signature key, and the static block registers the metadata when the class is
 * initialized.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-UIEngine EXPRESSIONEVALUATORS. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_uiengine_expressionevaluators {
private static final LogHelper oLog = new LogHelper(pega_uiengine_expressionevaluators.class);

/**
 * All three parameter classes are String, so their meaning rests on position alone: lValue, then
 * operator, then rValue, as the name pairs record.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-UIEngine",
	"EXPRESSIONEVALUATORS",
	"pega_uiengine_expressionevaluators",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pzCompareValues--(String,String,String)",
			"pzCompareValues",
			"pzCompareValues",
			new Class[] {java.lang.String.class, java.lang.String.class, java.lang.String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzCompareValues_080101_3800909463032188341", "Final")},
			new String[] {"boolean"},
			new String[][] {{"lValue", "java.lang.String"}, {"operator", "java.lang.String"}, {"rValue", "java.lang.String"}},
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
	return "EXPRESSIONEVALUATORS";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}


public static final boolean pzCompareValues(java.lang.String lValue, java.lang.String operator, java.lang.String rValue) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// For lValue "5", operator "=" and rValue "7", the array is {"5", "=", "7"}. Swapping lValue
	// and rValue still compiles but reverses the operands the callee receives.
	Object[] actualArgs = new Object[] {lValue, operator, rValue};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_expressionevaluators", "pzCompareValues--(String,String,String)", actualArgs);
	// The result is unboxed, so a null return throws NullPointerException and a non-Boolean one
	// throws ClassCastException.
	return ((Boolean) pzReturnValue).booleanValue();
}

}
