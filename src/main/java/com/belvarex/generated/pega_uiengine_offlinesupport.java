/*
 * Gives callers a typed static call for one function that takes no arguments and yields a boolean,
 * and registers that function's description with LibrarySupport. Loading the class builds
 * pzMetadata first, then the static block registers it. pzIsForOfflineTemplate sends the library
 * key, its signature key and an empty argument array to LibrarySupport, then unboxes the Boolean
 * it gets back.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-UIEngine OFFLINESUPPORT. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_uiengine_offlinesupport {
private static final LogHelper oLog = new LogHelper(pega_uiengine_offlinesupport.class);

/**
 * The third string equals this class's simple name and is the library key the wrapper below sends.
 * The single entry's key string is repeated word for word in that wrapper.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-UIEngine",
	"OFFLINESUPPORT",
	"pega_uiengine_offlinesupport",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pzIsForOfflineTemplate--()",
			"pzIsForOfflineTemplate",
			"pzIsForOfflineTemplate",
			new Class[] {},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzIsForOfflineTemplate_080101__7816310995441024724", "Final")},
			new String[] {"boolean"},
			new String[][] {},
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
	return "OFFLINESUPPORT";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

public static final boolean pzIsForOfflineTemplate() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_offlinesupport", "pzIsForOfflineTemplate--()", actualArgs);
	// A null result throws NullPointerException when unboxed, and a result that is not a Boolean
	// throws ClassCastException.
	return ((Boolean) pzReturnValue).booleanValue();
}

}
