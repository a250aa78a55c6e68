/*
 * Exposes pxGetPropertyValue as a static method that takes a ClipboardPage and a reference string.
 * It forwards them through LibrarySupport to the implementing class chosen at run time, and casts
 * what comes back to String. pzMetadata is built and then registered when the class initializes.
 * The wrapper names the library as "pega_desktop_pxrulemanagement" and the function by the key
 * "pxGetPropertyValue--(ClipboardPage,String)". That key must stay identical in both places.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-Desktop PXRULEMANAGEMENT. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_desktop_pxrulemanagement {
private static final LogHelper oLog = new LogHelper(pega_desktop_pxrulemanagement.class);

/**
 * One entry, whose parameter pairs myStepPage and sReference line up with ClipboardPage.class and
 * String.class in that order. Its result class is String.class.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-Desktop",
	"PXRULEMANAGEMENT",
	"pega_desktop_pxrulemanagement",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pxGetPropertyValue--(ClipboardPage,String)",
			"pxGetPropertyValue",
			"pxGetPropertyValue",
			new Class[] {ClipboardPage.class, String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-Desktop", "08_01_01", "com.belvarex.generated.pxGetPropertyValue_080101_4567196745541905299", "Final")},
			new String[] {"String"},
			new String[][] {{"myStepPage", "ClipboardPage"}, {"sReference", "String"}},
			null, 0,
			new String[] {})
	});

static {
	// Needs to come after the pzMetadata declaration, because static initializers run in textual
	// order.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "PXRULEMANAGEMENT";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

public static final String pxGetPropertyValue(ClipboardPage myStepPage, String sReference) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// The page goes first and the reference second, matching the registered Class array.
	Object[] actualArgs = new Object[] {myStepPage, sReference};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_desktop_pxrulemanagement", "pxGetPropertyValue--(ClipboardPage,String)", actualArgs);
	// A null result passes through the cast unchanged. A non-String result fails with
	// ClassCastException.
	return (String) pzReturnValue;
}

}
