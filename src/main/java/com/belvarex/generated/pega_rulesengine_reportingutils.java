/*
 * Publishes two functions of one library as static methods: pzGetDBTypeForClass, which returns a
 * String, and pzParseUserFunction, which returns a ClipboardPage. Each method forwards its
 * arguments to LibrarySupport under this library's key and its own signature key, then casts the
 * result. The metadata that the static block registers at class initialization also lists the
 * functionPrefix constant as a library static.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-RulesEngine REPORTINGUTILS. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_rulesengine_reportingutils {
private static final LogHelper oLog = new LogHelper(pega_rulesengine_reportingutils.class);

/** The prefix that marks a user function call in report text, as in "@@f(a(b))". */
protected static final String functionPrefix = "@@";

/**
 * The third constructor argument is the library key that both dispatch methods pass first. The
 * sixth argument lists functionPrefix. Each function entry pairs a signature key with its
 * parameter classes in call order.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-RulesEngine",
	"REPORTINGUTILS",
	"pega_rulesengine_reportingutils",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {new LibraryMetadata.LibStatics("functionPrefix", new LibraryMetadata.LibStatics.LibStaticDataType("final String", String.class))},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pzGetDBTypeForClass--(String,PublicAPI)",
			"pzGetDBTypeForClass",
			"pzGetDBTypeForClass",
			new Class[] {String.class, PublicAPI.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RulesEngine", "08_01_01", "com.belvarex.generated.pzGetDBTypeForClass_080101_5953327303489703992", "Final")},
			new String[] {"String"},
			new String[][] {{"className", "String"}, {"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzParseUserFunction--(String,PublicAPI)",
			"pzParseUserFunction",
			"pzParseUserFunction",
			new Class[] {java.lang.String.class, com.lanritec.belvarex.pub.runtime.PublicAPI.class},
			com.lanritec.belvarex.pub.clipboard.ClipboardPage.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RulesEngine", "08_01_01", "com.belvarex.generated.pzParseUserFunction_080101__2906911188321275249", "Final")},
			new String[] {"com.lanritec.belvarex.pub.clipboard.ClipboardPage"},
			new String[][] {{"text", "java.lang.String"}, {"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}},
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
	// Must equal the second constructor argument of pzMetadata.
	return "REPORTINGUTILS";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

public static final String pzGetDBTypeForClass(String className, PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {className, tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_reportingutils", "pzGetDBTypeForClass--(String,PublicAPI)", actualArgs);
	// Casting a null gives null, so unlike the boolean functions elsewhere this method hands a
	// null result to the caller. A result of another type throws ClassCastException.
	return (String) pzReturnValue;
}


public static final com.lanritec.belvarex.pub.clipboard.ClipboardPage pzParseUserFunction(java.lang.String text, com.lanritec.belvarex.pub.runtime.PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// Elements go in the order of the metadata's parameter list, text first and then tools,
	// because the array is read by position.
	Object[] actualArgs = new Object[] {text, tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_reportingutils", "pzParseUserFunction--(String,PublicAPI)", actualArgs);
	return (com.lanritec.belvarex.pub.clipboard.ClipboardPage) pzReturnValue;
}

}
