/*
 * Exposes the two six-argument string functions of the PZINSPECTION library as static methods that
 * hold no logic of their own and forward to LibrarySupport, which resolves and invokes the
 * implementing class by reflection. pzMetadata records each function's signature key, parameter
 * types and names, String return type and implementing class. The static block registers it when
 * the class initializes, which any call to a static method below triggers first. Both functions
 * share one parameter list, so only the signature key tells them apart at dispatch.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-UIEngine PZINSPECTION. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_uiengine_pzinspection {
private static final LogHelper oLog = new LogHelper(pega_uiengine_pzinspection.class);

/**
 * Both entries declare the same six String parameters in the same order, named type, subType,
 * clipboardPath, ruleName, objClass and className. That order must stay identical to the order of
 * the argument arrays the methods below build.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-UIEngine",
	"PZINSPECTION",
	"pega_uiengine_pzinspection",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pzGenerateJSON--(String,String,String,String,String,String)",
			"pzGenerateJSON",
			"pzGenerateJSON",
			new Class[] {String.class, String.class, String.class, String.class, String.class, String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGenerateJSON_080101_2652548320487384334", "Final")},
			new String[] {"String"},
			new String[][] {{"type", "String"}, {"subType", "String"}, {"clipboardPath", "String"}, {"ruleName", "String"}, {"objClass", "String"}, {"className", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateMetadata--(String,String,String,String,String,String)",
			"pzGenerateMetadata",
			"pzGenerateMetadata",
			new Class[] {String.class, String.class, String.class, String.class, String.class, String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGenerateMetadata_080101__1725695250410711828", "Final")},
			new String[] {"String"},
			new String[][] {{"type", "String"}, {"subType", "String"}, {"clipboardPath", "String"}, {"ruleName", "String"}, {"objClass", "String"}, {"className", "String"}},
			null, 0,
			new String[] {})
	});

static {
	// Runs after pzMetadata is assigned, because static initializers execute in textual order; the
	// registration therefore never sees a null field.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "PZINSPECTION";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * Packs the six arguments positionally into the array that the reflective call spreads onto the
 * implementing method. Since every parameter is a String, swapping two here would still compile
 * and dispatch without error. The result is cast to String, with null returned unchanged.
 */
public static final String pzGenerateJSON(String type, String subType, String clipboardPath, String ruleName, String objClass, String className) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {type, subType, clipboardPath, ruleName, objClass, className};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzinspection", "pzGenerateJSON--(String,String,String,String,String,String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Same forwarding as pzGenerateJSON, differing only in the signature key, which must match the
 * second FunctionMetadata entry exactly or the lookup fails.
 */
public static final String pzGenerateMetadata(String type, String subType, String clipboardPath, String ruleName, String objClass, String className) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {type, subType, clipboardPath, ruleName, objClass, className};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzinspection", "pzGenerateMetadata--(String,String,String,String,String,String)", actualArgs);
	return (String) pzReturnValue;
}

}
