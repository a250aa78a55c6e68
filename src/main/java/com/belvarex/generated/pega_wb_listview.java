/*
 * Exposes the LISTVIEW function library as a static Java method whose body does no work of its
 * own. When the class initializes, pzMetadata is built first, describing the library and its one
 * function. The static block then registers pzMetadata with LibrarySupport. A call to
 * callContentActivity packs its arguments into an Object array and passes them to LibrarySupport,
 * together with this class's name and a signature key. LibrarySupport then resolves and invokes
 * the implementation.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-WB LISTVIEW. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_wb_listview {
private static final LogHelper oLog = new LogHelper(pega_wb_listview.class);

/**
 * The arguments are the ruleset, the library name, this class's name, three empty arrays, and one
 * FunctionMetadata per function. Each entry holds the signature key, the function name twice, the
 * parameter Class objects and the return Class (Void.class for a void result). It also holds a
 * triplet naming the implementing class, the return type name, the parameter name/type pairs, and
 * trailing defaults.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-WB",
	"LISTVIEW",
	"pega_wb_listview",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {		new LibraryMetadata.FunctionMetadata("callContentActivity--(String,String,ClipboardPage,String,boolean,PublicAPI)",
			"callContentActivity",
			"callContentActivity",
			new Class[] {String.class, String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, String.class, boolean.class, com.lanritec.belvarex.pub.runtime.PublicAPI.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-WB", "08_01_01", "com.belvarex.generated.callContentActivity_080101_5151693915626284150", "Final")},
			new String[] {"void"},
			new String[][] {{"strClassName", "String"}, {"strActivityName", "String"}, {"pgContentPage", "ClipboardPage"}, {"strContentPageName", "String"}, {"bRestorePage", "boolean"}, {"tools", "PublicAPI"}},
			null, 0,
			new String[] {})
	});

static {
	// Static initializers run in textual order, so pzMetadata is already assigned here. Moving
	// this block above the field would pass null.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Must stay equal to the second LibraryMetadata argument above.
	return "LISTVIEW";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}


/**
 * bRestorePage is autoboxed to Boolean inside actualArgs. The key string is identical to the
 * FunctionMetadata key above, and the two must be edited together. Any failure to find the
 * function surfaces as the declared LibraryFunctionNotFoundException.
 */
public static final void callContentActivity(String strClassName, String strActivityName, com.lanritec.belvarex.pub.clipboard.ClipboardPage pgContentPage, String strContentPageName, boolean bRestorePage, com.lanritec.belvarex.pub.runtime.PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strClassName, strActivityName, pgContentPage, strContentPageName, bRestorePage, tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_wb_listview", "callContentActivity--(String,String,ClipboardPage,String,boolean,PublicAPI)", actualArgs);
}
}
