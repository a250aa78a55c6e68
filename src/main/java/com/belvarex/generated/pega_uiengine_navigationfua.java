/*
 * Exposes a library of navigation functions as one metadata table plus static entry points that
 * forward every call to an implementation class named in that table. The table is built once while
 * the class initializes, and the static block hands it to LibrarySupport. Any call to a static
 * method here triggers that initialization first, so registration is always done before an entry
 * point runs. Each entry point copies its parameters, in declared order, into an Object array and
 * passes it with a string key to LibrarySupport.resolveAndInvokeFunctionViaReflection. Only two
 * entry points use the Object that comes back: one casts it to String and one unboxes it to
 * boolean.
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
 * Library class of the function library Pega-UIEngine NAVIGATIONFUA. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_uiengine_navigationfua {
private static final LogHelper oLog = new LogHelper(pega_uiengine_navigationfua.class);

/**
 * The constructor takes these arguments in order: the ruleset string, the library name, the class
 * name, two empty string arrays, an empty statics array and one FunctionMetadata per function.
 * Each entry holds a key of the form name--(simple type names), the name twice, the parameter
 * Class array, the return class (Void.class for void), one TripletMetadata naming the
 * implementation class, the return type name, name/type pairs, then null, 0 and an empty array.
 * The wrapper passes the identical key text, so adding, renaming or reordering a parameter means
 * changing the key, the Class array, the pairs and the wrapper array together.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-UIEngine",
	"NAVIGATIONFUA",
	"pega_uiengine_navigationfua",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("navigationMethodAbsent--(PublicAPI,ClipboardPage)",
			"navigationMethodAbsent",
			"navigationMethodAbsent",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.navigationMethodAbsent_080101_3714503937271021027", "Yes")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("navigationMethodAccess--(PublicAPI,ClipboardPage)",
			"navigationMethodAccess",
			"navigationMethodAccess",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.navigationMethodAccess_080101_8425401456657920042", "Yes")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("navigationMethodCall--(PublicAPI,ClipboardPage)",
			"navigationMethodCall",
			"navigationMethodCall",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.navigationMethodCall_080101__6981443780148011697", "Yes")},
			new String[] {"void"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"aAssemblerContext", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("navigationMethodFinish--(PublicAPI,ClipboardPage)",
			"navigationMethodFinish",
			"navigationMethodFinish",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.navigationMethodFinish_080101_8465407543593641238", "Yes")},
			new String[] {"void"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"aAssemblerContext", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("navigationMethodHeader--(PublicAPI,ClipboardPage)",
			"navigationMethodHeader",
			"navigationMethodHeader",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.navigationMethodHeader_080301__2199897774026843328", "Yes")},
			new String[] {"void"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"aAssemblerContext", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetRuntimePageReference--(String)",
			"pzGetRuntimePageReference",
			"pzGetRuntimePageReference",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGetRuntimePageReference_080101_4021271720102330924", "Final")},
			new String[] {"String"},
			new String[][] {{"usingPage", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzAddReferenceValue--(String,String,String,FirstUseAssembler,boolean)",
			"pzAddReferenceValue",
			"pzAddReferenceValue",
			new Class[] {String.class, String.class, String.class, com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, boolean.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzAddReferenceValue_080101__9090402936411075741", "Final")},
			new String[] {"void"},
			new String[][] {{"pageName", "String"}, {"propertyName", "String"}, {"propertyValue", "String"}, {"fua", "FirstUseAssembler"}, {"isToBeLocalized", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzAddReferenceValueEncoded--(String,String,String,FirstUseAssembler,boolean)",
			"pzAddReferenceValueEncoded",
			"pzAddReferenceValueEncoded",
			new Class[] {String.class, String.class, String.class, com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, boolean.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzAddReferenceValueEncoded_080101_1211390162316501861", "Final")},
			new String[] {"void"},
			new String[][] {{"pageName", "String"}, {"propertyName", "String"}, {"propertyValue", "String"}, {"fua", "FirstUseAssembler"}, {"isToBeLocalized", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzAddReferenceValueForCustom--(String,String,String,FirstUseAssembler,boolean)",
			"pzAddReferenceValueForCustom",
			"pzAddReferenceValueForCustom",
			new Class[] {String.class, String.class, String.class, com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, boolean.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzAddReferenceValueForCustom_080101_7755331594568670972", "Final")},
			new String[] {"void"},
			new String[][] {{"pageName", "String"}, {"propertyName", "String"}, {"propertyValue", "String"}, {"fua", "FirstUseAssembler"}, {"isToBeLocalized", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzAddReferenceValueLocalized--(String,String,String,FirstUseAssembler,boolean)",
			"pzAddReferenceValueLocalized",
			"pzAddReferenceValueLocalized",
			new Class[] {String.class, String.class, String.class, com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, boolean.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzAddReferenceValueLocalized_080101_7824861024622959431", "Final")},
			new String[] {"void"},
			new String[][] {{"pageName", "String"}, {"propertyName", "String"}, {"propertyValue", "String"}, {"fua", "FirstUseAssembler"}, {"isToBeLocalized", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzProcessContextRefresh--(ClipboardPage,FirstUseAssembler,String)",
			"pzProcessContextRefresh",
			"pzProcessContextRefresh",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzProcessContextRefresh_080101_99608051460893522", "Final")},
			new String[] {"void"},
			new String[][] {{"nodePage", "ClipboardPage"}, {"fua", "FirstUseAssembler"}, {"pageName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzProcessCustom--(ClipboardPage,FirstUseAssembler,String)",
			"pzProcessCustom",
			"pzProcessCustom",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzProcessCustom_080101__1809790353983188489", "Final")},
			new String[] {"void"},
			new String[][] {{"nodePage", "ClipboardPage"}, {"fua", "FirstUseAssembler"}, {"pageName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzProcessOpenModalWindow--(ClipboardPage,FirstUseAssembler,String)",
			"pzProcessOpenModalWindow",
			"pzProcessOpenModalWindow",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzProcessOpenModalWindow_080301__996622618534053099", "Final")},
			new String[] {"void"},
			new String[][] {{"nodePage", "ClipboardPage"}, {"fua", "FirstUseAssembler"}, {"pageName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzProcessOpenUrlInWindow--(ClipboardPage,FirstUseAssembler,String,PublicAPI)",
			"pzProcessOpenUrlInWindow",
			"pzProcessOpenUrlInWindow",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, String.class, com.lanritec.belvarex.pub.runtime.PublicAPI.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_02_01", "com.belvarex.generated.pzProcessOpenUrlInWindow_080201__3066277362633647413", "Final")},
			new String[] {"void"},
			new String[][] {{"nodePage", "ClipboardPage"}, {"fua", "FirstUseAssembler"}, {"pageName", "String"}, {"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzProcessChildElements--(ClipboardPage,FirstUseAssembler,PublicAPI,String,int,String,String,String)",
			"pzProcessChildElements",
			"pzProcessChildElements",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, com.lanritec.belvarex.pub.runtime.PublicAPI.class, String.class, int.class, String.class, String.class, String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzProcessChildElements_080101__997781088404520976", "Final")},
			new String[] {"void"},
			new String[][] {{"childPage", "ClipboardPage"}, {"fua", "FirstUseAssembler"}, {"tools", "PublicAPI"}, {"PageName", "String"}, {"pageIndex", "int"}, {"Class", "String"}, {"parentRef", "String"}, {"isParentReference", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzProcessActionListNode--(FirstUseAssembler,ClipboardPage,String,PublicAPI,String,String,String,String)",
			"pzProcessActionListNode",
			"pzProcessActionListNode",
			new Class[] {com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class, com.lanritec.belvarex.pub.runtime.PublicAPI.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzProcessActionListNode_080101__5789535633935812972", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "FirstUseAssembler"}, {"childPage", "ClipboardPage"}, {"pageName", "String"}, {"tools", "PublicAPI"}, {"Class", "String"}, {"calledFromChildNode", "String"}, {"parentPage", "String"}, {"isParentReference", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzProcess--(String,String,ClipboardPage,String,FirstUseAssembler,PublicAPI,int,String,String,String)",
			"pzProcess",
			"pzProcess",
			new Class[] {java.lang.String.class, java.lang.String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class, com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, com.lanritec.belvarex.pub.runtime.PublicAPI.class, int.class, java.lang.String.class, java.lang.String.class, java.lang.String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzProcess_080101__4928027395790491243", "Final")},
			new String[] {"void"},
			new String[][] {{"Class", "String"}, {"Name", "String"}, {"navPage", "ClipboardPage"}, {"PageName", "String"}, {"fua", "FirstUseAssembler"}, {"tools", "PublicAPI"}, {"aCircumstanceCount", "int"}, {"calledFromChildNode", "String"}, {"parentPage", "String"}, {"isParentReference", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzisReferenceForCustom--(String)",
			"pzisReferenceForCustom",
			"pzisReferenceForCustom",
			new Class[] {java.lang.String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzisReferenceForCustom_080101_1523095900748215796", "Final")},
			new String[] {"boolean"},
			new String[][] {{"strInput", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzProcessActionInner--(FirstUseAssembler,ClipboardProperty,String,PublicAPI)",
			"pzProcessActionInner",
			"pzProcessActionInner",
			new Class[] {com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, java.lang.String.class, com.lanritec.belvarex.pub.runtime.PublicAPI.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_04_01", "com.belvarex.generated.pzProcessActionInner_080401__7632268105611428353", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "com.lanritec.belvarex.pub.generator.FirstUseAssembler"}, {"behaviors", "com.lanritec.belvarex.pub.clipboard.ClipboardProperty"}, {"actionPageName", "java.lang.String"}, {"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzProcessAction--(FirstUseAssembler,ClipboardPage,String,String,PublicAPI,int,String,String,String,String,String)",
			"pzProcessAction",
			"pzProcessAction",
			new Class[] {com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class, java.lang.String.class, com.lanritec.belvarex.pub.runtime.PublicAPI.class, int.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzProcessAction_080301_7975342642408720042", "Final")},
			new String[] {"void"},
			new String[][] {{"faObj", "com.lanritec.belvarex.pub.generator.FirstUseAssembler"}, {"cpNode", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"sPageName", "java.lang.String"}, {"sNodeType", "java.lang.String"}, {"faPublicAPI", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"globalPageIndex", "int"}, {"Class", "java.lang.String"}, {"calledFromChildNode", "java.lang.String"}, {"parentPage", "java.lang.String"}, {"isParentPageReference", "java.lang.String"}, {"generatePyName", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzProcessRunDataTransform--(ClipboardPage,FirstUseAssembler,String)",
			"pzProcessRunDataTransform",
			"pzProcessRunDataTransform",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, java.lang.String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzProcessRunDataTransform_080101__2030535918286378421", "Final")},
			new String[] {"void"},
			new String[][] {{"nodePage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"fua", "com.lanritec.belvarex.pub.generator.FirstUseAssembler"}, {"pageName", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzProcessShowHarness--(ClipboardPage,FirstUseAssembler,String)",
			"pzProcessShowHarness",
			"pzProcessShowHarness",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, java.lang.String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_02_01", "com.belvarex.generated.pzProcessShowHarness_080201__681140488189185291", "Final")},
			new String[] {"void"},
			new String[][] {{"nodePage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"fua", "com.lanritec.belvarex.pub.generator.FirstUseAssembler"}, {"pageName", "java.lang.String"}},
			null, 0,
			new String[] {})
	});

static {
	// Static initializers run top to bottom, so this block sees pzMetadata already assigned. If it
	// were moved above the field declaration, registerLibrary would receive null. It runs once per
	// class load, so the library is registered once for each loading of this class.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// The literal repeats the second argument given to the LibraryMetadata constructor, so
	// renaming the library means editing both places.
	return "NAVIGATIONFUA";
}

/**
 * Returns the exact object the static block passed to registerLibrary, not a fresh instance.
 */
