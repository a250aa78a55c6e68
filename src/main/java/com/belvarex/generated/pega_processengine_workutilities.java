/*
 * Gives callers static entry points for the eleven functions of the WORKUTILITIES library and
 * routes each call by reflection to the class that implements it. When the class is initialised,
 * it builds one LibraryMetadata holding each function's signature key, Java parameter and return
 * classes, implementing class and parameter names, then registers it with LibrarySupport. Each
 * wrapper puts its arguments into an Object array in declared order and calls
 * LibrarySupport.resolveAndInvokeFunctionViaReflection with the key
 * "pega_processengine_workutilities" and its signature key. It then casts String and boolean
 * results, unboxing the booleans, and discards the results of void functions. Nothing mutable is
 * shared between the wrappers.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-ProcessEngine WORKUTILITIES. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_processengine_workutilities {
private static final LogHelper oLog = new LogHelper(pega_processengine_workutilities.class);

/**
 * Entries follow the same layout throughout: signature key, two name strings, parameter classes,
 * return class, one TripletMetadata naming the implementing class, display return type and
 * parameter name/type pairs. For example, pzMapCases lists ClipboardPage, ClipboardPage and
 * ParameterPage with Void.class, and its key is
 * "pzMapCases--(ClipboardPage,ClipboardPage,ParameterPage)". Only pzGetCaseCreationInfo's
 * TripletMetadata carries a different tag string from the rest.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-ProcessEngine",
	"WORKUTILITIES",
	"pega_processengine_workutilities",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pxGetStatusGroup--(ClipboardProperty)",
			"pxGetStatusGroup",
			"pxGetStatusGroup",
			new Class[] {ClipboardProperty.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.pxGetStatusGroup_080101_1905173665818875538", "Final")},
			new String[] {"String"},
			new String[][] {{"aNewStatus", "ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxGetWorkIcon--(PublicAPI)",
			"pxGetWorkIcon",
			"pxGetWorkIcon",
			new Class[] {PublicAPI.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.pxGetWorkIcon_080101_5542827664773561680", "Final")},
			new String[] {"String"},
			new String[][] {{"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzDetermineDeferWrite--(ClipboardPage)",
			"pzDetermineDeferWrite",
			"pzDetermineDeferWrite",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.pzDetermineDeferWrite_080101__8752003796823697623", "Final")},
			new String[] {"boolean"},
			new String[][] {{"workPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetCaseCreationInfo--(PublicAPI,String,String)",
			"pzGetCaseCreationInfo",
			"pzGetCaseCreationInfo",
			new Class[] {PublicAPI.class, String.class, String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_05_02", "com.belvarex.generated.pzGetCaseCreationInfo_080502_6547836895256325302", "Final")},
			new String[] {"boolean"},
			new String[][] {{"tools", "PublicAPI"}, {"CTClass", "String"}, {"flowType", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzPageNameClean--(PublicAPI,String)",
			"pzPageNameClean",
			"pzPageNameClean",
			new Class[] {PublicAPI.class, String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.pzPageNameClean_080101__8695756065823096508", "Final")},
			new String[] {"String"},
			new String[][] {{"aTools", "PublicAPI"}, {"pageName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzWritesToPROther--(String)",
			"pzWritesToPROther",
			"pzWritesToPROther",
			new Class[] {String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.pzWritesToPROther_080101__5134408550366520348", "Final")},
			new String[] {"boolean"},
			new String[][] {{"workclass", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzAddCaseToMap--(ClipboardPage,ClipboardPage)",
			"pzAddCaseToMap",
			"pzAddCaseToMap",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.pzAddCaseToMap_080101__9123091917191967864", "Final")},
			new String[] {"void"},
			new String[][] {{"pyTopCaseMap", "ClipboardPage"}, {"currentPage", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzHasDependents--(ClipboardPage)",
			"pzHasDependents",
			"pzHasDependents",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.pzHasDependents_080101_5715889662747746600", "Final")},
			new String[] {"boolean"},
			new String[][] {{"currentPage", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzStartDependencies--(String,String,boolean)",
			"pzStartDependencies",
			"pzStartDependencies",
			new Class[] {String.class, String.class, boolean.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.pzStartDependencies_080101__6115149260761837656", "Final")},
			new String[] {"void"},
			new String[][] {{"currentClassName", "String"}, {"dependencyType", "String"}, {"HasAutoStart", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzMapCases--(ClipboardPage,ClipboardPage,ParameterPage)",
			"pzMapCases",
			"pzMapCases",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.runtime.ParameterPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.pzMapCases_080101_3041805523944400485", "Final")},
			new String[] {"void"},
			new String[][] {{"pyTopCaseMap", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"pyCurrentWorkPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"pyCurrentParameterPage", "com.lanritec.belvarex.pub.runtime.ParameterPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzCoveredAreDependent--(ClipboardPage)",
			"pzCoveredAreDependent",
			"pzCoveredAreDependent",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.pzCoveredAreDependent_080101__3025749582451110830", "Final")},
			new String[] {"boolean"},
			new String[][] {{"currentPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {})
	});

static {
	// Static initialisers run top to bottom, so pzMetadata is non-null here, and any wrapper call
	// triggers this registration before its first dispatch.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Returns the second LibraryMetadata argument, not the class-name key the wrappers dispatch
	// under.
	return "WORKUTILITIES";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * Passes the ClipboardProperty itself rather than its value, and returns the implementation's
 * String, with null passed through unchanged.
 */
