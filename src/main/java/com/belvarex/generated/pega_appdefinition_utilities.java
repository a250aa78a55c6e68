/*
 * Exposes two static wrappers, RemoveDeletedObjects and pxGetStepPageReference. Each packs its
 * arguments into an Object array and passes them to LibrarySupport, together with this library's
 * class-name string and the function's signature key. The static block registers pzMetadata as the
 * class initializes, so the library is known to LibrarySupport before either wrapper runs through
 * this class. Every key the wrappers pass must equal the first string of a FunctionMetadata entry
 * below.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-AppDefinition UTILITIES. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_appdefinition_utilities {
private static final LogHelper oLog = new LogHelper(pega_appdefinition_utilities.class);

/**
 * Each key is the function name, then "--", then the simple parameter type names in parentheses,
 * as in "RemoveDeletedObjects--(ClipboardProperty)". The {"pListToAdd", "ClipboardProperty"} pair
 * lines up with the single Class entry. The void function records Void.class as its return class
 * and "void" as its return type text.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-AppDefinition",
	"UTILITIES",
	"pega_appdefinition_utilities",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("RemoveDeletedObjects--(ClipboardProperty)",
			"RemoveDeletedObjects",
			"RemoveDeletedObjects",
			new Class[] {ClipboardProperty.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-AppDefinition", "08_01_01", "com.belvarex.generated.RemoveDeletedObjects_080101__5072616948034314457", "Yes")},
			new String[] {"void"},
			new String[][] {{"pListToAdd", "ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxGetStepPageReference--()",
			"pxGetStepPageReference",
			"pxGetStepPageReference",
			new Class[] {},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-AppDefinition", "08_01_01", "com.belvarex.generated.pxGetStepPageReference_080101_7321281174641851825", "Final")},
			new String[] {"String"},
			new String[][] {},
			null, 0,
			new String[] {})
	});

static {
	// Must stay after the pzMetadata declaration, since static initializers run in textual order.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "UTILITIES";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * Declared void, so whatever the resolved function yields is stored in pzReturnValue and then
 * dropped.
 */
public static final void RemoveDeletedObjects(ClipboardProperty pListToAdd) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// The caller's ClipboardProperty goes in as the only element, matching the one-entry Class
	// array registered for this key.
	Object[] actualArgs = new Object[] {pListToAdd};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_appdefinition_utilities", "RemoveDeletedObjects--(ClipboardProperty)", actualArgs);
}

public static final String pxGetStepPageReference() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_appdefinition_utilities", "pxGetStepPageReference--()", actualArgs);
	// A null result passes through the String cast unchanged. A non-String result fails with
	// ClassCastException.
	return (String) pzReturnValue;
}

}
