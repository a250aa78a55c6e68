/*
 * Exposes seven library functions as static methods. Each method packs its arguments into an
 * Object array and passes them, with a fixed signature key, to
 * LibrarySupport.resolveAndInvokeFunctionViaReflection, which returns the result as an Object. The
 * table pzMetadata describes every function once, and the static initializer registers that table
 * with LibrarySupport when the class is first initialized. The key strings in the wrappers and the
 * class and library name literals must match the table exactly, because matching text is the only
 * link between a call and its entry. Boolean results come back boxed and are unboxed here; void
 * functions hand nothing back.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-ProCom PEGAPROCOMUTILITIES. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_procom_pegaprocomutilities {
private static final LogHelper oLog = new LogHelper(pega_procom_pegaprocomutilities.class);

/**
 * The first three strings are the group that every triplet below repeats, the library name that
 * pxGetLibraryName returns, and the class name that every wrapper passes to the dispatcher. Each
 * function entry then gives its key, its name twice, its parameter classes, its return class, one
 * triplet naming an implementing class, the return type name, and name/type pairs for the
 * parameters in call order.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-ProCom",
	"PEGAPROCOMUTILITIES",
	"pega_procom_pegaprocomutilities",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("IsScreenFlow--(String)",
			"IsScreenFlow",
			"IsScreenFlow",
			new Class[] {String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_01_01", "com.belvarex.generated.IsScreenFlow_080101_2973407702490598714", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"strCategory", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzHasCustomLocking--()",
			"pzHasCustomLocking",
			"pzHasCustomLocking",
			new Class[] {},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_01_01", "com.belvarex.generated.pzHasCustomLocking_080101__2101807498956936523", "Final")},
			new String[] {"boolean"},
			new String[][] {},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("isHistoryAvailable--(PublicAPI,String,String,String)",
			"isHistoryAvailable",
			"isHistoryAvailable",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, String.class, String.class, String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_01_01", "com.belvarex.generated.isHistoryAvailable_080101_2324368406465633832", "Final")},
			new String[] {"boolean"},
			new String[][] {{"tools", "PublicAPI"}, {"historyClassName", "String"}, {"historyFieldName", "String"}, {"historyFieldValue", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("isHistoryAvailable2--(PublicAPI,ClipboardPage,String,String)",
			"isHistoryAvailable2",
			"isHistoryAvailable2",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, String.class, String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_01_01", "com.belvarex.generated.isHistoryAvailable2_080101_4709475207641143500", "Final")},
			new String[] {"boolean"},
			new String[][] {{"tools", "PublicAPI"}, {"workPage", "ClipboardPage"}, {"historyFieldName", "String"}, {"historyFieldValue", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("determineDeferCommit--(ClipboardPage,ClipboardPage)",
			"determineDeferCommit",
			"determineDeferCommit",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_01_01", "com.belvarex.generated.determineDeferCommit_080101_8500660189507266192", "Final")},
			new String[] {"boolean"},
			new String[][] {{"assignPage", "ClipboardPage"}, {"workPage", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("AddHistory--(PublicAPI,ClipboardPage,String,String,String,String,String,String,String,ClipboardPage)",
			"AddHistory",
			"AddHistory",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_05_04", "com.belvarex.generated.AddHistory_080504_4780575352730269015", "Final")},
			new String[] {"void"},
			new String[][] {{"aTools", "PublicAPI"}, {"myPage", "ClipboardPage"}, {"myPerformer", "String"}, {"myFlowName", "String"}, {"myFlowType", "String"}, {"myTaskID", "String"}, {"myTaskName", "String"}, {"myMemo", "String"}, {"myMessageKey", "String"}, {"myPageToEmbed", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("populateFlowActions--(ClipboardPage,ClipboardPage,PublicAPI)",
			"populateFlowActions",
			"populateFlowActions",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.runtime.PublicAPI.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_01_01", "com.belvarex.generated.populateFlowActions_080101__4004147511703991897", "Final")},
			new String[] {"void"},
			new String[][] {{"assignPage", "ClipboardPage"}, {"workPage", "ClipboardPage"}, {"tools", "PublicAPI"}},
			null, 0,
			new String[] {})
	});

static {
	// Runs once, on class initialization. pzMetadata is declared above this block, and Java runs
	// static initializers in textual order, so the table is already built when it is registered
	// here.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Must equal the second LibraryMetadata constructor argument; only the matching literals tie
	// the two together.
	return "PEGAPROCOMUTILITIES";
}

/**
 * Returns the field itself, the same instance that was handed to LibrarySupport.registerLibrary.
 */