public static final String pxGetStatusGroup(ClipboardProperty aNewStatus) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aNewStatus};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_workutilities", "pxGetStatusGroup--(ClipboardProperty)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * The only argument is the PublicAPI, so the result depends on what the implementation reads
 * through it.
 */
public static final String pxGetWorkIcon(PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_workutilities", "pxGetWorkIcon--(PublicAPI)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Returns the unboxed Boolean; a null or non-Boolean result throws here rather than defaulting to
 * false.
 */
public static final boolean pzDetermineDeferWrite(com.lanritec.belvarex.pub.clipboard.ClipboardPage workPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {workPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_workutilities", "pzDetermineDeferWrite--(ClipboardPage)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * The two String arguments are passed in the order CTClass then flowType, matching the key
 * "pzGetCaseCreationInfo--(PublicAPI,String,String)".
 */
public static final boolean pzGetCaseCreationInfo(PublicAPI tools, String CTClass, String flowType) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, CTClass, flowType};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_workutilities", "pzGetCaseCreationInfo--(PublicAPI,String,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Returns the implementation's String as is, null included, and a result of any other type raises
 * ClassCastException at the cast.
 */
public static final String pzPageNameClean(PublicAPI aTools, String pageName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aTools, pageName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_workutilities", "pzPageNameClean--(PublicAPI,String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Takes only a class name string, so the call needs neither a PublicAPI nor a page, and the result
 * is unboxed from Boolean.
 */
public static final boolean pzWritesToPROther(String workclass) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {workclass};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_workutilities", "pzWritesToPROther--(String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}


/**
 * Two pages of the same type are distinguished only by position, so swapping the arguments would
 * still dispatch successfully but hand the implementation the pages in the wrong roles.
 */
public static final void pzAddCaseToMap(com.lanritec.belvarex.pub.clipboard.ClipboardPage pyTopCaseMap, com.lanritec.belvarex.pub.clipboard.ClipboardPage currentPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pyTopCaseMap, currentPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_workutilities", "pzAddCaseToMap--(ClipboardPage,ClipboardPage)", actualArgs);
}

/**
 * The Boolean result is unboxed, so the implementation must always return a Boolean and never
 * null.
 */
public static final boolean pzHasDependents(com.lanritec.belvarex.pub.clipboard.ClipboardPage currentPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {currentPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_workutilities", "pzHasDependents--(ClipboardPage)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * HasAutoStart is autoboxed to Boolean in the array while the metadata declares boolean.class, and
 * the Void.class result is discarded.
 */
public static final void pzStartDependencies(String currentClassName, String dependencyType, boolean HasAutoStart) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {currentClassName, dependencyType, HasAutoStart};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_workutilities", "pzStartDependencies--(String,String,boolean)", actualArgs);
}

/**
 * ParameterPage is not imported in this file, hence the fully qualified name; like the other void
 * wrappers, it ignores the returned object.
 */
public static final void pzMapCases(com.lanritec.belvarex.pub.clipboard.ClipboardPage pyTopCaseMap, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyCurrentWorkPage, com.lanritec.belvarex.pub.runtime.ParameterPage pyCurrentParameterPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pyTopCaseMap, pyCurrentWorkPage, pyCurrentParameterPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_workutilities", "pzMapCases--(ClipboardPage,ClipboardPage,ParameterPage)", actualArgs);
}


/**
 * Shares its parameter name and type with pzHasDependents but dispatches under its own signature
 * key, so the two reach different implementing classes.
 */
public static final boolean pzCoveredAreDependent(com.lanritec.belvarex.pub.clipboard.ClipboardPage currentPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {currentPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_workutilities", "pzCoveredAreDependent--(ClipboardPage)", actualArgs);
	// A null or non-Boolean result throws here rather than being treated as false.
	return ((Boolean) pzReturnValue).booleanValue();
}

}
