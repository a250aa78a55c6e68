/*
 * Presents the REPORTCONTENTBUILDER library's eleven functions as static Java methods, each a thin
 * forwarder. Class initialization builds pzMetadata with one FunctionMetadata per function, then
 * the static block registers it with LibrarySupport. Every wrapper copies its parameters, in
 * declaration order, into an Object array. It passes that array with the library class name and
 * its own signature key to LibrarySupport.resolveAndInvokeFunctionViaReflection, then casts the
 * Object result to its declared return type. Primitive booleans are boxed on the way in and
 * unboxed on the way out. No state is kept between calls.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-WB REPORTCONTENTBUILDER. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_wb_reportcontentbuilder {
private static final LogHelper oLog = new LogHelper(pega_wb_reportcontentbuilder.class);

/**
 * Entries appear in the same order as the wrapper methods below. getClassNameAndPropertyName is
 * the only entry with an array return class (String[].class), and its triplet ends in "Yes" where
 * the others end in "Final". getWhereClause and getWhereClause2 have separate keys, so each
 * resolves on its own. Parameter types are written as simple names in some name/type pairs and
 * fully qualified in others, while the keys always use simple names.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-WB",
	"REPORTCONTENTBUILDER",
	"pega_wb_reportcontentbuilder",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {		new LibraryMetadata.FunctionMetadata("getClassNameAndPropertyName--(ClipboardPage,String)",
			"getClassNameAndPropertyName",
			"getClassNameAndPropertyName",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, String.class},
			String[].class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-WB", "08_01_01", "com.belvarex.generated.getClassNameAndPropertyName_080101__7301918108323390332", "Yes")},
			new String[] {"String[]"},
			new String[][] {{"pgListView", "ClipboardPage"}, {"strProperty", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getCriteriaValueType--(String)",
			"getCriteriaValueType",
			"getCriteriaValueType",
			new Class[] {java.lang.String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-WB", "08_01_01", "com.belvarex.generated.getCriteriaValueType_080101__8116988147326655913", "Final")},
			new String[] {"String"},
			new String[][] {{"strValue", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getDDConditionsWhereClause--(ClipboardPage,ClipboardPage)",
			"getDDConditionsWhereClause",
			"getDDConditionsWhereClause",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-WB", "08_01_01", "com.belvarex.generated.getDDConditionsWhereClause_080101_9002413386301218486", "Final")},
			new String[] {"String"},
			new String[][] {{"pgParamsPage", "ClipboardPage"}, {"pgData", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getFromClause--(ClipboardPage)",
			"getFromClause",
			"getFromClause",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-WB", "08_01_01", "com.belvarex.generated.getFromClause_080101__4981479409526075464", "Final")},
			new String[] {"String"},
			new String[][] {{"pgParamsPage", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("convertPageFromLocale--(ClipboardPage,boolean)",
			"convertPageFromLocale",
			"convertPageFromLocale",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-WB", "08_01_01", "com.belvarex.generated.convertPageFromLocale_080101_1451512388981368991", "Final")},
			new String[] {"boolean"},
			new String[][] {{"pgContentPage", "ClipboardPage"}, {"bRestorePage", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getJoinClause--(ClipboardPage,ClipboardPage,boolean,ClipboardPage)",
			"getJoinClause",
			"getJoinClause",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-WB", "08_01_01", "com.belvarex.generated.getJoinClause_080101__6451508634412369006", "Final")},
			new String[] {"String"},
			new String[][] {{"pgParamsPage", "ClipboardPage"}, {"pgData", "ClipboardPage"}, {"bTranslateFromLocale", "boolean"}, {"pgViewPage", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getListSelectClause--(ClipboardPage)",
			"getListSelectClause",
			"getListSelectClause",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-WB", "08_01_01", "com.belvarex.generated.getListSelectClause_080101__1510212709839350558", "Final")},
			new String[] {"String"},
			new String[][] {{"pgParamsPage", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getSortClause--(ClipboardPage)",
			"getSortClause",
			"getSortClause",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-WB", "08_01_01", "com.belvarex.generated.getSortClause_080101_3245133006056390335", "Final")},
			new String[] {"String"},
			new String[][] {{"pgParamsPage", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("resolveCriteriaConditions--(ClipboardPage,boolean)",
			"resolveCriteriaConditions",
			"resolveCriteriaConditions",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-WB", "08_01_01", "com.belvarex.generated.resolveCriteriaConditions_080101_8495613533250042196", "Final")},
			new String[] {"boolean"},
			new String[][] {{"pgDefView", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"bRestoreConditions", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getWhereClause2--(ClipboardPage,String,ClipboardPage,boolean,ClipboardPage)",
			"getWhereClause2",
			"getWhereClause2",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-WB", "08_01_01", "com.belvarex.generated.getWhereClause2_080101__2712553712623856132", "Final")},
			new String[] {"java.lang.String"},
			new String[][] {{"pgParamsPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"strMode", "java.lang.String"}, {"pgData", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"bTranslateFromLocale", "boolean"}, {"pgViewPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getWhereClause--(ClipboardPage,String)",
			"getWhereClause",
			"getWhereClause",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-WB", "08_01_01", "com.belvarex.generated.getWhereClause_080101_3385125476948400863", "Final")},
			new String[] {"java.lang.String"},
			new String[][] {{"pgParamsPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"strMode", "java.lang.String"}},
			null, 0,
			new String[] {})
	});

static {
	// pzMetadata is assigned before this block runs, since static initializers execute in source
	// order.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Must match the second LibraryMetadata argument.
	return "REPORTCONTENTBUILDER";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}


/**
 * The Object result is cast to String[] and returned without copying. A result of any other type
 * throws ClassCastException here.
 */
