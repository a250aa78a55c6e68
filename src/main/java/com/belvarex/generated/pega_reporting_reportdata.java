/*
 * Exposes thirteen report-data functions as static methods. Each method packs its arguments into
 * an Object array, dispatches them under a fixed signature key through
 * LibrarySupport.resolveAndInvokeFunctionViaReflection, and then either casts the Object result to
 * its declared type or, for void functions, hands nothing back. The table pzMetadata holds one
 * entry per key, with parameter classes, return class, parameter name and type pairs, and one
 * triplet naming the implementing class; the static initializer registers it with LibrarySupport
 * when the class is initialized. Keys, argument order and the class name literal in every call
 * must stay in step with that table.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-Reporting REPORTDATA. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_reporting_reportdata {
private static final LogHelper oLog = new LogHelper(pega_reporting_reportdata.class);

/**
 * Entries mix String.class and java.lang.String.class, which name the same class. The keys always
 * write the simple form "String", although the entry for "pzgetPropPathInPage--(String)" spells
 * java.lang.String in its return type name and its parameter type name.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-Reporting",
	"REPORTDATA",
	"pega_reporting_reportdata",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pzCreateColumnNode--(ClipboardProperty,ClipboardProperty)",
			"pzCreateColumnNode",
			"pzCreateColumnNode",
			new Class[] {ClipboardProperty.class, ClipboardProperty.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-Reporting", "08_01_01", "com.belvarex.generated.pzCreateColumnNode_080101_3244212357695103704", "Final")},
			new String[] {"void"},
			new String[][] {{"cpAggGroups", "ClipboardProperty"}, {"cpNewValues", "ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetClassNameAndPropertyName--(ClipboardPage,String)",
			"pzGetClassNameAndPropertyName",
			"pzGetClassNameAndPropertyName",
			new Class[] {ClipboardPage.class, String.class},
			String[].class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-Reporting", "08_01_01", "com.belvarex.generated.pzGetClassNameAndPropertyName_080101_3580971061122463316", "Final")},
			new String[] {"String[]"},
			new String[][] {{"pgReport", "ClipboardPage"}, {"strProperty", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetDDPath--(int,String,ClipboardPage,String)",
			"pzGetDDPath",
			"pzGetDDPath",
			new Class[] {int.class, String.class, ClipboardPage.class, String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-Reporting", "08_01_01", "com.belvarex.generated.pzGetDDPath_080101__1487285097856458933", "Final")},
			new String[] {"String"},
			new String[][] {{"nUIIndex", "int"}, {"strDDValue", "String"}, {"pgUIBody", "ClipboardPage"}, {"strParentDDPath", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetGrandTotalDDPath--(int,String,ClipboardPage,String)",
			"pzGetGrandTotalDDPath",
			"pzGetGrandTotalDDPath",
			new Class[] {int.class, String.class, ClipboardPage.class, String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-Reporting", "08_01_01", "com.belvarex.generated.pzGetGrandTotalDDPath_080101_1781979329947891545", "Final")},
			new String[] {"String"},
			new String[][] {{"nUIIndex", "int"}, {"strDDValue", "String"}, {"pgUIBody", "ClipboardPage"}, {"strParentDDPath", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzgetPropPathInPage--(String,ClipboardPage)",
			"pzgetPropPathInPage",
			"pzgetPropPathInPage",
			new Class[] {String.class, ClipboardPage.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-Reporting", "08_01_01", "com.belvarex.generated.pzgetPropPathInPage_080101_6115953357174013511", "Final")},
			new String[] {"String"},
			new String[][] {{"strPropertyName", "String"}, {"pgContentPage", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzgetPropPathInPage--(String)",
			"pzgetPropPathInPage",
			"pzgetPropPathInPage",
			new Class[] {java.lang.String.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-Reporting", "08_01_01", "com.belvarex.generated.pzgetPropPathInPage_080101__4416698220291933155", "Final")},
			new String[] {"java.lang.String"},
			new String[][] {{"strPropertyName", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("generateRowIds--(ClipboardPage,String,int)",
			"generateRowIds",
			"generateRowIds",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, String.class, int.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-Reporting", "08_01_01", "com.belvarex.generated.generateRowIds_080101_976849413056839637", "Yes")},
			new String[] {"void"},
			new String[][] {{"cp", "ClipboardPage"}, {"prRowIdParent", "String"}, {"iLevel", "int"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzColumnHeaderNode--(ClipboardProperty,ClipboardProperty,String[],int[],String[])",
			"pzColumnHeaderNode",
			"pzColumnHeaderNode",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, String[].class, int[].class, String[].class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-Reporting", "08_01_01", "com.belvarex.generated.pzColumnHeaderNode_080101__3012035717450425733", "Final")},
			new String[] {"void"},
			new String[][] {{"cpColGrouping", "ClipboardProperty"}, {"cppxColumns", "ClipboardProperty"}, {"arColumnCaptions", "String[]"}, {"arColumnIndex", "int[]"}, {"arColumnFieldNames", "String[]"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateDatatype--(ClipboardPage,int)",
			"pzGenerateDatatype",
			"pzGenerateDatatype",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, int.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-Reporting", "08_01_01", "com.belvarex.generated.pzGenerateDatatype_080101_9019508804211833095", "Final")},
			new String[] {"String"},
			new String[][] {{"primPage", "ClipboardPage"}, {"uiIndex", "int"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzSetAggNode2--(ClipboardProperty,String[],String[],int[],ClipboardPage,String[],String[],String,boolean)",
			"pzSetAggNode2",
			"pzSetAggNode2",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, java.lang.String[].class, java.lang.String[].class, int[].class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String[].class, java.lang.String[].class, String.class, boolean.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-Reporting", "08_01_01", "com.belvarex.generated.pzSetAggNode2_080101_1476843465265961017", "Final")},
			new String[] {"void"},
			new String[][] {{"cpAgg", "ClipboardProperty"}, {"arColumnProperties", "String[]"}, {"arColumnFunctions", "String[]"}, {"arColumnIndex", "int[]"}, {"objResultsRowPage", "ClipboardPage"}, {"arColumnDataTypes", "String[]"}, {"arSummaryColumnProperties", "String[]"}, {"pyResultFieldName", "String"}, {"bOther", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzSetDDPathForAggValue--(ClipboardPage,String,ClipboardPage)",
			"pzSetDDPathForAggValue",
			"pzSetDDPathForAggValue",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-Reporting", "08_01_01", "com.belvarex.generated.pzSetDDPathForAggValue_080101_7411839048990279411", "Final")},
			new String[] {"void"},
			new String[][] {{"parameterPage", "ClipboardPage"}, {"inputParameter", "String"}, {"contentPage", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzSetRows--(ClipboardPage)",
			"pzSetRows",
			"pzSetRows",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-Reporting", "08_01_01", "com.belvarex.generated.pzSetRows_080101_8748079118921021170", "Final")},
			new String[] {"void"},
			new String[][] {{"pgRow", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzSetAggregateValueGroup2--(ClipboardPage)",
			"pzSetAggregateValueGroup2",
			"pzSetAggregateValueGroup2",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			java.lang.String[].class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-Reporting", "08_01_01", "com.belvarex.generated.pzSetAggregateValueGroup2_080101_7203992180831108861", "Final")},
			new String[] {"String[]"},
			new String[][] {{"pgValues", "ClipboardPage"}},
			null, 0,
			new String[] {})
	});

static {
	// Registers the table on class initialization, after pzMetadata above has been built in
	// textual order.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Must equal the second LibraryMetadata constructor argument, "REPORTDATA".
	return "REPORTDATA";
}

/**
 * Returns the same instance that the static block registered.
 */