public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * Forwards tools and aAssemblerContext, in that order, under the key of the first table entry. The
 * function is void, so whatever the reflective call returns is dropped.
 */
public static final void navigationMethodAbsent(PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	// The first argument is the class-name string that also appears as the third constructor
	// argument of pzMetadata, and the key must match the entry's first string character for
	// character.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "navigationMethodAbsent--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Has the same shape as navigationMethodAbsent. Only the key differs, so a copy of that wrapper
 * that keeps the old key would reach the wrong entry.
 */
public static final void navigationMethodAccess(PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	// The key text must stay identical to the second table entry, including the double dash and
	// the comma without spaces between the simple type names.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "navigationMethodAccess--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Spells out the parameter types with fully qualified names, but they are the same two types
 * imported above. The key still uses the simple names PublicAPI and ClipboardPage.
 */
public static final void navigationMethodCall(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "navigationMethodCall--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Passes the same two arguments as the other navigation entry points. Only the key string selects
 * the navigationMethodFinish entry.
 */
public static final void navigationMethodFinish(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "navigationMethodFinish--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Its table entry differs from the other four navigation entries only in the second string of its
 * triplet and the implementation class it names. The call here has the same shape.
 */
public static final void navigationMethodHeader(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "navigationMethodHeader--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Returns the reflective result cast to String. A null result passes through as null, and a result
 * of any other type throws ClassCastException at the cast.
 */
public static final String pzGetRuntimePageReference(String usingPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {usingPage};
	// The array holds one element, matching the single String.class in the entry's Class array and
	// the one name/type pair usingPage.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "pzGetRuntimePageReference--(String)", actualArgs);
	return (String) pzReturnValue;
}


/**
 * Autoboxing stores the primitive isToBeLocalized in the Object array as a Boolean. The other four
 * arguments go in as they are, in parameter order.
 */
public static final void pzAddReferenceValue(String pageName, String propertyName, String propertyValue, com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, boolean isToBeLocalized) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pageName, propertyName, propertyValue, fua, isToBeLocalized};
	// Four add-reference functions share this exact parameter list. Only this key text decides
	// which of the four entries is called.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "pzAddReferenceValue--(String,String,String,FirstUseAssembler,boolean)", actualArgs);
}

/**
 * Takes the same five parameters in the same order as pzAddReferenceValue. The key names
 * pzAddReferenceValueEncoded, so a call here never reaches the plain variant.
 */
public static final void pzAddReferenceValueEncoded(String pageName, String propertyName, String propertyValue, com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, boolean isToBeLocalized) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pageName, propertyName, propertyValue, fua, isToBeLocalized};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "pzAddReferenceValueEncoded--(String,String,String,FirstUseAssembler,boolean)", actualArgs);
}

