/*
 * Exposes nine flow functions as static methods, each of which builds an Object array in its
 * parameter order, passes it to LibrarySupport.resolveAndInvokeFunctionViaReflection with this
 * class's simple name and a name--(simple types) key, and casts the result. pzMetadata holds one
 * FunctionMetadata per key, and the static block registers it when the class first initialises,
 * which any static call here triggers. AddFlow is overloaded, and the two versions are told apart
 * only by their keys, which differ in a trailing boolean. Void functions are described with
 * Void.class and the type string void.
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
 * Library class of the function library Pega-ProCom FLOW. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_procom_flow {
private static final LogHelper oLog = new LogHelper(pega_procom_flow.class);

/**
 * This field is initialised before the static block that registers it, because static initialisers
 * run in source order. The third constructor argument is the simple name of this class, and every
 * dispatch call below repeats it as a literal.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-ProCom",
	"FLOW",
	"pega_procom_flow",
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
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_01_01", "com.belvarex.generated.FindAssignment_080101_836848660890859594", "Final")},
			new String[] {"ClipboardPage"},
			new String[][] {{"tools", "PublicAPI"}, {"currentFlow", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("RemoveAssignment--(PublicAPI,ClipboardPage)",
			"RemoveAssignment",
			"RemoveAssignment",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_04_01", "com.belvarex.generated.RemoveAssignment_080401_2752351190153865369", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"currentFlow", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("GetInterestPage--(PublicAPI,ClipboardPage,ClipboardPage)",
			"GetInterestPage",
			"GetInterestPage",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			com.lanritec.belvarex.pub.clipboard.ClipboardPage.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_01_01", "com.belvarex.generated.GetInterestPage_080101_6671618445313489941", "Final")},
			new String[] {"ClipboardPage"},
			new String[][] {{"aTools", "PublicAPI"}, {"myStepPage", "ClipboardPage"}, {"currentFlow", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("RemoveFlow--(ClipboardPage,String,PublicAPI)",
			"RemoveFlow",
			"RemoveFlow",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, String.class, com.lanritec.belvarex.pub.runtime.PublicAPI.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_01_01", "com.belvarex.generated.RemoveFlow_080101_5170945650478049067", "Final")},
			new String[] {"void"},
			new String[][] {{"workPage", "ClipboardPage"}, {"flowName", "String"}, {"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("StartFlow--(String,ClipboardPage,ParameterPage)",
			"StartFlow",
			"StartFlow",
			new Class[] {java.lang.String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.runtime.ParameterPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_04_01", "com.belvarex.generated.StartFlow_080401__6867397908777742199", "Final")},
			new String[] {"void"},
			new String[][] {{"strFlowName", "String"}, {"workPage", "ClipboardPage"}, {"paramPage", "ParameterPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("AddFlow--(PublicAPI,ClipboardPage,String,String,String)",
			"AddFlow",
			"AddFlow",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class, java.lang.String.class, java.lang.String.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_01_01", "com.belvarex.generated.AddFlow_080101_312990829235717281", "Final")},
			new String[] {"String"},
			new String[][] {{"tools", "PublicAPI"}, {"workPage", "ClipboardPage"}, {"startingFlowName", "String"}, {"flowType", "String"}, {"flowInterestPage", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("AddHistory--(PublicAPI,ClipboardPage,char,ClipboardPage,String)",
			"AddHistory",
			"AddHistory",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, char.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_02_01", "com.belvarex.generated.AddHistory_080201_3889316436941099315", "Final")},
			new String[] {"void"},
			new String[][] {{"aTools", "PublicAPI"}, {"WorkPage", "ClipboardPage"}, {"Type", "char"}, {"tempPage", "ClipboardPage"}, {"msgKey", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getSortedConnectors--(ClipboardPage,String)",
			"getSortedConnectors",
			"getSortedConnectors",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class},
			java.util.Vector.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_01_01", "com.belvarex.generated.getSortedConnectors_080101_2000423290375325563", "Final")},
			new String[] {"java.util.Vector"},
			new String[][] {{"flowDefinitionPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"taskName", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("AddFlow--(PublicAPI,ClipboardPage,String,String,String,boolean)",
			"AddFlow",
			"AddFlow",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, boolean.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_01_01", "com.belvarex.generated.AddFlow_080101__8660202982033518589", "Final")},
			new String[] {"java.lang.String"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"workPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"startingFlowName", "java.lang.String"}, {"flowType", "java.lang.String"}, {"flowInterestPage", "java.lang.String"}, {"isInvestigative", "boolean"}},
			null, 0,
			new String[] {})
	});

static {
	// Registers the metadata once per class load; if this block were moved above the pzMetadata
	// declaration, the field would still be null here.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// This literal must equal the second argument given to the LibraryMetadata constructor above.
	return "FLOW";
}

/**
 * Returns the field itself, the same object that was passed to registerLibrary.
 */
