/*
 * Offers twenty-two void static entry points whose bodies sit in separately named implementation
 * classes listed in pzMetadata. By signature they fall into five groups: a lone FirstUseAssembler;
 * a PublicAPI with a ClipboardPage; that pair plus a StringMap; a ClipboardPage with a String; and
 * a four-argument form that ends in PublicAPI. Class initialisation builds the metadata and
 * registers it with LibrarySupport before any wrapper body can run. Each wrapper then forwards its
 * arguments in declared order with the class name and its own signature key. No wrapper returns
 * the dispatch result, so callers get back nothing but exceptions.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-ProcessEngine CASETYPEFUA. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_processengine_casetypefua {
private static final LogHelper oLog = new LogHelper(pega_processengine_casetypefua.class);

/**
 * Lists every function with its lookup key, its parameter Class objects, Void.class as the return
 * type, one implementing class and the parameter names. The key is the exact string each wrapper
 * passes at dispatch. It always uses short type names, even where the Class array or the
 * parameter-name list spells types fully qualified, as for LogTraceEvent and the last four
 * entries. Adding a function means adding an entry here and a wrapper whose key matches it
 * character for character.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-ProcessEngine",
	"CASETYPEFUA",
	"pega_processengine_casetypefua",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("LogTraceEvent--(FirstUseAssembler)",
			"LogTraceEvent",
			"LogTraceEvent",
			new Class[] {com.lanritec.belvarex.pub.generator.FirstUseAssembler.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.LogTraceEvent_080101__1964544736224721066", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "com.lanritec.belvarex.pub.generator.FirstUseAssembler"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("SumChildren--(FirstUseAssembler)",
			"SumChildren",
			"SumChildren",
			new Class[] {FirstUseAssembler.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.SumChildren_080101__6578201818800428871", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "FirstUseAssembler"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("caseTypeMethodAbsent--(PublicAPI,ClipboardPage)",
			"caseTypeMethodAbsent",
			"caseTypeMethodAbsent",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.caseTypeMethodAbsent_080101__884794350357106684", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("caseTypeMethodCallVersion--(PublicAPI,ClipboardPage)",
			"caseTypeMethodCallVersion",
			"caseTypeMethodCallVersion",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.caseTypeMethodCallVersion_080101_3645282605203148591", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("caseTypeMethodClose--(PublicAPI,ClipboardPage)",
			"caseTypeMethodClose",
			"caseTypeMethodClose",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.caseTypeMethodClose_080101_5775748964315605852", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("caseTypeMethodFinish--(PublicAPI,ClipboardPage)",
			"caseTypeMethodFinish",
			"caseTypeMethodFinish",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.caseTypeMethodFinish_080101__1731719133425040461", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("caseTypeMethodHeader--(PublicAPI,ClipboardPage)",
			"caseTypeMethodHeader",
			"caseTypeMethodHeader",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.caseTypeMethodHeader_080101__7387000503974429578", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("caseTypeMethodInit--(PublicAPI,ClipboardPage)",
			"caseTypeMethodInit",
			"caseTypeMethodInit",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.caseTypeMethodInit_080101_4817321100101473758", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("caseTypeMethodVersionFinish--(PublicAPI,ClipboardPage)",
			"caseTypeMethodVersionFinish",
			"caseTypeMethodVersionFinish",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.caseTypeMethodVersionFinish_080101__6642560957528404548", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("caseTypeMethodVersionHeader--(PublicAPI,ClipboardPage)",
			"caseTypeMethodVersionHeader",
			"caseTypeMethodVersionHeader",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.caseTypeMethodVersionHeader_080101__1756011011928941964", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzStageMethods--(PublicAPI,ClipboardPage,StringMap)",
			"pzStageMethods",
			"pzStageMethods",
			new Class[] {PublicAPI.class, ClipboardPage.class, StringMap.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_05_01", "com.belvarex.generated.pzStageMethods_080501__8443625178127517698", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}, {"noteKeys", "StringMap"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzStage_EndStage--(ClipboardPage,String)",
			"pzStage_EndStage",
			"pzStage_EndStage",
			new Class[] {ClipboardPage.class, String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.pzStage_EndStage_080101_5679520952410815036", "Final")},
			new String[] {"void"},
			new String[][] {{"aAssemblerContext", "ClipboardPage"}, {"strCircumSuffix", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzStage_GetOptionalProcessList--(ClipboardPage,String,StringMap,PublicAPI)",
			"pzStage_GetOptionalProcessList",
			"pzStage_GetOptionalProcessList",
			new Class[] {ClipboardPage.class, String.class, StringMap.class, PublicAPI.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.pzStage_GetOptionalProcessList_080101_6886987222499693839", "Final")},
			new String[] {"void"},
			new String[][] {{"aAssemblerContext", "ClipboardPage"}, {"strCircumSuffix", "String"}, {"noteKeys", "StringMap"}, {"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzStage_GetStageProcessList--(ClipboardPage,String,StringMap,PublicAPI)",
			"pzStage_GetStageProcessList",
			"pzStage_GetStageProcessList",
			new Class[] {ClipboardPage.class, String.class, StringMap.class, PublicAPI.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.pzStage_GetStageProcessList_080101__3454549673584295159", "Final")},
			new String[] {"void"},
			new String[][] {{"aAssemblerContext", "ClipboardPage"}, {"strCircumSuffix", "String"}, {"noteKeys", "StringMap"}, {"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzStage_GetStages--(ClipboardPage,String)",
			"pzStage_GetStages",
			"pzStage_GetStages",
			new Class[] {ClipboardPage.class, String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_05_01", "com.belvarex.generated.pzStage_GetStages_080501_3871488508397415422", "Final")},
			new String[] {"void"},
			new String[][] {{"aAssemblerContext", "ClipboardPage"}, {"strCircumSuffix", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzStage_OnProcessEnd--(ClipboardPage,String)",
			"pzStage_OnProcessEnd",
			"pzStage_OnProcessEnd",
			new Class[] {ClipboardPage.class, String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.pzStage_OnProcessEnd_080101__4410202798200062440", "Final")},
			new String[] {"void"},
			new String[][] {{"aAssemblerContext", "ClipboardPage"}, {"strCircumSuffix", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzStage_StartNextProcess--(ClipboardPage,String)",
			"pzStage_StartNextProcess",
			"pzStage_StartNextProcess",
			new Class[] {ClipboardPage.class, String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.pzStage_StartNextProcess_080101__6832729153457687566", "Final")},
			new String[] {"void"},
			new String[][] {{"aAssemblerContext", "ClipboardPage"}, {"strCircumSuffix", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzStage_StartStageProcesses--(ClipboardPage,String)",
			"pzStage_StartStageProcesses",
			"pzStage_StartStageProcesses",
			new Class[] {ClipboardPage.class, String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.pzStage_StartStageProcesses_080101__4567805418221455431", "Final")},
			new String[] {"void"},
			new String[][] {{"aAssemblerContext", "ClipboardPage"}, {"strCircumSuffix", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("caseTypeMethodAccess--(PublicAPI,ClipboardPage)",
			"caseTypeMethodAccess",
			"caseTypeMethodAccess",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.caseTypeMethodAccess_080101__535739315674468380", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzRecalculate--(PublicAPI,ClipboardPage)",
			"pzRecalculate",
			"pzRecalculate",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.pzRecalculate_080101__549726256809354749", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzUpdateCalculation--(PublicAPI,ClipboardPage)",
			"pzUpdateCalculation",
			"pzUpdateCalculation",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.pzUpdateCalculation_080101_3271920573811169548", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("caseTypeMethodBody--(PublicAPI,ClipboardPage)",
			"caseTypeMethodBody",
			"caseTypeMethodBody",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_05_01", "com.belvarex.generated.caseTypeMethodBody_080501__7828393915033865104", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {})
	});

static {
	// pzMetadata is declared above this block, so it is already built here. A static method call
	// forces class initialisation first, so no wrapper can dispatch before this registration has
	// run.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Matches the second constructor argument of pzMetadata.
	return "CASETYPEFUA";
}

/**
 * Returns the very object passed to registerLibrary rather than a copy, so every caller shares it.
 */
