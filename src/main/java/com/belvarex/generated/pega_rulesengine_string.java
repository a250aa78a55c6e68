/*
 * Offers two regular-expression helpers, pxContainsViaRegex and pxReplaceAllViaRegex, as static
 * methods that do no matching themselves. Each packs its parameters into an Object array and
 * returns whatever LibrarySupport yields for this library's key and the method's signature key,
 * cast to the declared return type.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-RulesEngine STRING. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_rulesengine_string {
private static final LogHelper oLog = new LogHelper(pega_rulesengine_string.class);

/**
 * Each function entry's parameter class array is what the Object array built by the matching
 * method must line up with. For pxContainsViaRegex that is String, String, boolean. For
 * pxReplaceAllViaRegex it is three Strings.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-RulesEngine",
	"STRING",
	"pega_rulesengine_string",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pxContainsViaRegex--(String,String,boolean)",
			"pxContainsViaRegex",
			"pxContainsViaRegex",
			new Class[] {java.lang.String.class, java.lang.String.class, boolean.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RulesEngine", "08_01_01", "com.belvarex.generated.pxContainsViaRegex_080101_1192314548520155155", "Final")},
			new String[] {"boolean"},
			new String[][] {{"input", "java.lang.String"}, {"regularExpression", "java.lang.String"}, {"useFind", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxReplaceAllViaRegex--(String,String,String)",
			"pxReplaceAllViaRegex",
			"pxReplaceAllViaRegex",
			new Class[] {String.class, String.class, String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RulesEngine", "08_01_01", "com.belvarex.generated.pxReplaceAllViaRegex_080101_5957989130547259185", "Final")},
			new String[] {"String"},
			new String[][] {{"input", "String"}, {"regularExpression", "String"}, {"stringToInsert", "String"}},
			null, 0,
			new String[] {})
	});

static {
	// Registration happens once per class initialization, which comes before the first dispatch
	// from this class.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "STRING";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

public static final boolean pxContainsViaRegex(java.lang.String input, java.lang.String regularExpression, boolean useFind) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// useFind is autoboxed to Boolean here, since an Object array cannot hold a primitive. The
	// boolean.class in the metadata describes the declared parameter type, not the array element.
	Object[] actualArgs = new Object[] {input, regularExpression, useFind};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_string", "pxContainsViaRegex--(String,String,boolean)", actualArgs);
	// Unboxing the cast result means a null return throws NullPointerException.
	return ((Boolean) pzReturnValue).booleanValue();
}

public static final String pxReplaceAllViaRegex(String input, String regularExpression, String stringToInsert) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {input, regularExpression, stringToInsert};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_string", "pxReplaceAllViaRegex--(String,String,String)", actualArgs);
	// A null result is returned as null, and a non-String result throws ClassCastException.
	return (String) pzReturnValue;
}

}
