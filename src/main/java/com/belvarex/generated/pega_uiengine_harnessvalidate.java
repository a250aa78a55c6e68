package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-UIEngine HARNESSVALIDATE. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_uiengine_harnessvalidate {
private static final LogHelper oLog = new LogHelper(pega_uiengine_harnessvalidate.class);

private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-UIEngine",
	"HARNESSVALIDATE",
	"pega_uiengine_harnessvalidate",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("ValidateRuleExistence--(HashStringMap,ClipboardProperty,ClipboardPage,String,boolean,boolean)",
			"ValidateRuleExistence",
			"ValidateRuleExistence",
			new Class[] {com.lanritec.belvarex.pub.util.HashStringMap.class, ClipboardProperty.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, String.class, boolean.class, boolean.class},
			com.lanritec.belvarex.pub.clipboard.ClipboardPage.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.ValidateRuleExistence_080101_2464723562081597983", "Final")},
			new String[] {"com.lanritec.belvarex.pub.clipboard.ClipboardPage"},
			new String[][] {{"hashRuleKeys", "com.lanritec.belvarex.pub.util.HashStringMap"}, {"cpRuleProperty", "ClipboardProperty"}, {"pgParentRule", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"strRuleNameForMessage", "String"}, {"bUseOpenDefaults", "boolean"}, {"bDesignMode", "boolean"}},
			null, 0,
			new String[] {})
	});

static {
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "HARNESSVALIDATE";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

public static final com.lanritec.belvarex.pub.clipboard.ClipboardPage ValidateRuleExistence(com.lanritec.belvarex.pub.util.HashStringMap hashRuleKeys, ClipboardProperty cpRuleProperty, com.lanritec.belvarex.pub.clipboard.ClipboardPage pgParentRule, String strRuleNameForMessage, boolean bUseOpenDefaults, boolean bDesignMode) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {hashRuleKeys, cpRuleProperty, pgParentRule, strRuleNameForMessage, bUseOpenDefaults, bDesignMode};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harnessvalidate", "ValidateRuleExistence--(HashStringMap,ClipboardProperty,ClipboardPage,String,boolean,boolean)", actualArgs);
	return (com.lanritec.belvarex.pub.clipboard.ClipboardPage) pzReturnValue;
}

}
