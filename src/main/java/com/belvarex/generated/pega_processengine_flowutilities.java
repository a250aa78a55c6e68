/*
 * Gives callers one fixed static method per function of the FLOWUTILITIES library and forwards
 * every call by reflection to the class that implements that function. When the class is
 * initialised, it builds a single LibraryMetadata that describes all ten functions and registers
 * it with LibrarySupport, so the description exists before any wrapper can run. Each wrapper packs
 * its arguments into an Object array in declared order. It passes two strings to
 * LibrarySupport.resolveAndInvokeFunctionViaReflection: the library key
 * "pega_processengine_flowutilities" and the function's signature key. It then casts or unboxes
 * the Object it gets back, and void functions simply drop it. The only shared state is the final
 * pzMetadata reference.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-ProcessEngine FLOWUTILITIES. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_processengine_flowutilities {
private static final LogHelper oLog = new LogHelper(pega_processengine_flowutilities.class);

/**
 * The first two strings give the library's two-part name, and the third is the lookup key that
 * every wrapper below passes to LibrarySupport. Three empty arrays follow, then one
 * FunctionMetadata per wrapper. Each entry holds a signature key (name, two dashes, parenthesised
 * simple type names), the Java parameter classes, the return class (Void.class for void), one
 * TripletMetadata naming the implementing class, a display return type, and name/type pairs for
 * the parameters. For example, getNavigationPath lists six parameter classes ending in
 * boolean.class and returns boolean.class.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-ProcessEngine",
	"FLOWUTILITIES",
	"pega_processengine_flowutilities",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("FindAssignment--(PublicAPI,ClipboardPage)",
			"FindAssignment",
			"FindAssignment",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			ClipboardPage.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.FindAssignment_080101_6606142292708747547", "Final")},
			new String[] {"ClipboardPage"},
			new String[][] {{"tools", "PublicAPI"}, {"currentFlow", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("findEntryPointInFlowData--(ClipboardPage,String,String)",
			"findEntryPointInFlowData",
			"findEntryPointInFlowData",
			new Class[] {ClipboardPage.class, String.class, String.class},
			ClipboardPage.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.findEntryPointInFlowData_080101__5414302910461026185", "Final")},
			new String[] {"ClipboardPage"},
			new String[][] {{"flowData", "ClipboardPage"}, {"taskToLookFor", "String"}, {"parentFlowPath", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getNavigationPath--(ClipboardPage,String,String,String,String,boolean)",
			"getNavigationPath",
			"getNavigationPath",
			new Class[] {ClipboardPage.class, String.class, String.class, String.class, String.class, boolean.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.getNavigationPath_080101_3309695663340595977", "Final")},
			new String[] {"boolean"},
			new String[][] {{"workPage", "ClipboardPage"}, {"flowClass", "String"}, {"flowType", "String"}, {"parentFlowPath", "String"}, {"pageName", "String"}, {"deferredLoad", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxSetDefaultFlowAction--(ClipboardPage,int,ClipboardPage)",
			"pxSetDefaultFlowAction",
			"pxSetDefaultFlowAction",
			new Class[] {ClipboardPage.class, int.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.pxSetDefaultFlowAction_080101__7934420815893878243", "Final")},
			new String[] {"void"},
			new String[][] {{"newAssignPage", "ClipboardPage"}, {"actionIndex", "int"}, {"pgAction", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzMergeLocalActions--(ClipboardPage,PublicAPI)",
			"pzMergeLocalActions",
			"pzMergeLocalActions",
			new Class[] {ClipboardPage.class, PublicAPI.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_02_01", "com.belvarex.generated.pzMergeLocalActions_080201_8896334810044738911", "Final")},
			new String[] {"void"},
			new String[][] {{"newAssignPage", "ClipboardPage"}, {"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzAddStepToStageHistory--(PublicAPI,ClipboardPage,String,String,String)",
			"pzAddStepToStageHistory",
			"pzAddStepToStageHistory",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, String.class, String.class, String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.pzAddStepToStageHistory_080101_2542592353998385991", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"currentFlow", "ClipboardPage"}, {"taskName", "String"}, {"taskType", "String"}, {"taskLabel", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzDetermineBackToBackAssignment--(PublicAPI,ClipboardPage)",
			"pzDetermineBackToBackAssignment",
			"pzDetermineBackToBackAssignment",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.pzDetermineBackToBackAssignment_080101_5807497453804792742", "Final")},
			new String[] {"boolean"},
			new String[][] {{"tools", "PublicAPI"}, {"myStepPage", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetDisplayableIncomingShapeIDs--(ClipboardPage,String)",
			"pzGetDisplayableIncomingShapeIDs",
			"pzGetDisplayableIncomingShapeIDs",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, String.class},
			java.util.Vector.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.pzGetDisplayableIncomingShapeIDs_080101__2740166078324318241", "Final")},
			new String[] {"Vector"},
			new String[][] {{"flowDefinitionPage", "ClipboardPage"}, {"taskName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("findLastEntryPointInFlowPath--(PublicAPI,ClipboardProperty)",
			"findLastEntryPointInFlowPath",
			"findLastEntryPointInFlowPath",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.findLastEntryPointInFlowPath_080101__779647486476861234", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"flowPath", "com.lanritec.belvarex.pub.clipboard.ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("findPreviousEntryPoint--(PublicAPI,ClipboardPage,String)",
			"findPreviousEntryPoint",
			"findPreviousEntryPoint",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.findPreviousEntryPoint_080101_888568405097192865", "Yes")},
			new String[] {"java.lang.String"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"myStepPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"flowName", "java.lang.String"}},
			null, 0,
			new String[] {})
	});

static {
	// Static initialisers run in textual order, so pzMetadata is already assigned when this block
	// runs; moving the field below the block would register null. Calling any wrapper first
	// triggers class initialisation, so registration always comes before the first dispatch.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Returns the short library name, which is the second LibraryMetadata argument, not the Java
	// class name the wrappers pass as their lookup key.
	return "FLOWUTILITIES";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	// Hands back the very instance that was registered in the static block, so callers see exactly
	// the descriptions LibrarySupport was given.
	return pzMetadata;
}

/**
 * FindAssignment dispatch: a null result passes through as null, because casting null to
 * ClipboardPage succeeds, while any other non-page result raises ClassCastException at the cast.
 */