/**
 * Same signature as the other add-reference functions. The key selects the ForCustom entry, whose
 * Class array lists FirstUseAssembler fully qualified even though the key spells it briefly.
 */
public static final void pzAddReferenceValueForCustom(String pageName, String propertyName, String propertyValue, com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, boolean isToBeLocalized) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pageName, propertyName, propertyValue, fua, isToBeLocalized};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "pzAddReferenceValueForCustom--(String,String,String,FirstUseAssembler,boolean)", actualArgs);
}

/**
 * The boolean isToBeLocalized is boxed and forwarded here as in the sibling functions. The call
 * does not act on it, and the flag reaches the implementation unchanged.
 */
public static final void pzAddReferenceValueLocalized(String pageName, String propertyName, String propertyValue, com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, boolean isToBeLocalized) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pageName, propertyName, propertyValue, fua, isToBeLocalized};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "pzAddReferenceValueLocalized--(String,String,String,FirstUseAssembler,boolean)", actualArgs);
}

/**
 * Five functions take (ClipboardPage, FirstUseAssembler, String) in this order: context refresh,
 * custom, open modal window, run data transform and show harness. Each wrapper differs from the
 * others only by its key.
 */
public static final void pzProcessContextRefresh(com.lanritec.belvarex.pub.clipboard.ClipboardPage nodePage, com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, String pageName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {nodePage, fua, pageName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "pzProcessContextRefresh--(ClipboardPage,FirstUseAssembler,String)", actualArgs);
}

