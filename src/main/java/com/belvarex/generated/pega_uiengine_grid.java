/*
 * Dispatches five library functions. Each static method boxes its arguments into an Object[] and
 * passes it, together with the class name string and its own signature key, to
 * LibrarySupport.resolveAndInvokeFunctionViaReflection. pzMetadata lists the same five keys and is
 * registered from the static block when the class initializes. Two of the functions are declared
 * void, so their callers get no value back; the other three cast the result to String.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.priv.LogHelper;
import java.util.HashMap;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-UIEngine GRID. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_uiengine_grid {
private static final LogHelper oLog = new LogHelper(pega_uiengine_grid.class);

/**
 * getTotalRecords and pzMigrateGridRightClickAction declare Void.class as their return Class and
 * "void" as their return type string. The fourth TripletMetadata string is Yes for getTotalRecords
 * and Final for the other three entries.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-UIEngine",
	"GRID",
	"pega_uiengine_grid",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("getTotalRecords--(String,String,ClipboardPage)",
			"getTotalRecords",
			"getTotalRecords",
			new Class[] {String.class, String.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.getTotalRecords_080101_8384039937191731638", "Yes")},
			new String[] {"void"},
			new String[][] {{"uniqueGridId", "String"}, {"strPageListProperty", "String"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetPropertyClassName--(HashMap)",
			"pzGetPropertyClassName",
			"pzGetPropertyClassName",
			new Class[] {HashMap.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGetPropertyClassName_080101__1389630301490345884", "Final")},
			new String[] {"String"},
			new String[][] {{"paramsMap", "HashMap"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzMigrateGridRightClickAction--(ClipboardPage)",
			"pzMigrateGridRightClickAction",
			"pzMigrateGridRightClickAction",
			new Class[] {ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzMigrateGridRightClickAction_080101__2605091699175682257", "Final")},
			new String[] {"void"},
			new String[][] {{"gridPropsPage", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzNormalizeKey--(String)",
			"pzNormalizeKey",
			"pzNormalizeKey",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzNormalizeKey_080101_1841053769490060450", "Final")},
			new String[] {"String"},
			new String[][] {{"strPropValue", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzResolveReportPageName--(String,boolean)",
			"pzResolveReportPageName",
			"pzResolveReportPageName",
			new Class[] {String.class, boolean.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzResolveReportPageName_080101__3007649317588857886", "Final")},
			new String[] {"String"},
			new String[][] {{"ReportPageToResolve", "String"}, {"bResolvePage", "boolean"}},
			null, 0,
			new String[] {})
	});

static {
	// Registers the table once, at class initialization. The field above is initialized first in
	// textual order, so it is already non-null when this line reads it.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Must stay equal to the second LibraryMetadata string.
	return "GRID";
}

/**
 * Returns the registered instance itself.
 */
public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * This method is declared void, so nothing the dispatch returns reaches the caller. Any output has
 * to come back through shared state or through the objects passed in, such as pyGenJava.
 */
public static final void getTotalRecords(String uniqueGridId, String strPageListProperty, ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {uniqueGridId, strPageListProperty, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_grid", "getTotalRecords--(String,String,ClipboardPage)", actualArgs);
}

/**
 * paramsMap travels by reference as the only element of the array. A null map is packed as a null
 * element and is not rejected here.
 */
public static final String pzGetPropertyClassName(HashMap paramsMap) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {paramsMap};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_grid", "pzGetPropertyClassName--(HashMap)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Returns nothing; the caller's gridPropsPage is the array's only element.
 */
public static final void pzMigrateGridRightClickAction(ClipboardPage gridPropsPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {gridPropsPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_grid", "pzMigrateGridRightClickAction--(ClipboardPage)", actualArgs);
}

/**
 * Takes one String and returns one String. A null result comes back through the cast as null.
 */
public static final String pzNormalizeKey(String strPropValue) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strPropValue};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_grid", "pzNormalizeKey--(String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * bResolvePage is boxed, so false arrives as Boolean.FALSE at index 1.
 */
public static final String pzResolveReportPageName(String ReportPageToResolve, boolean bResolvePage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {ReportPageToResolve, bResolvePage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_grid", "pzResolveReportPageName--(String,boolean)", actualArgs);
	return (String) pzReturnValue;
}

}
