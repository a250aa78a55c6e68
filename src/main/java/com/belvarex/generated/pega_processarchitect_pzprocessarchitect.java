/*
 * Gives callers plain static methods for seven functions that work on flow pages, step properties
 * and shape vectors, whose bodies live in separately named implementation classes. Loading the
 * class first builds pzMetadata and then registers it with LibrarySupport. Each wrapper packs its
 * arguments into an Object array in declared order. It hands that array to LibrarySupport together
 * with the library class name and a signature key, and LibrarySupport picks and runs the
 * implementation. Results come back as Object and are cast to the declared return type, while the
 * void wrappers return nothing.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import java.util.List;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-ProcessArchitect PZPROCESSARCHITECT. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_processarchitect_pzprocessarchitect {
private static final LogHelper oLog = new LogHelper(pega_processarchitect_pzprocessarchitect.class);

/**
 * Describes the library for LibrarySupport: the owning ruleset, the library name, the Java class
 * name that every wrapper passes as its first dispatch argument, and one FunctionMetadata per
 * wrapper. An entry's first string is its lookup key, built as the function name, two dashes, then
 * the short parameter type names in parentheses. The wrappers repeat these keys character for
 * character, so changing a parameter type or its position means editing both the entry and the
 * wrapper. Each entry names exactly one implementing class through its single TripletMetadata.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-ProcessArchitect",
	"PZPROCESSARCHITECT",
	"pega_processarchitect_pzprocessarchitect",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("AddShapeToPath--(ClipboardPage,String,ClipboardProperty)",
			"AddShapeToPath",
			"AddShapeToPath",
			new Class[] {ClipboardPage.class, String.class, ClipboardProperty.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessArchitect", "08_01_01", "com.belvarex.generated.AddShapeToPath_080101_7657900858214411763", "Yes")},
			new String[] {"void"},
			new String[][] {{"flowDefinitionPage", "ClipboardPage"}, {"taskName", "String"}, {"cpSteps", "ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetAttachedToShapes--(ClipboardPage)",
			"pzGetAttachedToShapes",
			"pzGetAttachedToShapes",
			new Class[] {ClipboardPage.class},
			List.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessArchitect", "08_01_01", "com.belvarex.generated.pzGetAttachedToShapes_080101__2742306465215115055", "Final")},
			new String[] {"List"},
			new String[][] {{"flowDefinitionPage", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzBuildUnattachedPath--(ClipboardPage,ClipboardProperty,Vector)",
			"pzBuildUnattachedPath",
			"pzBuildUnattachedPath",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, java.util.Vector.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessArchitect", "08_01_01", "com.belvarex.generated.pzBuildUnattachedPath_080101_1250869972163189508", "Final")},
			new String[] {"void"},
			new String[][] {{"flowDefinitionPage", "ClipboardPage"}, {"cpSteps", "ClipboardProperty"}, {"shapesExamined", "Vector"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetStartingFlows--(String,boolean,String)",
			"pzGetStartingFlows",
			"pzGetStartingFlows",
			new Class[] {String.class, boolean.class, String.class},
			com.lanritec.belvarex.pub.clipboard.ClipboardPage.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessArchitect", "08_05_01", "com.belvarex.generated.pzGetStartingFlows_080501__8350115596549670088", "Final")},
			new String[] {"ClipboardPage"},
			new String[][] {{"className", "String"}, {"getAllFlowsInCurrentClass", "boolean"}, {"strPageName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getSortedConnectorsForDoc--(ClipboardPage,String)",
			"getSortedConnectorsForDoc",
			"getSortedConnectorsForDoc",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class},
			java.util.Vector.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessArchitect", "08_01_01", "com.belvarex.generated.getSortedConnectorsForDoc_080101_7854271981524781673", "Final")},
			new String[] {"Vector"},
			new String[][] {{"flowDefinitionPage", "ClipboardPage"}, {"taskName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("BuildMostLikelyPath--(ClipboardPage,String,ClipboardProperty)",
			"BuildMostLikelyPath",
			"BuildMostLikelyPath",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class, com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessArchitect", "08_01_01", "com.belvarex.generated.BuildMostLikelyPath_080101__3148225540398543054", "Final")},
			new String[] {"void"},
			new String[][] {{"flowDefinitionPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"fromTask", "java.lang.String"}, {"cpSteps", "com.lanritec.belvarex.pub.clipboard.ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("BuildRemainingPath--(ClipboardPage,String,ClipboardProperty,Vector)",
			"BuildRemainingPath",
			"BuildRemainingPath",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class, com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, java.util.Vector.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessArchitect", "08_01_01", "com.belvarex.generated.BuildRemainingPath_080101__1669851523412239213", "Final")},
			new String[] {"void"},
			new String[][] {{"flowDefinitionPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"fromTask", "java.lang.String"}, {"cpSteps", "com.lanritec.belvarex.pub.clipboard.ClipboardProperty"}, {"shapesExamined", "java.util.Vector"}},
			null, 0,
			new String[] {})
	});

static {
	// Static initialisers run in textual order, so pzMetadata is already built when this block
	// runs; moving the block above the field would pass null. A static method call triggers class
	// initialisation first, so no wrapper can dispatch before registration.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Returns the same text as the second LibraryMetadata argument.
	return "PZPROCESSARCHITECT";
}

/**
 * Hands out the single instance given to registerLibrary, not a copy.
 */