public static final String[] getClassNameAndPropertyName(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgListView, String strProperty) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgListView, strProperty};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_wb_reportcontentbuilder", "getClassNameAndPropertyName--(ClipboardPage,String)", actualArgs);
	return (String[]) pzReturnValue;
}

/**
 * The single string argument is forwarded in a one-element array, and a null result comes back as
 * null.
 */
public static final String getCriteriaValueType(java.lang.String strValue) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strValue};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_wb_reportcontentbuilder", "getCriteriaValueType--(String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * The two pages go into the array in the order pgParamsPage, pgData. The metadata's parameter
 * pairs list them in that same order.
 */
public static final String getDDConditionsWhereClause(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgParamsPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage pgData) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgParamsPage, pgData};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_wb_reportcontentbuilder", "getDDConditionsWhereClause--(ClipboardPage,ClipboardPage)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * One-element argument array. The key's single ClipboardPage parameter must agree with the one
 * Class listed in the metadata.
 */
public static final String getFromClause(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgParamsPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgParamsPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_wb_reportcontentbuilder", "getFromClause--(ClipboardPage)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * bRestorePage is boxed into the array, and the Boolean result is unboxed. A null result throws
 * NullPointerException.
 */
public static final boolean convertPageFromLocale(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgContentPage, boolean bRestorePage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgContentPage, bRestorePage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_wb_reportcontentbuilder", "convertPageFromLocale--(ClipboardPage,boolean)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Four arguments with the boolean boxed in third position. For example, getJoinClause(p, d, true,
 * v) sends {p, d, Boolean.TRUE, v}, matching the metadata Class order ClipboardPage,
 * ClipboardPage, boolean, ClipboardPage.
 */
public static final java.lang.String getJoinClause(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgParamsPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage pgData, boolean bTranslateFromLocale, com.lanritec.belvarex.pub.clipboard.ClipboardPage pgViewPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgParamsPage, pgData, bTranslateFromLocale, pgViewPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_wb_reportcontentbuilder", "getJoinClause--(ClipboardPage,ClipboardPage,boolean,ClipboardPage)", actualArgs);
	return (java.lang.String) pzReturnValue;
}

/**
 * Same shape as getFromClause and getSortClause; only the key differs. A copied wrapper must have
 * its key string changed.
 */
public static final java.lang.String getListSelectClause(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgParamsPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgParamsPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_wb_reportcontentbuilder", "getListSelectClause--(ClipboardPage)", actualArgs);
	return (java.lang.String) pzReturnValue;
}

/**
 * Forwards pgParamsPage alone under its own key and casts the result to String.
 */
public static final java.lang.String getSortClause(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgParamsPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgParamsPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_wb_reportcontentbuilder", "getSortClause--(ClipboardPage)", actualArgs);
	return (java.lang.String) pzReturnValue;
}

/**
 * bRestoreConditions is boxed in, and the Boolean result is unboxed. A null result throws
 * NullPointerException at booleanValue.
 */
public static final boolean resolveCriteriaConditions(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgDefView, boolean bRestoreConditions) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgDefView, bRestoreConditions};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_wb_reportcontentbuilder", "resolveCriteriaConditions--(ClipboardPage,boolean)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}


/**
 * Takes getWhereClause's two parameters first, followed by pgData, bTranslateFromLocale and
 * pgViewPage. Its key lists all five types, so it resolves separately from the two-argument
 * getWhereClause.
 */
public static final java.lang.String getWhereClause2(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgParamsPage, java.lang.String strMode, com.lanritec.belvarex.pub.clipboard.ClipboardPage pgData, boolean bTranslateFromLocale, com.lanritec.belvarex.pub.clipboard.ClipboardPage pgViewPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgParamsPage, strMode, pgData, bTranslateFromLocale, pgViewPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_wb_reportcontentbuilder", "getWhereClause2--(ClipboardPage,String,ClipboardPage,boolean,ClipboardPage)", actualArgs);
	return (java.lang.String) pzReturnValue;
}


/**
 * Forwards only pgParamsPage and strMode under the two-parameter key, which is distinct from
 * getWhereClause2's key.
 */
public static final java.lang.String getWhereClause(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgParamsPage, java.lang.String strMode) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgParamsPage, strMode};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_wb_reportcontentbuilder", "getWhereClause--(ClipboardPage,String)", actualArgs);
	return (java.lang.String) pzReturnValue;
}

}