/**
 * Forwards nodePage, fua and pageName unchanged under the pzProcessCustom key. The call discards
 * any returned value.
 */
public static final void pzProcessCustom(com.lanritec.belvarex.pub.clipboard.ClipboardPage nodePage, com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, String pageName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {nodePage, fua, pageName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "pzProcessCustom--(ClipboardPage,FirstUseAssembler,String)", actualArgs);
}

/**
 * Its triplet's second string differs from most entries in the table. The wrapper itself is the
 * same three-argument forward as pzProcessCustom.
 */
public static final void pzProcessOpenModalWindow(com.lanritec.belvarex.pub.clipboard.ClipboardPage nodePage, com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, String pageName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {nodePage, fua, pageName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "pzProcessOpenModalWindow--(ClipboardPage,FirstUseAssembler,String)", actualArgs);
}

/**
 * Adds a PublicAPI as a fourth, trailing parameter to the three-argument shape. The Object array
 * keeps tools last to match the entry's Class array order.
 */
public static final void pzProcessOpenUrlInWindow(com.lanritec.belvarex.pub.clipboard.ClipboardPage nodePage, com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, String pageName, com.lanritec.belvarex.pub.runtime.PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {nodePage, fua, pageName, tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "pzProcessOpenUrlInWindow--(ClipboardPage,FirstUseAssembler,String,PublicAPI)", actualArgs);
}

