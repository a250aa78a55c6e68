/*
 * Exposes the two string functions of the PZCSSENGINE library as static methods that hold no logic
 * of their own and forward their arguments to LibrarySupport. For each function, pzMetadata
 * records the signature key, the parameter and return types, the parameter names and the
 * implementing class. The static block registers that metadata when the class initializes. Any
 * call to a static method triggers that initialization first, so the library is always registered
 * before a method's own dispatch runs.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-UIEngine PZCSSENGINE. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_uiengine_pzcssengine {
private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcssengine.class);

/**
 * The third argument is the library key that every dispatch call below passes. The first string of
 * each FunctionMetadata is the signature key those calls pass. Renaming either one without the
 * other leaves the lookup unable to find the function.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-UIEngine",
	"PZCSSENGINE",
	"pega_uiengine_pzcssengine",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pzCSSAddpx--(String)",
			"pzCSSAddpx",
			"pzCSSAddpx",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzCSSAddpx_080101_7252111193311933128", "Final")},
			new String[] {"String"},
			new String[][] {{"cssFileContent", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetImplementationKey--(String)",
			"pzGetImplementationKey",
			"pzGetImplementationKey",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGetImplementationKey_080101_5111854511695525370", "Final")},
			new String[] {"String"},
			new String[][] {{"aClassName", "String"}},
			null, 0,
			new String[] {})
	});

static {
	// Static initializers run in textual order, so pzMetadata is already built when this
	// registration runs; placed above the field, this block would see it still null.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "PZCSSENGINE";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * Wraps the argument in an Object array whose order must match the Class array in the metadata.
 * The reflective result is cast to String, so a non-String result raises ClassCastException, while
 * null passes through unchanged.
 */
public static final String pzCSSAddpx(String cssFileContent) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cssFileContent};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcssengine", "pzCSSAddpx--(String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Same forwarding as pzCSSAddpx, differing only in the signature key, which must match the second
 * FunctionMetadata entry character for character.
 */
public static final String pzGetImplementationKey(String aClassName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aClassName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcssengine", "pzGetImplementationKey--(String)", actualArgs);
	return (String) pzReturnValue;
}

}