public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * Takes two ClipboardProperty values rather than pages, passed in the order cpAggGroups,
 * cpNewValues. The function returns nothing to the caller.
 */
public static final void pzCreateColumnNode(ClipboardProperty cpAggGroups, ClipboardProperty cpNewValues) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cpAggGroups, cpNewValues};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_reporting_reportdata", "pzCreateColumnNode--(ClipboardProperty,ClipboardProperty)", actualArgs);
}

/**
 * The result is cast to String[] and returned as is. Its length and contents are set by the
 * implementation reached through dispatch, and a null result passes through as null.
 */
public static final String[] pzGetClassNameAndPropertyName(ClipboardPage pgReport, String strProperty) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgReport, strProperty};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_reporting_reportdata", "pzGetClassNameAndPropertyName--(ClipboardPage,String)", actualArgs);
	return (String[]) pzReturnValue;
}

/**
 * nUIIndex is autoboxed to Integer when stored in actualArgs, because an Object array cannot hold
 * a primitive; for example, 3 becomes Integer.valueOf(3). The metadata still declares int.class
 * for that position.
 */
public static final String pzGetDDPath(int nUIIndex, String strDDValue, ClipboardPage pgUIBody, String strParentDDPath) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {nUIIndex, strDDValue, pgUIBody, strParentDDPath};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_reporting_reportdata", "pzGetDDPath--(int,String,ClipboardPage,String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Has the same parameter list as pzGetDDPath, so only the function name in the key tells the two
 * apart. Swapping the key strings would quietly call the other function.
 */
public static final String pzGetGrandTotalDDPath(int nUIIndex, String strDDValue, ClipboardPage pgUIBody, String strParentDDPath) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {nUIIndex, strDDValue, pgUIBody, strParentDDPath};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_reporting_reportdata", "pzGetGrandTotalDDPath--(int,String,ClipboardPage,String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * The two-argument pzgetPropPathInPage overload. It sends the property name and then pgContentPage
 * under the key "pzgetPropPathInPage--(String,ClipboardPage)".
 */
public static final String pzgetPropPathInPage(String strPropertyName, ClipboardPage pgContentPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strPropertyName, pgContentPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_reporting_reportdata", "pzgetPropPathInPage--(String,ClipboardPage)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * The one-argument overload dispatches under "pzgetPropPathInPage--(String)". It has its own
 * metadata entry and triplet, with an implementing class different from the two-argument form.
 */
public static final java.lang.String pzgetPropPathInPage(java.lang.String strPropertyName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strPropertyName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_reporting_reportdata", "pzgetPropPathInPage--(String)", actualArgs);
	return (java.lang.String) pzReturnValue;
}


/**
 * iLevel is boxed to Integer like the other int parameters, and cp is passed as given. The
 * function is void, so nothing comes back.
 */
public static final void generateRowIds(com.lanritec.belvarex.pub.clipboard.ClipboardPage cp, String prRowIdParent, int iLevel) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cp, prRowIdParent, iLevel};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_reporting_reportdata", "generateRowIds--(ClipboardPage,String,int)", actualArgs);
}

/**
 * Each of the three arrays goes into actualArgs as a single element, not spread out. So a call
 * with captions {"A","B"} and indexes {0,1} still yields a five-element argument array matching
 * the five classes in the key.
 */
public static final void pzColumnHeaderNode(com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpColGrouping, com.lanritec.belvarex.pub.clipboard.ClipboardProperty cppxColumns, String[] arColumnCaptions, int[] arColumnIndex, String[] arColumnFieldNames) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cpColGrouping, cppxColumns, arColumnCaptions, arColumnIndex, arColumnFieldNames};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_reporting_reportdata", "pzColumnHeaderNode--(ClipboardProperty,ClipboardProperty,String[],int[],String[])", actualArgs);
}

