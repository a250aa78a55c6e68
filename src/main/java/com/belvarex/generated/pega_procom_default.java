/*
 * Registers the DEFAULT library's metadata when the class initialises and exposes addToNow, a
 * single static method that forwards its four String arguments through LibrarySupport and returns
 * the String result. The key and argument order used in addToNow must match the only
 * FunctionMetadata entry in pzMetadata.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-ProCom DEFAULT. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_procom_default {
private static final LogHelper oLog = new LogHelper(pega_procom_default.class);

/**
 * This field is declared before the static block, so it is already built when registration runs.
 * Its one entry lists four String parameters in the order days, hours, minutes, seconds, which is
 * the order addToNow puts them into actualArgs.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-ProCom",
	"DEFAULT",
	"pega_procom_default",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("addToNow--(String,String,String,String)",
			"addToNow",
			"addToNow",
			new Class[] {java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_01_01", "com.belvarex.generated.addToNow_080101_4511654509945020142", "Final")},
			new String[] {"java.lang.String"},
			new String[][] {{"days", "java.lang.String"}, {"hours", "java.lang.String"}, {"minutes", "java.lang.String"}, {"seconds", "java.lang.String"}},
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
	return "DEFAULT";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * The amounts arrive as Strings, not numbers, and are forwarded unconverted. The cast returns a
 * null result as null.
 */
public static final java.lang.String addToNow(java.lang.String days, java.lang.String hours, java.lang.String minutes, java.lang.String seconds) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {days, hours, minutes, seconds};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_default", "addToNow--(String,String,String,String)", actualArgs);
	return (java.lang.String) pzReturnValue;
}

}
