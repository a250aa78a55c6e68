/*
 * Exposes two boolean functions of the SETTINGS library that take no arguments, as static methods
 * that find and call their implementation at run time. Class initialisation builds pzMetadata and
 * registers it with LibrarySupport. Each method then passes its library name, its signature key
 * and an empty argument array to LibrarySupport, and unboxes the Boolean that comes back.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-RULES SETTINGS. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_rules_settings {
private static final LogHelper oLog = new LogHelper(pega_rules_settings.class);

/**
 * Each entry opens with its signature key: the function name, then "--", then the parameter types.
 * The matching method below passes that key to LibrarySupport letter for letter, so the two texts
 * must change together.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-RULES",
	"SETTINGS",
	"pega_rules_settings",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("IsFlowDebuggerEnabled--()",
			"IsFlowDebuggerEnabled",
			"IsFlowDebuggerEnabled",
			new Class[] {},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.IsFlowDebuggerEnabled_080101_6057530077095347954", "Yes")},
			new String[] {"boolean"},
			new String[][] {},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("IsPortalUser--()",
			"IsPortalUser",
			"IsPortalUser",
			new Class[] {},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.IsPortalUser_080101__5341183023860920352", "Final")},
			new String[] {"boolean"},
			new String[][] {},
			null, 0,
			new String[] {})
	});

static {
	// Runs once, at class initialisation, which the first call of any static method here triggers.
	// It sits below the field because static initialisers run in textual order, so pzMetadata
	// already exists when it is registered.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "SETTINGS";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

public static final boolean IsFlowDebuggerEnabled() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_settings", "IsFlowDebuggerEnabled--()", actualArgs);
	// A null result makes booleanValue() throw NullPointerException; a result that is not a
	// Boolean throws ClassCastException.
	return ((Boolean) pzReturnValue).booleanValue();
}

public static final boolean IsPortalUser() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_settings", "IsPortalUser--()", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

}
