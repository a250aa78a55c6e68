/*
 * Provides seven static entry points that forward to separately resolved implementation classes,
 * with mixed return kinds: a String, a ClipboardPage, a boolean and several void calls. All follow
 * one pattern: pack the arguments into an Object array, call LibrarySupport with this class name
 * and the function's signature key, then cast the returned Object to the declared type. The
 * metadata table registered in the static block must list each key with matching parameter
 * classes, because that key is the only link between an entry point and its implementation. Each
 * entry carries its own version string, so the functions here do not share one version.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-UIEngine UIELEMENTMODEL. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_uiengine_uielementmodel {
private static final LogHelper oLog = new LogHelper(pega_uiengine_uielementmodel.class);

/**
 * Each FunctionMetadata lists exactly one implementation triplet (ruleset, version string,
 * implementation class name and the string Final), so each function has a single candidate. Adding
 * another version means adding a triplet to that entry's array. The version strings differ between
 * entries, for example 08_01_01 for pzSaveRecentItem and 08_05_04 for pzFindAndUpdateElement.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-UIEngine",
	"UIELEMENTMODEL",
	"pega_uiengine_uielementmodel",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pxSetNewRuleNameForRecents--(PublicAPI)",
			"pxSetNewRuleNameForRecents",
			"pxSetNewRuleNameForRecents",
			new Class[] {PublicAPI.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pxSetNewRuleNameForRecents_080101_1666945462296944031", "Final")},
			new String[] {"String"},
			new String[][] {{"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzDeleteRecentListItem--(ParameterPage,PublicAPI)",
			"pzDeleteRecentListItem",
			"pzDeleteRecentListItem",
			new Class[] {ParameterPage.class, PublicAPI.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_04_01", "com.belvarex.generated.pzDeleteRecentListItem_080401_3121385561555756165", "Final")},
			new String[] {"void"},
			new String[][] {{"deletePageParams", "ParameterPage"}, {"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetRecentItem--(String,String,int)",
			"pzGetRecentItem",
			"pzGetRecentItem",
			new Class[] {String.class, String.class, int.class},
			com.lanritec.belvarex.pub.clipboard.ClipboardPage.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzGetRecentItem_080301_2503179663545376831", "Final")},
			new String[] {"com.lanritec.belvarex.pub.clipboard.ClipboardPage"},
			new String[][] {{"pyRecordKey", "String"}, {"pyContentID", "String"}, {"pyIndex", "int"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzSaveRecentItem--(PublicAPI)",
			"pzSaveRecentItem",
			"pzSaveRecentItem",
			new Class[] {PublicAPI.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzSaveRecentItem_080101_8726039103588584767", "Final")},
			new String[] {"boolean"},
			new String[][] {{"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxRecents--(ClipboardPage,String)",
			"pxRecents",
			"pxRecents",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pxRecents_080101__1199995953709407987", "Final")},
			new String[] {"void"},
			new String[][] {{"pg_recentPage", "ClipboardPage"}, {"recentAction", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzFindAndUpdateElement--(PublicAPI)",
			"pzFindAndUpdateElement",
			"pzFindAndUpdateElement",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_05_04", "com.belvarex.generated.pzFindAndUpdateElement_080504_5993642406662057512", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzAddUpdateRecentItem--(String)",
			"pzAddUpdateRecentItem",
			"pzAddUpdateRecentItem",
			new Class[] {java.lang.String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzAddUpdateRecentItem_080301_3689137665667226777", "Final")},
			new String[] {"void"},
			new String[][] {{"pg_RecentPrimary", "java.lang.String"}},
			null, 0,
			new String[] {})
	});

static {
	// Runs at class initialization, after pzMetadata is assigned, because static initializers run
	// top to bottom.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Must stay equal to the library name given to the pzMetadata constructor.
	return "UIELEMENTMODEL";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * The String cast passes a null result through as null; a result of any other type fails with
 * ClassCastException at the return.
 */
public static final String pxSetNewRuleNameForRecents(PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_uielementmodel", "pxSetNewRuleNameForRecents--(PublicAPI)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Arguments go in the order ParameterPage, then PublicAPI. That matches the key and the Class
 * array, and all three must agree if the parameters are ever reordered.
 */
public static final void pzDeleteRecentListItem(ParameterPage deletePageParams, PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {deletePageParams, tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_uielementmodel", "pzDeleteRecentListItem--(ParameterPage,PublicAPI)", actualArgs);
}

/**
 * pyIndex is autoboxed to Integer when placed in the Object array, while the metadata records the
 * primitive int.class and the key spells it int. The result is cast to ClipboardPage, so a null
 * from the implementation reaches the caller as null.
 */
public static final com.lanritec.belvarex.pub.clipboard.ClipboardPage pzGetRecentItem(String pyRecordKey, String pyContentID, int pyIndex) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pyRecordKey, pyContentID, pyIndex};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_uielementmodel", "pzGetRecentItem--(String,String,int)", actualArgs);
	return (com.lanritec.belvarex.pub.clipboard.ClipboardPage) pzReturnValue;
}

/**
 * Unboxing means a null result throws NullPointerException and a non-Boolean result throws
 * ClassCastException, so the implementation must return a Boolean. For example, Boolean.TRUE from
 * the implementation returns true here.
 */
public static final boolean pzSaveRecentItem(PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_uielementmodel", "pzSaveRecentItem--(PublicAPI)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}


/**
 * Both arguments are passed through as given; recentAction is not checked here, so any validation
 * of its value happens in the resolved implementation or nowhere.
 */
public static final void pxRecents(com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_recentPage, String recentAction) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pg_recentPage, recentAction};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_uielementmodel", "pxRecents--(ClipboardPage,String)", actualArgs);
}

/**
 * The parameter uses the fully qualified PublicAPI even though the type is imported; the key still
 * uses the short name PublicAPI.
 */
public static final void pzFindAndUpdateElement(com.lanritec.belvarex.pub.runtime.PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_uielementmodel", "pzFindAndUpdateElement--(PublicAPI)", actualArgs);
}

/**
 * The key uses the short name String, while this entry's parameter-name pair spells
 * java.lang.String. The dispatch string must copy the key, not that pair.
 */
public static final void pzAddUpdateRecentItem(java.lang.String pg_RecentPrimary) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pg_RecentPrimary};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_uielementmodel", "pzAddUpdateRecentItem--(String)", actualArgs);
}

}