public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * The key is the function name, two dashes, then the simple parameter type names in parentheses;
 * so IsScreenFlow("abc") sends {"abc"} under "IsScreenFlow--(String)". The result is cast to
 * Boolean and unboxed, so a null result raises NullPointerException and a non-Boolean result
 * raises ClassCastException.
 */
public static final boolean IsScreenFlow(String strCategory) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strCategory};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_pegaprocomutilities", "IsScreenFlow--(String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * With no parameters, actualArgs is an empty array and the key ends in "()". The boolean goes
 * through the same cast-and-unbox step as the other wrappers.
 */
public static final boolean pzHasCustomLocking() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_pegaprocomutilities", "pzHasCustomLocking--()", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}


/**
 * The four arguments go into actualArgs in declaration order, tools first, to line up with the
 * Class array {PublicAPI, String, String, String} in the metadata entry. Swapping two String
 * arguments would still dispatch, but it would deliver the values to the wrong parameters.
 */
public static final boolean isHistoryAvailable(com.lanritec.belvarex.pub.runtime.PublicAPI tools, String historyClassName, String historyFieldName, String historyFieldValue) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, historyClassName, historyFieldName, historyFieldValue};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_pegaprocomutilities", "isHistoryAvailable--(PublicAPI,String,String,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Differs from isHistoryAvailable only in its second parameter, a ClipboardPage instead of a
 * String. It therefore has its own key and its own metadata entry.
 */
public static final boolean isHistoryAvailable2(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage workPage, String historyFieldName, String historyFieldValue) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, workPage, historyFieldName, historyFieldValue};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_pegaprocomutilities", "isHistoryAvailable2--(PublicAPI,ClipboardPage,String,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Both pages are passed as given, assignPage then workPage. A null page goes into the array
 * unchanged; nothing here checks for it.
 */
public static final boolean determineDeferCommit(com.lanritec.belvarex.pub.clipboard.ClipboardPage assignPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage workPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {assignPage, workPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_pegaprocomutilities", "determineDeferCommit--(ClipboardPage,ClipboardPage)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * The key lists ten types: PublicAPI, ClipboardPage, seven Strings, then ClipboardPage. The seven
 * String arguments must stay in this order, because their types alone cannot tell them apart. The
 * metadata gives Void.class as the return class, so nothing is returned to the caller.
 */
public static final void AddHistory(com.lanritec.belvarex.pub.runtime.PublicAPI aTools, com.lanritec.belvarex.pub.clipboard.ClipboardPage myPage, java.lang.String myPerformer, java.lang.String myFlowName, java.lang.String myFlowType, java.lang.String myTaskID, java.lang.String myTaskName, java.lang.String myMemo, java.lang.String myMessageKey, com.lanritec.belvarex.pub.clipboard.ClipboardPage myPageToEmbed) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aTools, myPage, myPerformer, myFlowName, myFlowType, myTaskID, myTaskName, myMemo, myMessageKey, myPageToEmbed};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_pegaprocomutilities", "AddHistory--(PublicAPI,ClipboardPage,String,String,String,String,String,String,String,ClipboardPage)", actualArgs);
}

/**
 * Here tools comes last, unlike in the history functions, and the key
 * "(ClipboardPage,ClipboardPage,PublicAPI)" records that order. Callers must follow this order.
 */
public static final void populateFlowActions(com.lanritec.belvarex.pub.clipboard.ClipboardPage assignPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage workPage, com.lanritec.belvarex.pub.runtime.PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {assignPage, workPage, tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_pegaprocomutilities", "populateFlowActions--(ClipboardPage,ClipboardPage,PublicAPI)", actualArgs);
}
}
