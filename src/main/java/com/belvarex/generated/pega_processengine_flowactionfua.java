/*
 * Exposes the FLOWACTIONFUA function library as plain static methods, while the real bodies live
 * in the implementation classes named in the metadata table. When the class is initialized,
 * pzMetadata is built first and then handed to LibrarySupport.registerLibrary, so registration
 * always sees the complete table. Each public wrapper packs its parameters into an Object array in
 * declaration order. It then calls LibrarySupport.resolveAndInvokeFunctionViaReflection with this
 * class's simple name and a key string that must match, character for character, the first string
 * of one FunctionMetadata entry. The wrappers share nothing but that static table.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-ProcessEngine FLOWACTIONFUA. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_processengine_flowactionfua {
private static final LogHelper oLog = new LogHelper(pega_processengine_flowactionfua.class);

/**
 * The constructor takes the ruleset name, the library name that pxGetLibraryName also returns, and
 * this class's simple name as passed by every wrapper. Two empty String arrays, an empty
 * LibStatics array and the function table follow. Each entry holds its key, the function name
 * twice, the parameter Class array, the return class (Void.class for void), one TripletMetadata of
 * ruleset, version, implementing class and "Final", the return type name, name/type pairs, then
 * null, 0 and an empty array. The version reappears in the class name without underscores:
 * "08_05_01" gives "SaveFlowActionDataPages_080501_...".
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-ProcessEngine",
	"FLOWACTIONFUA",
	"pega_processengine_flowactionfua",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("AddActionSeparator--(FirstUseAssembler)",
			"AddActionSeparator",
			"AddActionSeparator",
			new Class[] {FirstUseAssembler.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.AddActionSeparator_080101_4168591365087829839", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "FirstUseAssembler"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("CheckPrivileges--(PublicAPI,ClipboardPage)",
			"CheckPrivileges",
			"CheckPrivileges",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.CheckPrivileges_080101_2002705918709546122", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("CheckWhens--(PublicAPI,ClipboardPage)",
			"CheckWhens",
			"CheckWhens",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.CheckWhens_080101_274461421004580390", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("LogTraceEvent--(FirstUseAssembler)",
			"LogTraceEvent",
			"LogTraceEvent",
			new Class[] {com.lanritec.belvarex.pub.generator.FirstUseAssembler.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.LogTraceEvent_080101__780596069339631260", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "com.lanritec.belvarex.pub.generator.FirstUseAssembler"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("SaveFlowActionDataPages--(PublicAPI,ClipboardPage)",
			"SaveFlowActionDataPages",
			"SaveFlowActionDataPages",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_05_01", "com.belvarex.generated.SaveFlowActionDataPages_080501__2597538199627758060", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("flowActionMethodAbsent--(PublicAPI,ClipboardPage)",
			"flowActionMethodAbsent",
			"flowActionMethodAbsent",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.flowActionMethodAbsent_080101__8016555347870731425", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"aAssemblerContext", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("flowActionMethodCallVersion--(PublicAPI,ClipboardPage)",
			"flowActionMethodCallVersion",
			"flowActionMethodCallVersion",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.flowActionMethodCallVersion_080101__8616283927287621146", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("flowActionMethodClose--(PublicAPI,ClipboardPage)",
			"flowActionMethodClose",
			"flowActionMethodClose",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.flowActionMethodClose_080101__6902171129067081990", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("flowActionMethodFinish--(PublicAPI,ClipboardPage)",
			"flowActionMethodFinish",
			"flowActionMethodFinish",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.flowActionMethodFinish_080101_20784543007915200", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("flowActionMethodHeader--(PublicAPI,ClipboardPage)",
			"flowActionMethodHeader",
			"flowActionMethodHeader",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.flowActionMethodHeader_080101__6528430405202067826", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("flowActionMethodInit--(PublicAPI,ClipboardPage)",
			"flowActionMethodInit",
			"flowActionMethodInit",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.flowActionMethodInit_080101__8274919561021339357", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("flowActionMethodVersionFinish--(PublicAPI,ClipboardPage)",
			"flowActionMethodVersionFinish",
			"flowActionMethodVersionFinish",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.flowActionMethodVersionFinish_080101_8136826048387594324", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("flowActionMethodVersionHeader--(PublicAPI,ClipboardPage)",
			"flowActionMethodVersionHeader",
			"flowActionMethodVersionHeader",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.flowActionMethodVersionHeader_080101_7689388163934312562", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("flowActionMethodBody--(PublicAPI,ClipboardPage)",
			"flowActionMethodBody",
			"flowActionMethodBody",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.flowActionMethodBody_080101__6783852416494936913", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("flowActionMethodAccess--(PublicAPI,ClipboardPage)",
			"flowActionMethodAccess",
			"flowActionMethodAccess",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.flowActionMethodAccess_080101_4716182862002770107", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("AddFlowAction--(PublicAPI,ClipboardPage)",
			"AddFlowAction",
			"AddFlowAction",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_03_01", "com.belvarex.generated.AddFlowAction_080301__2035245181837956531", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("flowActionMethodCall--(PublicAPI,ClipboardPage)",
			"flowActionMethodCall",
			"flowActionMethodCall",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.flowActionMethodCall_080101__928389859060310601", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("RunFlowActionActivity--(PublicAPI,ClipboardPage)",
			"RunFlowActionActivity",
			"RunFlowActionActivity",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.RunFlowActionActivity_080101__8622946267399562962", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"aAssemblerContext", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("ValidateRequiredProperties--(PublicAPI,ClipboardPage)",
			"ValidateRequiredProperties",
			"ValidateRequiredProperties",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.ValidateRequiredProperties_080101__3527209081360211898", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"aAssemblerContext", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {})
	});

static {
	// Runs once, during class initialization; Java runs static initializers in textual order, so
	// pzMetadata is already fully built when it is passed here. A function is part of what gets
	// registered only if its entry sits inside the array literal above, so a new wrapper needs a
	// new entry as well.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Must stay equal to the second constructor argument of pzMetadata; the literal is written
	// twice rather than read back from the metadata, so a rename has to touch both places.
	return "FLOWACTIONFUA";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	// Returns the very instance that the static block registered, not a copy, so this is the same
	// object LibrarySupport received.
	return pzMetadata;
}

/**
 * Like every wrapper here, it checks nothing itself: a null fua goes into the array unchanged.
 * Only LibraryFunctionNotFoundException is declared, so any other failure from the invoked code
 * can only reach the caller as an unchecked exception.
 */
