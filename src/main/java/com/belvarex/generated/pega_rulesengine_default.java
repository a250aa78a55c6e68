/*
 * Exposes one boolean function, isChildRequestor, as a static method that packs its PublicAPI
 * argument into an Object array and passes it to LibrarySupport with a fixed library key and
 * signature key; the static block registers the describing metadata when the class is initialized.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-RulesEngine DEFAULT. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_rulesengine_default {
private static final LogHelper oLog = new LogHelper(pega_rulesengine_default.class);

/**
 * The first string of the single function entry is the same signature key that isChildRequestor
 * passes, and its parameter class array lists PublicAPI alone, as the method does.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-RulesEngine",
	"DEFAULT",
	"pega_rulesengine_default",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("isChildRequestor--(PublicAPI)",
			"isChildRequestor",
			"isChildRequestor",
			new Class[] {PublicAPI.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RulesEngine", "08_01_01", "com.belvarex.generated.isChildRequestor_080101_5395891379468755823", "Final")},
			new String[] {"boolean"},
			new String[][] {{"tools", "PublicAPI"}},
			null, 0,
			new String[] {})
	});

static {
	// Static initializers run in textual order, so pzMetadata is already assigned when it is
	// registered here.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "DEFAULT";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

public static final boolean isChildRequestor(PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_default", "isChildRequestor--(PublicAPI)", actualArgs);
	// The result is cast to Boolean and unboxed, so a null result throws NullPointerException and
	// a non-Boolean one throws ClassCastException.
	return ((Boolean) pzReturnValue).booleanValue();
}

}