public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * LibrarySupport receives the arguments untyped, so the array order, flowDefinitionPage then
 * taskName then cpSteps, is all that binds each value to the implementation's parameter. The
 * result is stored but not returned, matching the Void.class return type in the metadata.
 */
public static final void AddShapeToPath(ClipboardPage flowDefinitionPage, String taskName, ClipboardProperty cpSteps) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {flowDefinitionPage, taskName, cpSteps};
	// The class-name literal here has to equal the third LibraryMetadata argument, or the lookup
	// targets a different library.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processarchitect_pzprocessarchitect", "AddShapeToPath--(ClipboardPage,String,ClipboardProperty)", actualArgs);
}

public static final List pzGetAttachedToShapes(ClipboardPage flowDefinitionPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {flowDefinitionPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processarchitect_pzprocessarchitect", "pzGetAttachedToShapes--(ClipboardPage)", actualArgs);
	// A null result passes through this cast as null; a value of any other type than List fails
	// with ClassCastException here, in the wrapper, rather than inside LibrarySupport.
	return (List) pzReturnValue;
}


/**
 * The key lists ClipboardProperty before Vector, matching the array order; no null checks happen
 * here, so null arguments go straight to the implementation.
 */
public static final void pzBuildUnattachedPath(com.lanritec.belvarex.pub.clipboard.ClipboardPage flowDefinitionPage, com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpSteps, java.util.Vector shapesExamined) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {flowDefinitionPage, cpSteps, shapesExamined};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processarchitect_pzprocessarchitect", "pzBuildUnattachedPath--(ClipboardPage,ClipboardProperty,Vector)", actualArgs);
}

public static final com.lanritec.belvarex.pub.clipboard.ClipboardPage pzGetStartingFlows(String className, boolean getAllFlowsInCurrentClass, String strPageName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// getAllFlowsInCurrentClass is autoboxed to Boolean when it is placed in the Object array,
	// while the metadata records boolean.class for that slot and the key says boolean.
	Object[] actualArgs = new Object[] {className, getAllFlowsInCurrentClass, strPageName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processarchitect_pzprocessarchitect", "pzGetStartingFlows--(String,boolean,String)", actualArgs);
	// Only wrapper returning a ClipboardPage; a null result comes back as null.
	return (com.lanritec.belvarex.pub.clipboard.ClipboardPage) pzReturnValue;
}

/**
 * The declaration spells types fully qualified, but the key keeps the short names used by the
 * metadata entry; both name the same imported classes.
 */
public static final java.util.Vector getSortedConnectorsForDoc(com.lanritec.belvarex.pub.clipboard.ClipboardPage flowDefinitionPage, java.lang.String taskName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {flowDefinitionPage, taskName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processarchitect_pzprocessarchitect", "getSortedConnectorsForDoc--(ClipboardPage,String)", actualArgs);
	// Casts to the raw Vector the metadata declares; element types are not checked here.
	return (java.util.Vector) pzReturnValue;
}

/**
 * Takes the same three types as AddShapeToPath in the same order. Only the name part of the key
 * tells the two entries apart, so a copied wrapper left with the other key would run the other
 * function with matching arguments.
 */
public static final void BuildMostLikelyPath(com.lanritec.belvarex.pub.clipboard.ClipboardPage flowDefinitionPage, java.lang.String fromTask, com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpSteps) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {flowDefinitionPage, fromTask, cpSteps};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processarchitect_pzprocessarchitect", "BuildMostLikelyPath--(ClipboardPage,String,ClipboardProperty)", actualArgs);
}


/**
 * Adds shapesExamined after the three arguments that BuildMostLikelyPath takes. The Vector in the
 * key makes this a distinct entry.
 */
public static final void BuildRemainingPath(com.lanritec.belvarex.pub.clipboard.ClipboardPage flowDefinitionPage, java.lang.String fromTask, com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpSteps, java.util.Vector shapesExamined) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {flowDefinitionPage, fromTask, cpSteps, shapesExamined};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processarchitect_pzprocessarchitect", "BuildRemainingPath--(ClipboardPage,String,ClipboardProperty,Vector)", actualArgs);
}

}
