/*
 * Exposes one static entry point that takes a ClipboardProperty, a String and a HashStringMap and
 * returns nothing, and forwards the call through LibrarySupport to the implementation class
 * recorded in the metadata. The library is registered during class initialization, which always
 * happens before the first call to the entry point, and no other state is kept.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-WB DEFAULT. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_wb_default {
private static final LogHelper oLog = new LogHelper(pega_wb_default.class);

/**
 * The parameter-name pairs record fully qualified type names, while the key uses the short names
 * ClipboardProperty, String and HashStringMap; the dispatch call must repeat the key form.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-WB",
	"DEFAULT",
	"pega_wb_default",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pxAddGuardrailMessage--(ClipboardProperty,String,HashStringMap)",
			"pxAddGuardrailMessage",
			"pxAddGuardrailMessage",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, java.lang.String.class, com.lanritec.belvarex.pub.util.HashStringMap.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-WB", "08_01_01", "com.belvarex.generated.pxAddGuardrailMessage_080101__1337272029506519938", "Final")},
			new String[] {"void"},
			new String[][] {{"addToProperty", "com.lanritec.belvarex.pub.clipboard.ClipboardProperty"}, {"ruleMessageName", "java.lang.String"}, {"messageParameters", "com.lanritec.belvarex.pub.util.HashStringMap"}},
			null, 0,
			new String[] {})
	});

static {
	// Runs after pzMetadata is assigned, because static initializers run in source order.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Must stay equal to the library name given to the pzMetadata constructor.
	return "DEFAULT";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * Arguments are packed in the order property, message name, parameters. That order must match both
 * the Class array and the key, and none of the arguments is checked for null here.
 */
public static final void pxAddGuardrailMessage(com.lanritec.belvarex.pub.clipboard.ClipboardProperty addToProperty, java.lang.String ruleMessageName, com.lanritec.belvarex.pub.util.HashStringMap messageParameters) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {addToProperty, ruleMessageName, messageParameters};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_wb_default", "pxAddGuardrailMessage--(ClipboardProperty,String,HashStringMap)", actualArgs);
}

}
