/*
 * Exposes one function, pxRegisterHandler, which takes two Strings and returns a boolean, as a
 * static wrapper that dispatches through LibrarySupport. Unlike the sibling libraries, this class
 * also declares three shared static fields and lists them by name and type in the metadata's
 * LibStatics array. Registration happens in the static initializer on first load, so calling the
 * wrapper always finds the library registered.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-RULES PULSE. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_rules_pulse {
private static final LogHelper oLog = new LogHelper(pega_rules_pulse.class);

/**
 * These protected statics are visible to subclasses and to classes in this package. They start as
 * null and two empty HashMaps, and their names must match the LibStatics entries in pzMetadata.
 */
protected static Class[] ARG_TYPES = null;
protected static java.util.Map REGISTERED_LIBRARIES = new java.util.HashMap();
protected static java.util.Map REGISTERED_TYPES = new java.util.HashMap();

/**
 * The LibStatics entries name ARG_TYPES, REGISTERED_LIBRARIES and REGISTERED_TYPES together with
 * their declared types, so renaming one of those fields requires changing its entry too.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-RULES",
	"PULSE",
	"pega_rules_pulse",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {new LibraryMetadata.LibStatics("ARG_TYPES", new LibraryMetadata.LibStatics.LibStaticDataType("Class[]", Class[].class)),
		new LibraryMetadata.LibStatics("REGISTERED_LIBRARIES", new LibraryMetadata.LibStatics.LibStaticDataType("java.util.Map", java.util.Map.class)),
		new LibraryMetadata.LibStatics("REGISTERED_TYPES", new LibraryMetadata.LibStatics.LibStaticDataType("java.util.Map", java.util.Map.class))},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pxRegisterHandler--(String,String)",
			"pxRegisterHandler",
			"pxRegisterHandler",
			new Class[] {String.class, String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.pxRegisterHandler_080101__4306471691353531513", "Final")},
			new String[] {"boolean"},
			new String[][] {{"rulesetName", "String"}, {"pulseType", "String"}},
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
	return "PULSE";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * The Boolean result is unboxed, so a null from the invoked implementation throws
 * NullPointerException here rather than returning false.
 */
public static final boolean pxRegisterHandler(String rulesetName, String pulseType) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {rulesetName, pulseType};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_pulse", "pxRegisterHandler--(String,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

}
