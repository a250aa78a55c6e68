/*
 * Wraps pyGetDynamicSystemSettings as a static method. The method passes its PublicAPI and two
 * String arguments through LibrarySupport to the implementation chosen at run time, and returns
 * the result as a String. pzMetadata is built and then registered during class initialization. The
 * wrapper refers to the library by the string "pega_decisionengine_dsmutils" and to the function
 * by the exact key listed in that metadata.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-DecisionEngine DSMUTILS. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_decisionengine_dsmutils {
private static final LogHelper oLog = new LogHelper(pega_decisionengine_dsmutils.class);

/**
 * The parameter pairs tools, aOwningRuleset and aKey follow the same order as the Class array and
 * as actualArgs in the wrapper. These three must be changed together.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-DecisionEngine",
	"DSMUTILS",
	"pega_decisionengine_dsmutils",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pyGetDynamicSystemSettings--(PublicAPI,String,String)",
			"pyGetDynamicSystemSettings",
			"pyGetDynamicSystemSettings",
			new Class[] {PublicAPI.class, String.class, String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-DecisionEngine", "08_01_01", "com.belvarex.generated.pyGetDynamicSystemSettings_080101__3745911660980594451", "Yes")},
			new String[] {"String"},
			new String[][] {{"tools", "PublicAPI"}, {"aOwningRuleset", "String"}, {"aKey", "String"}},
			null, 0,
			new String[] {})
	});

static {
	// Placed after pzMetadata's initializer so that the field is already set when it is
	// registered.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "DSMUTILS";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

public static final String pyGetDynamicSystemSettings(PublicAPI tools, String aOwningRuleset, String aKey) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// Arguments go in declaration order (tools, aOwningRuleset, aKey), matching the three Class
	// entries registered for this key.
	Object[] actualArgs = new Object[] {tools, aOwningRuleset, aKey};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_decisionengine_dsmutils", "pyGetDynamicSystemSettings--(PublicAPI,String,String)", actualArgs);
	// A null result stays null through the cast. Any non-String result throws ClassCastException.
	return (String) pzReturnValue;
}

}