/**
 * Takes eight arguments. The int pageIndex is boxed to Integer in the array, and the parameter
 * named Class is an ordinary String local.
 */
public static final void pzProcessChildElements(com.lanritec.belvarex.pub.clipboard.ClipboardPage childPage, com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, com.lanritec.belvarex.pub.runtime.PublicAPI tools, String PageName, int pageIndex, String Class, String parentRef, String isParentReference) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// The element order is childPage, fua, tools, PageName, pageIndex, Class, parentRef,
	// isParentReference, which matches the key's type list ClipboardPage, FirstUseAssembler,
	// PublicAPI, String, int, String, String, String.
	Object[] actualArgs = new Object[] {childPage, fua, tools, PageName, pageIndex, Class, parentRef, isParentReference};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "pzProcessChildElements--(ClipboardPage,FirstUseAssembler,PublicAPI,String,int,String,String,String)", actualArgs);
}

/**
 * Places fua before childPage, the reverse of pzProcessChildElements. The array follows this
 * method's own order, and a swap would no longer match the entry's Class array.
 */
public static final void pzProcessActionListNode(com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, com.lanritec.belvarex.pub.clipboard.ClipboardPage childPage, java.lang.String pageName, com.lanritec.belvarex.pub.runtime.PublicAPI tools, java.lang.String Class, java.lang.String calledFromChildNode, java.lang.String parentPage, java.lang.String isParentReference) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua, childPage, pageName, tools, Class, calledFromChildNode, parentPage, isParentReference};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "pzProcessActionListNode--(FirstUseAssembler,ClipboardPage,String,PublicAPI,String,String,String,String)", actualArgs);
}

/**
 * Has ten parameters with the two Strings Class and Name first. The int aCircumstanceCount is
 * boxed to Integer at its position, the seventh element.
 */
