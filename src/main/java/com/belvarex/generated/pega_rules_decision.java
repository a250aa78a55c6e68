/*
 * Provides decision helpers as static wrappers that forward to implementations chosen at run time.
 * Static initialization builds pzMetadata with three FunctionMetadata entries and registers it.
 * Each wrapper then builds an Object array in metadata parameter order, passes it with the library
 * class name and signature key to LibrarySupport, and converts the Object result.
 * EvaluateExpression and EvaluateComparison unbox a Boolean, while HandleMissingPropertyException
 * is declared void.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-RULES DECISION. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_rules_decision {
private static final LogHelper oLog = new LogHelper(pega_rules_decision.class);

/**
 * MissingPropertyException appears in the HandleMissingPropertyException entry as a plain
 * parameter class, so the exception object travels as data to the implementation rather than being
 * thrown. That entry records its return as Void.class with the type string "void".
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-RULES",
	"DECISION",
	"pega_rules_decision",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {		new LibraryMetadata.FunctionMetadata("EvaluateExpression--(PublicAPI,ClipboardPage,String,String[])",
			"EvaluateExpression",
			"EvaluateExpression",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, String.class, String[].class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.EvaluateExpression_080101__7814396193045062892", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"tools", "PublicAPI"}, {"myStepPage", "ClipboardPage"}, {"input", "String"}, {"outputArray", "String[]"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("HandleMissingPropertyException--(MissingPropertyException,PublicAPI,String)",
			"HandleMissingPropertyException",
			"HandleMissingPropertyException",
			new Class[] {com.lanritec.belvarex.pub.infengine.MissingPropertyException.class, com.lanritec.belvarex.pub.runtime.PublicAPI.class, String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.HandleMissingPropertyException_080101__8512781540212377899", "Final")},
			new String[] {"void"},
			new String[][] {{"mpe", "MissingPropertyException"}, {"tools", "PublicAPI"}, {"decisionType", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("EvaluateComparison--(String,String,String,String)",
			"EvaluateComparison",
			"EvaluateComparison",
			new Class[] {java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.EvaluateComparison_080101__6468360043590048596", "Final")},
			new String[] {"boolean"},
			new String[][] {{"lefthand", "java.lang.String"}, {"operator", "java.lang.String"}, {"righthand", "java.lang.String"}, {"dataType", "java.lang.String"}},
			null, 0,
			new String[] {})
	});

static {
	// Registration must come after the pzMetadata initializer in the source, or registerLibrary
	// would receive null.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "DECISION";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}


public static final boolean EvaluateExpression(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage, String input, String[] outputArray) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// outputArray goes in as a single element, not spread into the argument list. It is the
	// caller's own array object, so any values the implementation stores in it are visible to the
	// caller after return.
	Object[] actualArgs = new Object[] {tools, myStepPage, input, outputArray};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_decision", "EvaluateExpression--(PublicAPI,ClipboardPage,String,String[])", actualArgs);
	// A null result throws NullPointerException on unboxing, and a non-Boolean result throws
	// ClassCastException.
	return ((Boolean) pzReturnValue).booleanValue();
}

public static final void HandleMissingPropertyException(com.lanritec.belvarex.pub.infengine.MissingPropertyException mpe, com.lanritec.belvarex.pub.runtime.PublicAPI tools, String decisionType) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// mpe is handed over like any other argument; this wrapper neither throws it nor inspects it.
	Object[] actualArgs = new Object[] {mpe, tools, decisionType};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_decision", "HandleMissingPropertyException--(MissingPropertyException,PublicAPI,String)", actualArgs);
}

public static final boolean EvaluateComparison(java.lang.String lefthand, java.lang.String operator, java.lang.String righthand, java.lang.String dataType) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// All four values are strings passed by position, so swapping lefthand and righthand still
	// compiles but changes what is compared; the operator and dataType text is forwarded as
	// supplied.
	Object[] actualArgs = new Object[] {lefthand, operator, righthand, dataType};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_decision", "EvaluateComparison--(String,String,String,String)", actualArgs);
	// Uses the same Boolean unboxing rules as EvaluateExpression.
	return ((Boolean) pzReturnValue).booleanValue();
}

}