public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * LogTraceEvent and SumChildren are the only wrappers taking just a FirstUseAssembler. Their keys
 * differ only in the name part, so a copied wrapper left with the other key would run the other
 * function with valid arguments.
 */
public static final void LogTraceEvent(com.lanritec.belvarex.pub.generator.FirstUseAssembler fua) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua};
	// The fully qualified type in the declaration does not reach the key, which uses the short
	// name FirstUseAssembler as the metadata entry does.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_casetypefua", "LogTraceEvent--(FirstUseAssembler)", actualArgs);
}

/**
 * A null fua is still forwarded as the array's only element, so any null handling is left to the
 * implementation.
 */
public static final void SumChildren(FirstUseAssembler fua) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_casetypefua", "SumChildren--(FirstUseAssembler)", actualArgs);
}

/**
 * First of the twelve wrappers that take the PublicAPI and ClipboardPage pair, always in that
 * order. The array must follow the key's order because LibrarySupport receives the values untyped.
 */
public static final void caseTypeMethodAbsent(PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_casetypefua", "caseTypeMethodAbsent--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Same arguments as caseTypeMethodAbsent, so only the function name inside the key selects the
 * implementing class. It has to match the FunctionMetadata entry named caseTypeMethodCallVersion.
 */
public static final void caseTypeMethodCallVersion(PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_casetypefua", "caseTypeMethodCallVersion--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * The dispatch result is stored but not returned, matching Void.class in the metadata.
 * LibraryFunctionNotFoundException is declared and nothing here catches it, so it propagates to
 * the caller.
 */
public static final void caseTypeMethodClose(PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_casetypefua", "caseTypeMethodClose--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Passes tools and aAssemblerContext through unchanged; this wrapper reads nothing from either
 * argument and writes nothing to them.
 */
public static final void caseTypeMethodFinish(PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_casetypefua", "caseTypeMethodFinish--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Dispatches on the key caseTypeMethodHeader--(PublicAPI,ClipboardPage).
 * caseTypeMethodVersionHeader has its own key and metadata entry, so the two can resolve to
 * different implementation classes.
 */
public static final void caseTypeMethodHeader(PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_casetypefua", "caseTypeMethodHeader--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Each call builds a fresh local array, so concurrent calls through this wrapper share no argument
 * state of their own.
 */
public static final void caseTypeMethodInit(PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_casetypefua", "caseTypeMethodInit--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Shares its parameter list with caseTypeMethodFinish but not its key. The word Version in the
 * name part routes the call to a separate metadata entry.
 */
public static final void caseTypeMethodVersionFinish(PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_casetypefua", "caseTypeMethodVersionFinish--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Like its non-version counterpart this returns nothing to the caller, and the two wrappers differ
 * only in the key text.
 */
public static final void caseTypeMethodVersionHeader(PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_casetypefua", "caseTypeMethodVersionHeader--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Only three-argument wrapper in this class. The StringMap goes third in both the array and the
 * key, and its metadata entry names that parameter noteKeys.
 */
public static final void pzStageMethods(PublicAPI tools, ClipboardPage aAssemblerContext, StringMap noteKeys) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext, noteKeys};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_casetypefua", "pzStageMethods--(PublicAPI,ClipboardPage,StringMap)", actualArgs);
}

/**
 * First of the ClipboardPage and String wrappers. The page comes first and no PublicAPI is passed,
 * so the implementation receives only the page and strCircumSuffix.
 */
public static final void pzStage_EndStage(ClipboardPage aAssemblerContext, String strCircumSuffix) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aAssemblerContext, strCircumSuffix};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_casetypefua", "pzStage_EndStage--(ClipboardPage,String)", actualArgs);
}

/**
 * Takes four arguments with tools last, unlike the caseTypeMethod wrappers, which put tools first.
 * The array and the key both keep this order; changing it in only one place would either break the
 * match with the metadata entry or bind values to the wrong parameters.
 */
public static final void pzStage_GetOptionalProcessList(ClipboardPage aAssemblerContext, String strCircumSuffix, StringMap noteKeys, PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aAssemblerContext, strCircumSuffix, noteKeys, tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_casetypefua", "pzStage_GetOptionalProcessList--(ClipboardPage,String,StringMap,PublicAPI)", actualArgs);
}

/**
 * Same parameter list and order as pzStage_GetOptionalProcessList, so once again the name in the
 * key is the only thing telling the two entries apart.
 */
public static final void pzStage_GetStageProcessList(ClipboardPage aAssemblerContext, String strCircumSuffix, StringMap noteKeys, PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aAssemblerContext, strCircumSuffix, noteKeys, tools};
	// The four-element array mirrors the key exactly: page, suffix, StringMap, then PublicAPI.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_casetypefua", "pzStage_GetStageProcessList--(ClipboardPage,String,StringMap,PublicAPI)", actualArgs);
}

/**
 * strCircumSuffix is forwarded unchanged; this wrapper does not check it for null or emptiness.
 */
public static final void pzStage_GetStages(ClipboardPage aAssemblerContext, String strCircumSuffix) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aAssemblerContext, strCircumSuffix};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_casetypefua", "pzStage_GetStages--(ClipboardPage,String)", actualArgs);
}

/**
 * Passes the lookup to LibrarySupport on every call, using the class name literal that must equal
 * the third argument given to LibraryMetadata.
 */
public static final void pzStage_OnProcessEnd(ClipboardPage aAssemblerContext, String strCircumSuffix) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aAssemblerContext, strCircumSuffix};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_casetypefua", "pzStage_OnProcessEnd--(ClipboardPage,String)", actualArgs);
}

