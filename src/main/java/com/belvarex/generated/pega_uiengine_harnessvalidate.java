/*
 * Holds the descriptor of a utility library of six validation functions, registers it once when
 * the class loads, and exposes each function as a static wrapper. Each wrapper boxes its arguments
 * into an Object array in declared order and passes them, with the library's class name and a
 * function key, to LibrarySupport, which finds and runs an implementation. The keys and argument
 * orders in the wrappers must stay in step with the descriptor entries, because the descriptor is
 * the only place that ties a key to its parameter types and its implementing class.
 */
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

/**
 * For each function the descriptor records a lookup key built as name, "--(", simple parameter
 * type names and ")"; the name twice; the parameter classes; the return class, with Void.class for
 * void; one triplet naming a ruleset, a version label, an implementing class and "Final"; the
 * return type name; and parameter name and type pairs. The parameter class arrays must list types
 * in the same order the wrappers fill their argument arrays.
 */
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
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("ValidateRow--(ClipboardProperty,String,boolean,boolean,boolean)",
			"ValidateRow",
			"ValidateRow",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, String.class, boolean.class, boolean.class, boolean.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.ValidateRow_080101_956293977317364495", "Final")},
			new String[] {"void"},
			new String[][] {{"cp_thisRow", "ClipboardProperty"}, {"strClassName", "String"}, {"bJSRCompliance", "boolean"}, {"bLocalize", "boolean"}, {"bDesignMode", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("ValidateStandardHeaderElements--(ClipboardPage,String,boolean,boolean,boolean)",
			"ValidateStandardHeaderElements",
			"ValidateStandardHeaderElements",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, String.class, boolean.class, boolean.class, boolean.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.ValidateStandardHeaderElements_080101_8057753951882275913", "Final")},
			new String[] {"void"},
			new String[][] {{"pg_thisSection", "ClipboardPage"}, {"harnessClass", "String"}, {"bJSRCompliance", "boolean"}, {"bLocalize", "boolean"}, {"bDesignMode", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzValidateHarness--(ClipboardPage,boolean)",
			"pzValidateHarness",
			"pzValidateHarness",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzValidateHarness_080101_769784247760146142", "Final")},
			new String[] {"void"},
			new String[][] {{"harnessPage", "ClipboardPage"}, {"bDesignMode", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzValidateSection--(ClipboardPage,boolean)",
			"pzValidateSection",
			"pzValidateSection",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzValidateSection_080101_6583518745391038469", "Final")},
			new String[] {"void"},
			new String[][] {{"sectionPage", "ClipboardPage"}, {"bDesignMode", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzValidateThirdPartyParams--(ClipboardPage,ClipboardPage,String)",
			"pzValidateThirdPartyParams",
			"pzValidateThirdPartyParams",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzValidateThirdPartyParams_080101__5495517371440081002", "Final")},
			new String[] {"void"},
			new String[][] {{"paramPg", "ClipboardPage"}, {"pg_thisCell", "ClipboardPage"}, {"strClassName", "String"}},
			null, 0,
			new String[] {})
	});

static {
	// Because field initializers and static blocks run in text order, pzMetadata is already built
	// here, so registration never receives null; moving this block above the field would register
	// null.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Returns a constant rather than reading pzMetadata, so it works without touching
	// LibrarySupport and must be kept equal to the second constructor argument by hand.
	return "HARNESSVALIDATE";
}

/**
 * Hands out the same instance that was registered, not a copy, so a caller that changes it changes
 * what was registered.
 */
public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

public static final com.lanritec.belvarex.pub.clipboard.ClipboardPage ValidateRuleExistence(com.lanritec.belvarex.pub.util.HashStringMap hashRuleKeys, ClipboardProperty cpRuleProperty, com.lanritec.belvarex.pub.clipboard.ClipboardPage pgParentRule, String strRuleNameForMessage, boolean bUseOpenDefaults, boolean bDesignMode) throws LibraryFunctionNotFoundException {
	// Stays null when resolution throws, but then the method exits by the exception and this value
	// is never read.
	Object pzReturnValue = null;
	// The two boolean flags are autoboxed to Boolean, and the array order matches the six
	// parameter classes in this function's descriptor entry.
	Object[] actualArgs = new Object[] {hashRuleKeys, cpRuleProperty, pgParentRule, strRuleNameForMessage, bUseOpenDefaults, bDesignMode};
	// The key string is the first FunctionMetadata argument of the ValidateRuleExistence entry, so
	// renaming or retyping a parameter means editing both places.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harnessvalidate", "ValidateRuleExistence--(HashStringMap,ClipboardProperty,ClipboardPage,String,boolean,boolean)", actualArgs);
	// A null result passes the cast as null; a result of any other type than ClipboardPage would
	// throw ClassCastException here rather than in the implementation.
	return (com.lanritec.belvarex.pub.clipboard.ClipboardPage) pzReturnValue;
}


/**
 * Void wrapper: for example ValidateRow(row, "X", true, false, true) sends {row, "X", TRUE, FALSE,
 * TRUE} and returns nothing to the caller.
 */
public static final void ValidateRow(com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_thisRow, String strClassName, boolean bJSRCompliance, boolean bLocalize, boolean bDesignMode) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cp_thisRow, strClassName, bJSRCompliance, bLocalize, bDesignMode};
	// Whatever the invocation returns is stored but not passed on, matching Void.class as the
	// descriptor's return class.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harnessvalidate", "ValidateRow--(ClipboardProperty,String,boolean,boolean,boolean)", actualArgs);
}

/**
 * The five arguments go in the descriptor's order: section page, class name, then the three flags
 * in the order bJSRCompliance, bLocalize, bDesignMode.
 */
public static final void ValidateStandardHeaderElements(com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_thisSection, String harnessClass, boolean bJSRCompliance, boolean bLocalize, boolean bDesignMode) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pg_thisSection, harnessClass, bJSRCompliance, bLocalize, bDesignMode};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harnessvalidate", "ValidateStandardHeaderElements--(ClipboardPage,String,boolean,boolean,boolean)", actualArgs);
}

/**
 * Takes only the harness page and the design-mode flag, so its key lists two types, ClipboardPage
 * and boolean.
 */
public static final void pzValidateHarness(com.lanritec.belvarex.pub.clipboard.ClipboardPage harnessPage, boolean bDesignMode) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {harnessPage, bDesignMode};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harnessvalidate", "pzValidateHarness--(ClipboardPage,boolean)", actualArgs);
}

/**
 * Has the same shape and key pattern as pzValidateHarness and differs only in the function name,
 * so the key alone tells the two entries apart.
 */
public static final void pzValidateSection(com.lanritec.belvarex.pub.clipboard.ClipboardPage sectionPage, boolean bDesignMode) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {sectionPage, bDesignMode};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harnessvalidate", "pzValidateSection--(ClipboardPage,boolean)", actualArgs);
}

/**
 * Both page arguments have the same type, so swapping paramPg and pg_thisCell would still build a
 * valid array and no type check would catch it.
 */
public static final void pzValidateThirdPartyParams(com.lanritec.belvarex.pub.clipboard.ClipboardPage paramPg, com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_thisCell, String strClassName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {paramPg, pg_thisCell, strClassName};
	// The key lists ClipboardPage twice, in the same order as the two class entries in this
	// function's descriptor.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harnessvalidate", "pzValidateThirdPartyParams--(ClipboardPage,ClipboardPage,String)", actualArgs);
}
}
