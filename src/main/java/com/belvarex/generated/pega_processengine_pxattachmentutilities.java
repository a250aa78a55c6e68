/*
 * Exposes the PXATTACHMENTUTILITIES library's single function, pzGetTempAttachmentLifeInSeconds,
 * as a static wrapper. Class initialisation builds and registers its LibraryMetadata before the
 * wrapper can run, and the wrapper forwards its PublicAPI argument by reflection through
 * LibrarySupport and unboxes the int result.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-ProcessEngine PXATTACHMENTUTILITIES. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_processengine_pxattachmentutilities {
private static final LogHelper oLog = new LogHelper(pega_processengine_pxattachmentutilities.class);

/**
 * Describes one function that takes a PublicAPI and returns int.class, so LibrarySupport hands its
 * result back as an Integer.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-ProcessEngine",
	"PXATTACHMENTUTILITIES",
	"pega_processengine_pxattachmentutilities",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pzGetTempAttachmentLifeInSeconds--(PublicAPI)",
			"pzGetTempAttachmentLifeInSeconds",
			"pzGetTempAttachmentLifeInSeconds",
			new Class[] {PublicAPI.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_05_01", "com.belvarex.generated.pzGetTempAttachmentLifeInSeconds_080501__2356997606696634964", "Final")},
			new String[] {"int"},
			new String[][] {{"tools", "PublicAPI"}},
			null, 0,
			new String[] {})
	});

static {
	// Runs after pzMetadata is assigned because static initialisers execute in textual order.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "PXATTACHMENTUTILITIES";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * Dispatches under the library key and the "pzGetTempAttachmentLifeInSeconds--(PublicAPI)"
 * signature key, both of which must match pzMetadata exactly.
 */
public static final int pzGetTempAttachmentLifeInSeconds(PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_pxattachmentutilities", "pzGetTempAttachmentLifeInSeconds--(PublicAPI)", actualArgs);
	// Unboxing throws NullPointerException on a null result and ClassCastException on anything
	// other than an Integer.
	return ((Integer) pzReturnValue).intValue();
}

}
