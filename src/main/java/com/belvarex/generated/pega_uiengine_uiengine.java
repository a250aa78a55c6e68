/*
 * Offers five static entry points that take ClipboardPage inputs and return a String, a raw Map or
 * a boolean. Each one forwards through LibrarySupport to an implementation class found by its
 * signature key. Four functions take one page; pzMatchesGridFilterCriteria also takes a Map.
 * Results come back as Object and are cast to the declared type, and maps are returned raw, so
 * callers get no typing of keys or values.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import java.util.Map;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-UIEngine UIENGINE. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_uiengine_uiengine {
private static final LogHelper oLog = new LogHelper(pega_uiengine_uiengine.class);

/**
 * Three entries return Map.class and record the return name Map. pzMatchesGridFilterCriteria is
 * the only entry with two parameters, and its key lists ClipboardPage,Map in the same order as its
 * Class array.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-UIEngine",
	"UIENGINE",
	"pega_uiengine_uiengine",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pzGetAnimationsJSONString--(ClipboardPage)",
			"pzGetAnimationsJSONString",
			"pzGetAnimationsJSONString",
			new Class[] {ClipboardPage.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzGetAnimationsJSONString_080301_8660313765188118818", "Final")},
			new String[] {"String"},
			new String[][] {{"pgActionAPI", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetRDClassesMap--(ClipboardPage)",
			"pzGetRDClassesMap",
			"pzGetRDClassesMap",
			new Class[] {ClipboardPage.class},
			Map.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGetRDClassesMap_080101_6422712318290003457", "Final")},
			new String[] {"Map"},
			new String[][] {{"pg_RDPage", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetRDFunctionsMap--(ClipboardPage)",
			"pzGetRDFunctionsMap",
			"pzGetRDFunctionsMap",
			new Class[] {ClipboardPage.class},
			Map.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGetRDFunctionsMap_080101__273596855312812638", "Final")},
			new String[] {"Map"},
			new String[][] {{"pg_RDPage", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzPopulateSelectedValues--(ClipboardPage)",
			"pzPopulateSelectedValues",
			"pzPopulateSelectedValues",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Map.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzPopulateSelectedValues_080101__3428464647136286125", "Final")},
			new String[] {"Map"},
			new String[][] {{"gFCritPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzMatchesGridFilterCriteria--(ClipboardPage,Map)",
			"pzMatchesGridFilterCriteria",
			"pzMatchesGridFilterCriteria",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.util.Map.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzMatchesGridFilterCriteria_080101_8351247962910017017", "Final")},
			new String[] {"boolean"},
			new String[][] {{"filterDataSource", "ClipboardPage"}, {"selUniqMap", "Map"}},
			null, 0,
			new String[] {})
	});

static {
	// Registers the library during class initialization, after pzMetadata is assigned, since
	// static initializers run in source order.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Must match the second argument of the pzMetadata constructor.
	return "UIENGINE";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * The String cast passes a null result through unchanged and throws ClassCastException for any
 * other type.
 */
public static final String pzGetAnimationsJSONString(ClipboardPage pgActionAPI) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgActionAPI};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_uiengine", "pzGetAnimationsJSONString--(ClipboardPage)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Returns the raw Map exactly as the implementation produced it; this method neither copies nor
 * wraps it.
 */
public static final Map pzGetRDClassesMap(ClipboardPage pg_RDPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pg_RDPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_uiengine", "pzGetRDClassesMap--(ClipboardPage)", actualArgs);
	return (Map) pzReturnValue;
}

/**
 * Identical to pzGetRDClassesMap except for the key string, and therefore the implementation that
 * key selects.
 */
public static final Map pzGetRDFunctionsMap(ClipboardPage pg_RDPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pg_RDPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_uiengine", "pzGetRDFunctionsMap--(ClipboardPage)", actualArgs);
	return (Map) pzReturnValue;
}

/**
 * The parameter names ClipboardPage by full path although the class is imported; both forms refer
 * to the same type, and the key uses the short one.
 */
public static final Map pzPopulateSelectedValues(com.lanritec.belvarex.pub.clipboard.ClipboardPage gFCritPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {gFCritPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_uiengine", "pzPopulateSelectedValues--(ClipboardPage)", actualArgs);
	return (Map) pzReturnValue;
}


/**
 * Both arguments are passed unchanged. The boolean comes from unboxing the returned Object, so a
 * null or non-Boolean result throws an exception rather than yielding false.
 */
public static final boolean pzMatchesGridFilterCriteria(com.lanritec.belvarex.pub.clipboard.ClipboardPage filterDataSource, java.util.Map selUniqMap) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {filterDataSource, selUniqMap};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_uiengine", "pzMatchesGridFilterCriteria--(ClipboardPage,Map)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}
}
