/*
 * Exposes pzComputeAppliesToClass and pzComputeCompositePropClass as static String-returning
 * wrappers. Each takes a PublicAPI and a ClipboardPage, the second also a page reference, and
 * forwards everything through LibrarySupport to the implementation resolved at run time. PublicAPI
 * and ClipboardPage are not imported, so they appear by their full names in the signatures, the
 * Class arrays and the parameter descriptors. The signature keys still use simple type names.
 * Class initialization builds pzMetadata and then registers it.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-IntegrationEngine DEFAULT. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_integrationengine_default {
private static final LogHelper oLog = new LogHelper(pega_integrationengine_default.class);

/**
 * The keys use simple names, as in "pzComputeAppliesToClass--(PublicAPI,ClipboardPage)", while the
 * parameter pairs and return type texts carry fully qualified names. The wrappers pass the
 * simple-name key, so that is the string that has to match.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-IntegrationEngine",
	"DEFAULT",
	"pega_integrationengine_default",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pzComputeAppliesToClass--(PublicAPI,ClipboardPage)",
			"pzComputeAppliesToClass",
			"pzComputeAppliesToClass",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-IntegrationEngine", "08_01_01", "com.belvarex.generated.pzComputeAppliesToClass_080101_6854424880840924463", "Final")},
			new String[] {"java.lang.String"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"stepPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzComputeCompositePropClass--(PublicAPI,ClipboardPage,String)",
			"pzComputeCompositePropClass",
			"pzComputeCompositePropClass",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-IntegrationEngine", "08_01_01", "com.belvarex.generated.pzComputeCompositePropClass_080101__1931285043873462489", "Final")},
			new String[] {"java.lang.String"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"stepPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"pageReference", "java.lang.String"}},
			null, 0,
			new String[] {})
	});

static {
	// Must follow the pzMetadata declaration, since static initializers run in textual order.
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


public static final java.lang.String pzComputeAppliesToClass(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage stepPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// tools goes first and stepPage second, in the order of the registered Class array.
	Object[] actualArgs = new Object[] {tools, stepPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_integrationengine_default", "pzComputeAppliesToClass--(PublicAPI,ClipboardPage)", actualArgs);
	// A null result stays null. A non-String result throws ClassCastException.
	return (java.lang.String) pzReturnValue;
}


public static final java.lang.String pzComputeCompositePropClass(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage stepPage, java.lang.String pageReference) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// The three arguments follow the registered order: tools, stepPage, then pageReference as the
	// third, String, entry.
	Object[] actualArgs = new Object[] {tools, stepPage, pageReference};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_integrationengine_default", "pzComputeCompositePropClass--(PublicAPI,ClipboardPage,String)", actualArgs);
	// Same cast rule as above: null passes through, and another type fails with
	// ClassCastException.
	return (java.lang.String) pzReturnValue;
}

}
