/*
 * Exposes the MAPTO library's one function, parseAlertFormattedDate, under the PegaAES ruleset as
 * a static Java method. Class initialization builds pzMetadata and registers it with
 * LibrarySupport. The wrapper forwards four arguments and turns the returned Object into a
 * primitive boolean.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library PegaAES MAPTO. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pegaaes_mapto {
private static final LogHelper oLog = new LogHelper(pegaaes_mapto.class);

/**
 * The ruleset is PegaAES, and the triplet's ruleset, version string and implementing class name
 * differ from those in the Pega-WB libraries. The parameter types are fully qualified in the
 * name/type pairs but given as simple names in the key.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"PegaAES",
	"MAPTO",
	"pegaaes_mapto",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("parseAlertFormattedDate--(PublicAPI,ClipboardPage,String,String)",
			"parseAlertFormattedDate",
			"parseAlertFormattedDate",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class, java.lang.String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.parseAlertFormattedDate_090101__3731008152306457943", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"primaryPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"targetPageRef", "java.lang.String"}, {"inputValue", "java.lang.String"}},
			null, 0,
			new String[] {})
	});

static {
	// Must run after the pzMetadata initializer, which source order guarantees.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Must match the second LibraryMetadata argument.
	return "MAPTO";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}


/**
 * The arguments are packed in the order tools, primaryPage, targetPageRef, inputValue, matching
 * the metadata Class array. The Boolean result is unboxed, so a null result throws
 * NullPointerException.
 */
public static final boolean parseAlertFormattedDate(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage primaryPage, java.lang.String targetPageRef, java.lang.String inputValue) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, primaryPage, targetPageRef, inputValue};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_mapto", "parseAlertFormattedDate--(PublicAPI,ClipboardPage,String,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

}
