/*
 * Exposes two static wrappers, pyStringToDouble and pzIsRuleSetVisible. Each takes one String and
 * returns a primitive that is unboxed from the Object that LibrarySupport hands back. Class
 * initialization builds pzMetadata and then registers it, so both functions are known to the
 * registry before either wrapper runs. Each wrapper passes the library string
 * "pega_eventprocessing_ceputils" with its own signature key. The key must match the first string
 * of the corresponding FunctionMetadata entry.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-EventProcessing CEPUTILS. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_eventprocessing_ceputils {
private static final LogHelper oLog = new LogHelper(pega_eventprocessing_ceputils.class);

/**
 * Two entries, each with one String parameter. pyStringToDouble records double.class and the type
 * text "double"; pzIsRuleSetVisible records boolean.class and "boolean".
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-EventProcessing",
	"CEPUTILS",
	"pega_eventprocessing_ceputils",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pyStringToDouble--(String)",
			"pyStringToDouble",
			"pyStringToDouble",
			new Class[] {String.class},
			double.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-EventProcessing", "08_01_01", "com.belvarex.generated.pyStringToDouble_080101__634493780684791373", "Yes")},
			new String[] {"double"},
			new String[][] {{"sValue", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzIsRuleSetVisible--(String)",
			"pzIsRuleSetVisible",
			"pzIsRuleSetVisible",
			new Class[] {String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-EventProcessing", "08_01_01", "com.belvarex.generated.pzIsRuleSetVisible_080101_6085017417853675184", "Final")},
			new String[] {"boolean"},
			new String[][] {{"ruleset", "String"}},
			null, 0,
			new String[] {})
	});

static {
	// Kept below the pzMetadata field, because static initializers execute in textual order.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "CEPUTILS";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

public static final double pyStringToDouble(String sValue) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// sValue is passed as-is, with no parsing here; any conversion is left to the resolved
	// implementation.
	Object[] actualArgs = new Object[] {sValue};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_eventprocessing_ceputils", "pyStringToDouble--(String)", actualArgs);
	// The invocation must return a non-null Double. Null fails the unboxing with
	// NullPointerException, and another type fails with ClassCastException.
	return ((Double) pzReturnValue).doubleValue();
}

public static final boolean pzIsRuleSetVisible(String ruleset) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {ruleset};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_eventprocessing_ceputils", "pzIsRuleSetVisible--(String)", actualArgs);
	// Same rule for the Boolean result: a null or non-Boolean value throws instead of yielding
	// false.
	return ((Boolean) pzReturnValue).booleanValue();
}

}