public static final void pzProcess(java.lang.String Class, java.lang.String Name, com.lanritec.belvarex.pub.clipboard.ClipboardPage navPage, java.lang.String PageName, com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, com.lanritec.belvarex.pub.runtime.PublicAPI tools, int aCircumstanceCount, java.lang.String calledFromChildNode, java.lang.String parentPage, java.lang.String isParentReference) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {Class, Name, navPage, PageName, fua, tools, aCircumstanceCount, calledFromChildNode, parentPage, isParentReference};
	// The key's type list, String, String, ClipboardPage, String, FirstUseAssembler, PublicAPI,
	// int, String, String, String, mirrors the array element by element.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "pzProcess--(String,String,ClipboardPage,String,FirstUseAssembler,PublicAPI,int,String,String,String)", actualArgs);
}

/**
 * The only entry point that returns a primitive. Its entry declares boolean.class as the return
 * class.
 */
public static final boolean pzisReferenceForCustom(java.lang.String strInput) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strInput};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "pzisReferenceForCustom--(String)", actualArgs);
	// The result is cast to Boolean and then unboxed. A null result throws NullPointerException
	// here, and a non-Boolean result throws ClassCastException.
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * The only function in the table that takes a ClipboardProperty, named behaviors, rather than a
 * ClipboardPage. The key lists it as ClipboardProperty.
 */
public static final void pzProcessActionInner(com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, com.lanritec.belvarex.pub.clipboard.ClipboardProperty behaviors, java.lang.String actionPageName, com.lanritec.belvarex.pub.runtime.PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua, behaviors, actionPageName, tools};
	// The four arguments go in as fua, behaviors, actionPageName, tools. Its table entry gives
	// every pair a fully qualified type name.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "pzProcessActionInner--(FirstUseAssembler,ClipboardProperty,String,PublicAPI)", actualArgs);
}


/**
 * Has eleven parameters, the most of any function here. Its names, such as faObj, cpNode and
 * isParentPageReference, match the entry's name/type pairs even though sibling functions spell
 * similar parameters differently.
 */
public static final void pzProcessAction(com.lanritec.belvarex.pub.generator.FirstUseAssembler faObj, com.lanritec.belvarex.pub.clipboard.ClipboardPage cpNode, java.lang.String sPageName, java.lang.String sNodeType, com.lanritec.belvarex.pub.runtime.PublicAPI faPublicAPI, int globalPageIndex, java.lang.String Class, java.lang.String calledFromChildNode, java.lang.String parentPage, java.lang.String isParentPageReference, java.lang.String generatePyName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// The int globalPageIndex is boxed to Integer as the sixth element. The five trailing Strings
	// keep the order Class, calledFromChildNode, parentPage, isParentPageReference,
	// generatePyName.
	Object[] actualArgs = new Object[] {faObj, cpNode, sPageName, sNodeType, faPublicAPI, globalPageIndex, Class, calledFromChildNode, parentPage, isParentPageReference, generatePyName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "pzProcessAction--(FirstUseAssembler,ClipboardPage,String,String,PublicAPI,int,String,String,String,String,String)", actualArgs);
}


/**
 * Same three-argument shape as pzProcessContextRefresh. The key selects the data-transform entry,
 * whose pairs give the type names fully qualified.
 */
public static final void pzProcessRunDataTransform(com.lanritec.belvarex.pub.clipboard.ClipboardPage nodePage, com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, java.lang.String pageName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {nodePage, fua, pageName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "pzProcessRunDataTransform--(ClipboardPage,FirstUseAssembler,String)", actualArgs);
}


/**
 * The last entry in the table, forwarded with the same three arguments as its siblings. Like every
 * void wrapper here, it ignores the reflective result.
 */
public static final void pzProcessShowHarness(com.lanritec.belvarex.pub.clipboard.ClipboardPage nodePage, com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, java.lang.String pageName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {nodePage, fua, pageName};
	// The key passed here matches the final FunctionMetadata, the one that closes the array handed
	// to the LibraryMetadata constructor.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_navigationfua", "pzProcessShowHarness--(ClipboardPage,FirstUseAssembler,String)", actualArgs);
}

}
