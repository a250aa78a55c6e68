/*
 * Exposes pxGetPRConfigOrDynamicSystemSetting as a static method taking a name and a defaultValue
 * string. It forwards both through LibrarySupport to the implementation resolved at run time and
 * returns the result as a String. Class initialization builds pzMetadata and then registers it.
 * The wrapper passes the library string "pega_decisionengine_vbd" and the function's signature
 * key, and both must match the metadata.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-DecisionEngine VBD. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_decisionengine_vbd {
private static final LogHelper oLog = new LogHelper(pega_decisionengine_vbd.class);

/**
 * The triplet's implementing class name is a literal, independent of the function name, so copy it
 * exactly when editing. The name and defaultValue pairs follow the order of the two String.class
 * entries.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-DecisionEngine",
	"VBD",
	"pega_decisionengine_vbd",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {		new LibraryMetadata.FunctionMetadata("pxGetPRConfigOrDynamicSystemSetting--(String,String)",
			"pxGetPRConfigOrDynamicSystemSetting",
			"pxGetPRConfigOrDynamicSystemSetting",
			new Class[] {String.class, String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-DecisionEngine", "08_01_01", "com.belvarex.generated.pxGetPRConfigOrDynamicSystemSettin_080101_1378339413213024339", "Final")},
			new String[] {"String"},
			new String[][] {{"name", "String"}, {"defaultValue", "String"}},
			null, 0,
			new String[] {})
	});

static {
	// Kept after pzMetadata's initializer so that registration sees the built metadata.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "VBD";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}


public static final String pxGetPRConfigOrDynamicSystemSetting(String name, String defaultValue) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// name comes first and defaultValue second, in the same order as the registered parameter
	// pairs.
	Object[] actualArgs = new Object[] {name, defaultValue};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_decisionengine_vbd", "pxGetPRConfigOrDynamicSystemSetting--(String,String)", actualArgs);
	// A null result stays null through the cast. A non-String result throws ClassCastException.
	return (String) pzReturnValue;
}
}
