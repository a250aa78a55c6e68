/*
 * Exposes the no-argument function RegisterHandler as a static boolean method that forwards
 * through LibrarySupport to whichever implementing class is resolved at run time. When the class
 * initializes, pzMetadata is built and the static block registers it, in that order. The wrapper
 * identifies the library by the string "pega_decisionengine_pulseextension" and the function by
 * the key "RegisterHandler--()". That key must match the metadata entry exactly.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-DecisionEngine PULSEEXTENSION. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_decisionengine_pulseextension {
private static final LogHelper oLog = new LogHelper(pega_decisionengine_pulseextension.class);

/**
 * The single entry has no parameters and a boolean.class result, so its parameter-pair array is
 * empty.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-DecisionEngine",
	"PULSEEXTENSION",
	"pega_decisionengine_pulseextension",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("RegisterHandler--()",
			"RegisterHandler",
			"RegisterHandler",
			new Class[] {},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-DecisionEngine", "08_04_01", "com.belvarex.generated.RegisterHandler_080401__3854168420768270370", "Final")},
			new String[] {"boolean"},
			new String[][] {},
			null, 0,
			new String[] {})
	});

static {
	// Must remain below the pzMetadata field, because static initializers execute in textual
	// order.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "PULSEEXTENSION";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}


public static final boolean RegisterHandler() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_decisionengine_pulseextension", "RegisterHandler--()", actualArgs);
	// The reflective call must return a non-null Boolean. Null fails the unboxing with
	// NullPointerException, and another type fails with ClassCastException.
	return ((Boolean) pzReturnValue).booleanValue();
}

}