/**
 * Same page and suffix form as pzStage_EndStage; only the key's name part differs.
 */
public static final void pzStage_StartNextProcess(ClipboardPage aAssemblerContext, String strCircumSuffix) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aAssemblerContext, strCircumSuffix};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_casetypefua", "pzStage_StartNextProcess--(ClipboardPage,String)", actualArgs);
}

/**
 * Last of the six page-and-suffix wrappers; its two-element array keeps the page before the
 * suffix, as the key does.
 */
public static final void pzStage_StartStageProcesses(ClipboardPage aAssemblerContext, String strCircumSuffix) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aAssemblerContext, strCircumSuffix};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_casetypefua", "pzStage_StartStageProcesses--(ClipboardPage,String)", actualArgs);
}


/**
 * Declared with fully qualified types while the key keeps short names. Both name the same imported
 * PublicAPI and ClipboardPage classes, so the declaration style has no effect on dispatch.
 */
public static final void caseTypeMethodAccess(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_casetypefua", "caseTypeMethodAccess--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Dispatches with the same argument pair as the caseTypeMethod wrappers, under its own key
 * pzRecalculate--(PublicAPI,ClipboardPage).
 */
public static final void pzRecalculate(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_casetypefua", "pzRecalculate--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * pzUpdateCalculation and pzRecalculate take identical arguments. Each key must name its own
 * function, or one call silently runs the other implementation.
 */
public static final void pzUpdateCalculation(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_casetypefua", "pzUpdateCalculation--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Last entry in both the metadata and the wrapper list. A function added later needs its entry
 * placed inside the FunctionMetadata array and a matching wrapper here.
 */
public static final void caseTypeMethodBody(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_casetypefua", "caseTypeMethodBody--(PublicAPI,ClipboardPage)", actualArgs);
}
}