/**
 * uiIndex is boxed to Integer. The String result is cast without a null check, so a null result
 * reaches the caller unchanged.
 */
public static final String pzGenerateDatatype(com.lanritec.belvarex.pub.clipboard.ClipboardPage primPage, int uiIndex) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {primPage, uiIndex};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_reporting_reportdata", "pzGenerateDatatype--(ClipboardPage,int)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * The widest signature in the table: nine arguments in key order, with bOther boxed to Boolean.
 * Reordering two arguments of the same type, such as two of the String arrays, would still
 * dispatch but would swap their contents at the implementation.
 */
public static final void pzSetAggNode2(com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpAgg, java.lang.String[] arColumnProperties, java.lang.String[] arColumnFunctions, int[] arColumnIndex, com.lanritec.belvarex.pub.clipboard.ClipboardPage objResultsRowPage, java.lang.String[] arColumnDataTypes, java.lang.String[] arSummaryColumnProperties, String pyResultFieldName, boolean bOther) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cpAgg, arColumnProperties, arColumnFunctions, arColumnIndex, objResultsRowPage, arColumnDataTypes, arSummaryColumnProperties, pyResultFieldName, bOther};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_reporting_reportdata", "pzSetAggNode2--(ClipboardProperty,String[],String[],int[],ClipboardPage,String[],String[],String,boolean)", actualArgs);
}

/**
 * The String sits between the two pages, matching "(ClipboardPage,String,ClipboardPage)" in the
 * key.
 */
public static final void pzSetDDPathForAggValue(com.lanritec.belvarex.pub.clipboard.ClipboardPage parameterPage, String inputParameter, com.lanritec.belvarex.pub.clipboard.ClipboardPage contentPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {parameterPage, inputParameter, contentPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_reporting_reportdata", "pzSetDDPathForAggValue--(ClipboardPage,String,ClipboardPage)", actualArgs);
}

/**
 * The single page is wrapped in a one-element array, and no result is returned.
 */
public static final void pzSetRows(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgRow) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgRow};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_reporting_reportdata", "pzSetRows--(ClipboardPage)", actualArgs);
}

/**
 * The result is cast to java.lang.String[], the same type written as String[] elsewhere. A result
 * of any other array type raises ClassCastException here, while null passes through.
 */
public static final java.lang.String[] pzSetAggregateValueGroup2(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgValues) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgValues};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_reporting_reportdata", "pzSetAggregateValueGroup2--(ClipboardPage)", actualArgs);
	return (java.lang.String[]) pzReturnValue;
}
}
