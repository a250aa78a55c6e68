/*
 * Exposes one decision-tree function, ObtainValue, as a static method with no logic of its own.
 * When the class initializes, it registers its metadata with LibrarySupport. Each call then boxes
 * its arguments and passes them to LibrarySupport with the library key and a signature key. The
 * metadata entry and the method share that key string.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-RULES DECISIONTREE. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_rules_decisiontree {
private static final LogHelper oLog = new LogHelper(pega_rules_decisiontree.class);

/**
 * Describes the library to LibrarySupport. The single function entry lists the parameter classes
 * and the return class. Its one triplet names the implementing class. The name/type pairs follow
 * the same order in which ObtainValue packs its arguments.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-RULES",
	"DECISIONTREE",
	"pega_rules_decisiontree",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {		new LibraryMetadata.FunctionMetadata("ObtainValue--(PublicAPI,ClipboardPage,String,String,boolean)",
			"ObtainValue",
			"ObtainValue",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, String.class, String.class, boolean.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_05_01", "com.belvarex.generated.ObtainValue_080501__5841466193917189982", "Yes")},
			new String[] {"String"},
			new String[][] {{"tools", "PublicAPI"}, {"myStepPage", "ClipboardPage"}, {"decisionTreeName", "String"}, {"inputString", "String"}, {"bAllowMissingProperties", "boolean"}},
			null, 0,
			new String[] {})
	});

static {
	// Static initializers run in source order, so this block runs after pzMetadata has been
	// assigned. Moved above the field, it would register null.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "DECISIONTREE";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}


public static final String ObtainValue(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage, String decisionTreeName, String inputString, boolean bAllowMissingProperties) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, myStepPage, decisionTreeName, inputString, bAllowMissingProperties};
	// Passes the same key string that the FunctionMetadata entry above uses, so renaming one means
	// renaming the other. bAllowMissingProperties is autoboxed to Boolean when stored in the
	// array.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_decisiontree", "ObtainValue--(PublicAPI,ClipboardPage,String,String,boolean)", actualArgs);
	// A result of any type other than String throws ClassCastException here. A null result is
	// returned as null.
	return (String) pzReturnValue;
}
}