public static final ClipboardPage FindAssignment(PublicAPI tools, ClipboardPage currentFlow) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// The array is matched to the implementation by position, so its order must follow the
	// parameter classes of the matching FunctionMetadata entry, here PublicAPI then ClipboardPage.
	Object[] actualArgs = new Object[] {tools, currentFlow};
	// The second string equals this entry's first FunctionMetadata argument character for
	// character; changing a parameter type means editing the key here, the key in pzMetadata and
	// the Class array together.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowutilities", "FindAssignment--(PublicAPI,ClipboardPage)", actualArgs);
	return (ClipboardPage) pzReturnValue;
}

/**
 * The two String arguments are passed as given, including null, with taskToLookFor before
 * parentFlowPath as the metadata's name pairs list them.
 */
public static final ClipboardPage findEntryPointInFlowData(ClipboardPage flowData, String taskToLookFor, String parentFlowPath) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {flowData, taskToLookFor, parentFlowPath};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowutilities", "findEntryPointInFlowData--(ClipboardPage,String,String)", actualArgs);
	return (ClipboardPage) pzReturnValue;
}

/**
 * Takes six arguments, the last a primitive that is autoboxed to Boolean inside the Object array
 * while the metadata still declares boolean.class.
 */
public static final boolean getNavigationPath(ClipboardPage workPage, String flowClass, String flowType, String parentFlowPath, String pageName, boolean deferredLoad) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {workPage, flowClass, flowType, parentFlowPath, pageName, deferredLoad};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowutilities", "getNavigationPath--(ClipboardPage,String,String,String,String,boolean)", actualArgs);
	// Unboxing a null result throws NullPointerException, and any result that is not a Boolean
	// throws ClassCastException, so this wrapper can never return a "no answer" value.
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * actionIndex is boxed to Integer in the array, and the metadata declares int.class for it and
 * Void.class as the return type.
 */
public static final void pxSetDefaultFlowAction(ClipboardPage newAssignPage, int actionIndex, ClipboardPage pgAction) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {newAssignPage, actionIndex, pgAction};
	// For a function declared with Void.class, whatever the call yields is stored in a local and
	// discarded; the wrapper returns nothing.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowutilities", "pxSetDefaultFlowAction--(ClipboardPage,int,ClipboardPage)", actualArgs);
}

/**
 * Takes the page first and the PublicAPI second, the reverse of FindAssignment, and the array and
 * signature key follow that same order.
 */
public static final void pzMergeLocalActions(ClipboardPage newAssignPage, PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {newAssignPage, tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowutilities", "pzMergeLocalActions--(ClipboardPage,PublicAPI)", actualArgs);
}


/**
 * The fully qualified parameter types are the same classes as the imported ones, so the signature
 * key still uses the simple names PublicAPI and ClipboardPage.
 */
public static final void pzAddStepToStageHistory(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage currentFlow, String taskName, String taskType, String taskLabel) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, currentFlow, taskName, taskType, taskLabel};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowutilities", "pzAddStepToStageHistory--(PublicAPI,ClipboardPage,String,String,String)", actualArgs);
}

/**
 * Like getNavigationPath, the result is unboxed from Boolean, so a null or non-Boolean result from
 * the implementation surfaces here as an exception.
 */
public static final boolean pzDetermineBackToBackAssignment(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, myStepPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowutilities", "pzDetermineBackToBackAssignment--(PublicAPI,ClipboardPage)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Returns a raw java.util.Vector; the elements are never checked here, so callers must cast each
 * one themselves, and a null result is returned as null.
 */
public static final java.util.Vector pzGetDisplayableIncomingShapeIDs(com.lanritec.belvarex.pub.clipboard.ClipboardPage flowDefinitionPage, String taskName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {flowDefinitionPage, taskName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowutilities", "pzGetDisplayableIncomingShapeIDs--(ClipboardPage,String)", actualArgs);
	return (java.util.Vector) pzReturnValue;
}

/**
 * ClipboardProperty is not imported in this file, hence the fully qualified name; the signature
 * key refers to it by its simple name.
 */
public static final void findLastEntryPointInFlowPath(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardProperty flowPath) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, flowPath};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowutilities", "findLastEntryPointInFlowPath--(PublicAPI,ClipboardProperty)", actualArgs);
}


/**
 * Returns the implementation's String unchanged, null included; a result of any other type raises
 * ClassCastException at the cast.
 */
public static final java.lang.String findPreviousEntryPoint(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage, java.lang.String flowName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, myStepPage, flowName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowutilities", "findPreviousEntryPoint--(PublicAPI,ClipboardPage,String)", actualArgs);
	return (java.lang.String) pzReturnValue;
}

}
