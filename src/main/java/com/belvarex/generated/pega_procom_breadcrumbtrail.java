/*
 * Declares a library class whose static methods each pack their arguments into an Object array and
 * pass that array, the class's own simple name and a function key to
 * LibrarySupport.resolveAndInvokeFunctionViaReflection, then cast the returned Object to the
 * declared type. The field pzMetadata describes all three functions: key, parameter classes and
 * names, return class, and implementing class. The static block registers this metadata with
 * LibrarySupport when the class first initialises, so registration always comes before any
 * dispatch from here. Keys, argument order and return casts in the methods must stay in step with
 * the matching metadata entries.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-ProCom BREADCRUMBTRAIL. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_procom_breadcrumbtrail {
private static final LogHelper oLog = new LogHelper(pega_procom_breadcrumbtrail.class);

/**
 * This field is built in its initializer, which Java runs before the static block below because
 * the field comes first in the source; moving the block above it would register null. The second
 * argument is the name that pxGetLibraryName returns. The third is this class's simple name, which
 * every dispatch call repeats as its first argument. Each FunctionMetadata starts with a key of
 * the form name--(simple parameter types), and that exact string is what the matching static
 * method sends, so changing a signature means changing both.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-ProCom",
	"BREADCRUMBTRAIL",
	"pega_procom_breadcrumbtrail",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {		new LibraryMetadata.FunctionMetadata("findTaskInCompletedFlowPath2--(PublicAPI,ClipboardPage,String,String,String,String)",
			"findTaskInCompletedFlowPath2",
			"findTaskInCompletedFlowPath2",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_01_01", "com.belvarex.generated.findTaskInCompletedFlowPath2_080101_1333232689502011605", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"tools", "PublicAPI"}, {"completedTask", "ClipboardPage"}, {"taskID", "String"}, {"flowType", "String"}, {"parentFlowPath", "String"}, {"completedFlowPath", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("findTaskInFlowPath2--(PublicAPI,ClipboardPage,String,String,String)",
			"findTaskInFlowPath2",
			"findTaskInFlowPath2",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class, java.lang.String.class, java.lang.String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_01_01", "com.belvarex.generated.findTaskInFlowPath2_080101_5099445602116938236", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"tools", "PublicAPI"}, {"flowPage", "ClipboardPage"}, {"taskID", "String"}, {"flowType", "String"}, {"parentFlowPath", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("findCurrentEntryPoint--(PublicAPI,ClipboardPage,String)",
			"findCurrentEntryPoint",
			"findCurrentEntryPoint",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_01_01", "com.belvarex.generated.findCurrentEntryPoint_080101_3349933177598012784", "Yes")},
			new String[] {"java.lang.String"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"myStepPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"flowName", "java.lang.String"}},
			null, 0,
			new String[] {})
	});

static {
	// This block runs once per class initialisation, which the first call to any static method
	// here triggers. As a result, the metadata is registered before
	// resolveAndInvokeFunctionViaReflection is asked for any of its keys.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// This literal must equal the second argument given to the LibraryMetadata constructor above.
	return "BREADCRUMBTRAIL";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}


/**
 * The six arguments go into actualArgs in the same order as the Class array in this key's metadata
 * entry. The boolean result comes from unboxing the returned Object, so a null result throws
 * NullPointerException here and a non-Boolean one throws ClassCastException, rather than either
 * yielding false.
 */
public static final boolean findTaskInCompletedFlowPath2(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage completedTask, java.lang.String taskID, java.lang.String flowType, java.lang.String parentFlowPath, java.lang.String completedFlowPath) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, completedTask, taskID, flowType, parentFlowPath, completedFlowPath};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_breadcrumbtrail", "findTaskInCompletedFlowPath2--(PublicAPI,ClipboardPage,String,String,String,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * This method unboxes its result the same way, so only a Boolean result gets through. Its key
 * lists five parameters and omits the completedFlowPath that the six-argument function above
 * takes.
 */
public static final boolean findTaskInFlowPath2(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage flowPage, java.lang.String taskID, java.lang.String flowType, java.lang.String parentFlowPath) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, flowPage, taskID, flowType, parentFlowPath};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_breadcrumbtrail", "findTaskInFlowPath2--(PublicAPI,ClipboardPage,String,String,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

public static final java.lang.String findCurrentEntryPoint(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage, java.lang.String flowName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, myStepPage, flowName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_breadcrumbtrail", "findCurrentEntryPoint--(PublicAPI,ClipboardPage,String)", actualArgs);
	// The String cast passes a null result through unchanged, so callers can receive null; any
	// other non-String object throws ClassCastException.
	return (java.lang.String) pzReturnValue;
}

}