public static final void AddActionSeparator(FirstUseAssembler fua) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// The array length and order must match the entry's Class array, here the single
	// FirstUseAssembler.class.
	Object[] actualArgs = new Object[] {fua};
	// The key is the function name, then "--(", the simple type names joined by commas, then ")".
	// Here that gives "AddActionSeparator--(FirstUseAssembler)", identical to the first string of
	// its metadata entry.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowactionfua", "AddActionSeparator--(FirstUseAssembler)", actualArgs);
}

/**
 * This is the two-argument shape shared by most functions in this library: tools and
 * aAssemblerContext enter actualArgs in that order, matching the Class array {PublicAPI,
 * ClipboardPage}.
 */
public static final void CheckPrivileges(PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	// Key "CheckPrivileges--(PublicAPI,ClipboardPage)"; its entry lists the implementation at
	// version 08_01_01.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowactionfua", "CheckPrivileges--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Same parameter types and order as CheckPrivileges, so the two lookups differ only in the name in
 * front of "--(". A copied wrapper therefore needs both its method name and its key string edited.
 */
public static final void CheckWhens(PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowactionfua", "CheckWhens--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * The signature spells out the fully qualified FirstUseAssembler, yet the key still reads
 * "LogTraceEvent--(FirstUseAssembler)", because keys use simple type names whatever the source
 * writes.
 */
public static final void LogTraceEvent(com.lanritec.belvarex.pub.generator.FirstUseAssembler fua) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua};
	// pega_processengine_flowfua has an entry with this same key but a different implementation
	// class; the first call argument, this class's name, is what separates the two lookups.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowactionfua", "LogTraceEvent--(FirstUseAssembler)", actualArgs);
}

/**
 * Its entry is the only one in this library at version 08_05_01, and the implementation class name
 * repeats that version. The wrapper carries no version, so it needs no edit when only the entry's
 * version changes.
 */