public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * The cast passes a null result through unchanged, so callers must be ready to receive a null
 * page.
 */
public static final ClipboardPage FindAssignment(PublicAPI tools, ClipboardPage currentFlow) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// The arguments go in the order of the Class array in this key's entry: tools first, then
	// currentFlow.
	Object[] actualArgs = new Object[] {tools, currentFlow};
	// This key must match the first argument of the matching FunctionMetadata character for
	// character.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_flow", "FindAssignment--(PublicAPI,ClipboardPage)", actualArgs);
	return (ClipboardPage) pzReturnValue;
}

public static final void RemoveAssignment(PublicAPI tools, ClipboardPage currentFlow) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, currentFlow};
	// The dispatched result is stored but never returned, because this function is declared void
	// and its metadata records Void.class.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_flow", "RemoveAssignment--(PublicAPI,ClipboardPage)", actualArgs);
}


/**
 * Takes two ClipboardPage arguments, myStepPage and then currentFlow. Because they share a type,
 * swapping them at a call site still compiles and still matches the key, so only their position
 * tells them apart.
 */
public static final com.lanritec.belvarex.pub.clipboard.ClipboardPage GetInterestPage(com.lanritec.belvarex.pub.runtime.PublicAPI aTools, com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage currentFlow) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aTools, myStepPage, currentFlow};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_flow", "GetInterestPage--(PublicAPI,ClipboardPage,ClipboardPage)", actualArgs);
	return (com.lanritec.belvarex.pub.clipboard.ClipboardPage) pzReturnValue;
}

/**
 * Unlike the other functions here, this one takes the PublicAPI last. The key, the Class array in
 * pzMetadata and actualArgs all follow that order, so all three must change together.
 */
public static final void RemoveFlow(com.lanritec.belvarex.pub.clipboard.ClipboardPage workPage, String flowName, com.lanritec.belvarex.pub.runtime.PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {workPage, flowName, tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_flow", "RemoveFlow--(ClipboardPage,String,PublicAPI)", actualArgs);
}

/**
 * Takes no PublicAPI. The ParameterPage goes in as the third element of actualArgs, matching the
 * ParameterPage class in its metadata entry.
 */
public static final void StartFlow(java.lang.String strFlowName, com.lanritec.belvarex.pub.clipboard.ClipboardPage workPage, com.lanritec.belvarex.pub.runtime.ParameterPage paramPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strFlowName, workPage, paramPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_flow", "StartFlow--(String,ClipboardPage,ParameterPage)", actualArgs);
}

/**
 * This is the five-argument overload, whose key ends with three Strings. The six-argument overload
 * below adds a boolean, so each overload reaches its own metadata entry and implementing class.
 */
public static final java.lang.String AddFlow(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage workPage, java.lang.String startingFlowName, java.lang.String flowType, java.lang.String flowInterestPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, workPage, startingFlowName, flowType, flowInterestPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_flow", "AddFlow--(PublicAPI,ClipboardPage,String,String,String)", actualArgs);
	return (java.lang.String) pzReturnValue;
}

/**
 * The char parameter Type is autoboxed to Character when stored in actualArgs, while the metadata
 * records the primitive char.class for that position.
 */
public static final void AddHistory(com.lanritec.belvarex.pub.runtime.PublicAPI aTools, com.lanritec.belvarex.pub.clipboard.ClipboardPage WorkPage, char Type, com.lanritec.belvarex.pub.clipboard.ClipboardPage tempPage, java.lang.String msgKey) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aTools, WorkPage, Type, tempPage, msgKey};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_flow", "AddHistory--(PublicAPI,ClipboardPage,char,ClipboardPage,String)", actualArgs);
}

/**
 * Returns a raw Vector, and the cast does not check element types, so any type mismatch shows up
 * only when a caller reads an element.
 */
public static final java.util.Vector getSortedConnectors(com.lanritec.belvarex.pub.clipboard.ClipboardPage flowDefinitionPage, java.lang.String taskName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {flowDefinitionPage, taskName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_flow", "getSortedConnectors--(ClipboardPage,String)", actualArgs);
	return (java.util.Vector) pzReturnValue;
}


/**
 * isInvestigative is autoboxed to Boolean in actualArgs. Its metadata lists boolean.class and
 * gives fully qualified type names in its parameter-name array, unlike the five-argument entry,
 * but its key still uses simple names.
 */
public static final java.lang.String AddFlow(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage workPage, java.lang.String startingFlowName, java.lang.String flowType, java.lang.String flowInterestPage, boolean isInvestigative) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, workPage, startingFlowName, flowType, flowInterestPage, isInvestigative};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_flow", "AddFlow--(PublicAPI,ClipboardPage,String,String,String,boolean)", actualArgs);
	return (java.lang.String) pzReturnValue;
}

}
