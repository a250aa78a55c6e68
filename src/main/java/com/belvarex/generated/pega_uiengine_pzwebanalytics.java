/*
 * Exposes one static entry point that takes a single ClipboardPage and returns nothing, and
 * forwards it to an implementation class chosen through LibrarySupport. The metadata table is
 * registered during class initialization, so the library is known before the entry point's first
 * call.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-UIEngine PZWEBANALYTICS. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_uiengine_pzwebanalytics {
private static final LogHelper oLog = new LogHelper(pega_uiengine_pzwebanalytics.class);

/**
 * Holds a single FunctionMetadata entry. Its Class array names ClipboardPage by full package path,
 * while the key and the parameter-name pair use the short name, the form the dispatch string below
 * repeats.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-UIEngine",
	"PZWEBANALYTICS",
	"pega_uiengine_pzwebanalytics",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {		new LibraryMetadata.FunctionMetadata("pzMoveConfigToPortalPage--(ClipboardPage)",
			"pzMoveConfigToPortalPage",
			"pzMoveConfigToPortalPage",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzMoveConfigToPortalPage_080101_9167583103482767200", "Final")},
			new String[] {"void"},
			new String[][] {{"stepPage", "ClipboardPage"}},
			null, 0,
			new String[] {})
	});

static {
	// Static initializers run in source order, so this runs after pzMetadata is assigned.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "PZWEBANALYTICS";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}


/**
 * Builds a one-element argument array and dispatches it by the key
 * pzMoveConfigToPortalPage--(ClipboardPage). stepPage is passed through without any null check.
 */
public static final void pzMoveConfigToPortalPage(com.lanritec.belvarex.pub.clipboard.ClipboardPage stepPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {stepPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzwebanalytics", "pzMoveConfigToPortalPage--(ClipboardPage)", actualArgs);
}
}
