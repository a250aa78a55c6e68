/*
 * Exposes seven harness functions as static methods that pack their arguments, pass them with this
 * class's simple name and a name--(simple types) key to
 * LibrarySupport.resolveAndInvokeFunctionViaReflection, and cast the returned Object. Five of them
 * return void and take StringBuffer or page arguments supplied by the caller, so any output
 * reaches the caller only through those arguments. pzMetadata describes every key, and the static
 * block registers it when the class first initialises, before any static method here can dispatch.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-ProCom HARNESS. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_procom_harness {
private static final LogHelper oLog = new LogHelper(pega_procom_harness.class);

/**
 * This field is initialised ahead of the static block by source order. Each key spells the simple
 * type names in declaration order, for example
 * GenerateSetDefaultValues--(ClipboardPage,StringBuffer,boolean), and must match the literal used
 * in the corresponding method.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-ProCom",
	"HARNESS",
	"pega_procom_harness",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("DeferLoadRetrievalActivity--(StringBuffer,ClipboardPage)",
			"DeferLoadRetrievalActivity",
			"DeferLoadRetrievalActivity",
			new Class[] {StringBuffer.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_01_01", "com.belvarex.generated.DeferLoadRetrievalActivity_080101_353884373798543919", "Yes")},
			new String[] {"void"},
			new String[][] {{"aDocument", "StringBuffer"}, {"pg_thisSection", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("GenerateSetDefaultValues--(ClipboardPage,StringBuffer,boolean)",
			"GenerateSetDefaultValues",
			"GenerateSetDefaultValues",
			new Class[] {ClipboardPage.class, StringBuffer.class, boolean.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_01_01", "com.belvarex.generated.GenerateSetDefaultValues_080101__5850218886556980607", "Final")},
			new String[] {"void"},
			new String[][] {{"sectionPage", "ClipboardPage"}, {"aDocument", "StringBuffer"}, {"aUseJSPSyntax", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("GenerateShowStreamInsert--(StringBuffer,boolean)",
			"GenerateShowStreamInsert",
			"GenerateShowStreamInsert",
			new Class[] {StringBuffer.class, boolean.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_01_01", "com.belvarex.generated.GenerateShowStreamInsert_080101__2203758899276247518", "Yes")},
			new String[] {"void"},
			new String[][] {{"aDocument", "StringBuffer"}, {"aUseJSPSyntax", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("GetPageClass--(String,ClipboardPage)",
			"GetPageClass",
			"GetPageClass",
			new Class[] {String.class, ClipboardPage.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_01_01", "com.belvarex.generated.GetPageClass_080101__1124693069462224020", "Final")},
			new String[] {"String"},
			new String[][] {{"pageName", "String"}, {"harnessPage", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("IsNotJSP--(String)",
			"IsNotJSP",
			"IsNotJSP",
			new Class[] {String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_01_01", "com.belvarex.generated.IsNotJSP_080101_4598126736751200710", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"strText", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("IsParam--(String)",
			"IsParam",
			"IsParam",
			new Class[] {String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_01_01", "com.belvarex.generated.IsParam_080101__7803475548538841216", "Final")},
			new String[] {"boolean"},
			new String[][] {{"strValue", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("GenerateHTMLPropertyParams--(StringBuffer,ClipboardPage,StringBuffer)",
			"GenerateHTMLPropertyParams",
			"GenerateHTMLPropertyParams",
			new Class[] {StringBuffer.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, StringBuffer.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProCom", "08_01_01", "com.belvarex.generated.GenerateHTMLPropertyParams_080101__7667100985100839555", "Final")},
			new String[] {"void"},
			new String[][] {{"aDocument", "StringBuffer"}, {"pg_thisCell", "ClipboardPage"}, {"hiddenVarString", "StringBuffer"}},
			null, 0,
			new String[] {})
	});

static {
	// Registration happens once per class initialisation, which any call to a static method here
	// triggers first.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// This literal must equal the second argument of the LibraryMetadata constructor above.
	return "HARNESS";
}

/**
 * Returns the registered field itself.
 */
public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * Returns nothing. The StringBuffer and then the section page go into actualArgs in the order the
 * key records.
 */
public static final void DeferLoadRetrievalActivity(StringBuffer aDocument, ClipboardPage pg_thisSection) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aDocument, pg_thisSection};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_harness", "DeferLoadRetrievalActivity--(StringBuffer,ClipboardPage)", actualArgs);
}

/**
 * aUseJSPSyntax is autoboxed to Boolean in actualArgs. Here the page comes first and the buffer
 * second, the reverse of DeferLoadRetrievalActivity, and the key records this order.
 */
public static final void GenerateSetDefaultValues(ClipboardPage sectionPage, StringBuffer aDocument, boolean aUseJSPSyntax) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {sectionPage, aDocument, aUseJSPSyntax};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_harness", "GenerateSetDefaultValues--(ClipboardPage,StringBuffer,boolean)", actualArgs);
}

/**
 * Takes no page, only the buffer and the boolean flag, matching the two-entry Class array in its
 * metadata.
 */
public static final void GenerateShowStreamInsert(StringBuffer aDocument, boolean aUseJSPSyntax) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aDocument, aUseJSPSyntax};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_harness", "GenerateShowStreamInsert--(StringBuffer,boolean)", actualArgs);
}

/**
 * The result is cast to String, so a null from the resolved function reaches the caller as null.
 */
public static final String GetPageClass(String pageName, ClipboardPage harnessPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pageName, harnessPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_harness", "GetPageClass--(String,ClipboardPage)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Unboxes the result, so the resolved function must yield a Boolean; a null result throws
 * NullPointerException here.
 */
public static final boolean IsNotJSP(String strText) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strText};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_harness", "IsNotJSP--(String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Unboxes the same way as IsNotJSP: a null result throws NullPointerException and a non-Boolean
 * one throws ClassCastException.
 */
public static final boolean IsParam(String strValue) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strValue};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_harness", "IsParam--(String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}


/**
 * The two StringBuffer parameters sit on either side of the cell page. Because the first and third
 * share a type, swapping them at a call site still compiles and still matches the key.
 */
public static final void GenerateHTMLPropertyParams(StringBuffer aDocument, com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_thisCell, StringBuffer hiddenVarString) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aDocument, pg_thisCell, hiddenVarString};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_procom_harness", "GenerateHTMLPropertyParams--(StringBuffer,ClipboardPage,StringBuffer)", actualArgs);
}
}
