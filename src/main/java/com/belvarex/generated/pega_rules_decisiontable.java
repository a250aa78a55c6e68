/*
 * Wraps a decision-table lookup, ObtainValue, in two overloads that both return a String. Static
 * initialization builds pzMetadata with one FunctionMetadata per overload and registers it with
 * LibrarySupport. Java overload resolution picks the wrapper by argument count, and each wrapper
 * passes its own signature key, so the two overloads resolve to different implementation classes.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-RULES DECISIONTABLE. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_rules_decisiontable {
private static final LogHelper oLog = new LogHelper(pega_rules_decisiontable.class);

/**
 * Both entries share the name ObtainValue, and only the keys, which include the parameter list,
 * keep them apart. A new overload therefore needs a key that differs in its type list.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-RULES",
	"DECISIONTABLE",
	"pega_rules_decisiontable",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {		new LibraryMetadata.FunctionMetadata("ObtainValue--(PublicAPI,ClipboardPage,String)",
			"ObtainValue",
			"ObtainValue",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_05_01", "com.belvarex.generated.ObtainValue_080501_8920427917391618149", "Final")},
			new String[] {"String"},
			new String[][] {{"tools", "PublicAPI"}, {"myStepPage", "ClipboardPage"}, {"decisionTableName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("ObtainValue--(PublicAPI,ClipboardPage,String,boolean)",
			"ObtainValue",
			"ObtainValue",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, String.class, boolean.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_05_01", "com.belvarex.generated.ObtainValue_080501__3648462086903153018", "Yes")},
			new String[] {"String"},
			new String[][] {{"tools", "PublicAPI"}, {"myStepPage", "ClipboardPage"}, {"decisionTableName", "String"}, {"bAllowMissingProperties", "boolean"}},
			null, 0,
			new String[] {})
	});

static {
	// Runs after pzMetadata is initialized because static initializers execute in source order.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "DECISIONTABLE";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}


public static final String ObtainValue(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage, String decisionTableName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, myStepPage, decisionTableName};
	// The three-parameter key names the first entry, whose triplet points at a different class
	// from the boolean variant's.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_decisiontable", "ObtainValue--(PublicAPI,ClipboardPage,String)", actualArgs);
	return (String) pzReturnValue;
}

public static final String ObtainValue(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage, String decisionTableName, boolean bAllowMissingProperties) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// bAllowMissingProperties is autoboxed to Boolean as the fourth element.
	Object[] actualArgs = new Object[] {tools, myStepPage, decisionTableName, bAllowMissingProperties};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_decisiontable", "ObtainValue--(PublicAPI,ClipboardPage,String,boolean)", actualArgs);
	// Follows the same cast rule as the three-argument overload: null passes through, and any
	// non-String throws ClassCastException.
	return (String) pzReturnValue;
}
}