public static final void SaveFlowActionDataPages(PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowactionfua", "SaveFlowActionDataPages--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * The parameter types are fully qualified here, but the key and the entry's parameter name pairs
 * still use the recorded names tools and aAssemblerContext with the simple types.
 */
public static final void flowActionMethodAbsent(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	// Key "flowActionMethodAbsent--(PublicAPI,ClipboardPage)", kept exactly as the entry writes
	// it, lower-case first letter included.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowactionfua", "flowActionMethodAbsent--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * A qualified PublicAPI next to a simple ClipboardPage in the signature names the same imported
 * types, so the Class array and the key are unchanged.
 */
public static final void flowActionMethodCallVersion(com.lanritec.belvarex.pub.runtime.PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowactionfua", "flowActionMethodCallVersion--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Same PublicAPI-then-ClipboardPage order as the other flowActionMethod wrappers; its entry is at
 * 08_01_01.
 */
public static final void flowActionMethodClose(com.lanritec.belvarex.pub.runtime.PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowactionfua", "flowActionMethodClose--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Passing aAssemblerContext before tools would still compile against Object[]; only the key's
 * fixed order ties each position to its type.
 */
public static final void flowActionMethodFinish(com.lanritec.belvarex.pub.runtime.PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowactionfua", "flowActionMethodFinish--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Key "flowActionMethodHeader--(PublicAPI,ClipboardPage)"; the entry's version is 08_01_01, like
 * all flowActionMethod entries.
 */
public static final void flowActionMethodHeader(com.lanritec.belvarex.pub.runtime.PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowactionfua", "flowActionMethodHeader--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Same shape as flowActionMethodHeader; only the name in the key differs.
 */
public static final void flowActionMethodInit(com.lanritec.belvarex.pub.runtime.PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowactionfua", "flowActionMethodInit--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Key "flowActionMethodVersionFinish--(PublicAPI,ClipboardPage)", paired with the implementation
 * class named in its entry.
 */
public static final void flowActionMethodVersionFinish(com.lanritec.belvarex.pub.runtime.PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowactionfua", "flowActionMethodVersionFinish--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Key "flowActionMethodVersionHeader--(PublicAPI,ClipboardPage)"; arguments keep the declared
 * order.
 */
public static final void flowActionMethodVersionHeader(com.lanritec.belvarex.pub.runtime.PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowactionfua", "flowActionMethodVersionHeader--(PublicAPI,ClipboardPage)", actualArgs);
}


/**
 * Both parameter types are fully qualified, yet its entry's name pairs use the simple names
 * "PublicAPI" and "ClipboardPage". The key follows the same simple form.
 */
public static final void flowActionMethodBody(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowactionfua", "flowActionMethodBody--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Key "flowActionMethodAccess--(PublicAPI,ClipboardPage)"; the entry is at 08_01_01.
 */
public static final void flowActionMethodAccess(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowactionfua", "flowActionMethodAccess--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * This AddFlowAction takes (PublicAPI,ClipboardPage), while pega_processengine_flowfua has an
 * AddFlowAction taking only a FirstUseAssembler. The keys differ, and the class-name argument
 * separates the libraries anyway. Its entry is at version 08_03_01.
 */
public static final void AddFlowAction(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowactionfua", "AddFlowAction--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Key "flowActionMethodCall--(PublicAPI,ClipboardPage)"; unlike flowActionMethodCallVersion, the
 * name has no "Version" part.
 */
public static final void flowActionMethodCall(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowactionfua", "flowActionMethodCall--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Key "RunFlowActionActivity--(PublicAPI,ClipboardPage)"; arguments are passed in declared order
 * with no null checks.
 */
public static final void RunFlowActionActivity(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowactionfua", "RunFlowActionActivity--(PublicAPI,ClipboardPage)", actualArgs);
}


/**
 * Key "ValidateRequiredProperties--(PublicAPI,ClipboardPage)". This is the last entry of the
 * table, and its name pairs record fully qualified types.
 */
public static final void ValidateRequiredProperties(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowactionfua", "ValidateRequiredProperties--(PublicAPI,ClipboardPage)", actualArgs);
}

}
