/*
 * Registers six functions with LibrarySupport and gives each a typed static wrapper. Four wrappers
 * take no arguments and return a primitive boolean; two take two ClipboardPage objects and return
 * a String. Class initialisation builds pzMetadata before the static block registers it. Each
 * wrapper puts its parameters into an Object array in declaration order and passes the library key
 * pega_uiengine_portal, its own signature key and that array to
 * LibrarySupport.resolveAndInvokeFunctionViaReflection. It then unboxes or casts the Object that
 * comes back.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-UIEngine PORTAL. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_uiengine_portal {
private static final LogHelper oLog = new LogHelper(pega_uiengine_portal.class);

/**
 * The positional arguments are the ruleset string, the library name that pxGetLibraryName also
 * returns, the library key that every wrapper here passes, three empty arrays, and then one
 * FunctionMetadata per function. The first string of each entry is the signature key its wrapper
 * sends. Implementing classes are named by strings inside TripletMetadata, so the compiler checks
 * neither the keys nor the class names.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-UIEngine",
	"PORTAL",
	"pega_uiengine_portal",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pzHasMultipleWorkspacePortals--()",
			"pzHasMultipleWorkspacePortals",
			"pzHasMultipleWorkspacePortals",
			new Class[] {},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzHasMultipleWorkspacePortals_080101__3083438550759277403", "Final")},
			new String[] {"boolean"},
			new String[][] {},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzIsExpressModeActive--()",
			"pzIsExpressModeActive",
			"pzIsExpressModeActive",
			new Class[] {},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_04_01", "com.belvarex.generated.pzIsExpressModeActive_080401__504748563229683627", "Final")},
			new String[] {"boolean"},
			new String[][] {},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzIsPortalSDM--()",
			"pzIsPortalSDM",
			"pzIsPortalSDM",
			new Class[] {},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzIsPortalSDM_080101_1594349541496099726", "Final")},
			new String[] {"boolean"},
			new String[][] {},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzIsPortalSPA--()",
			"pzIsPortalSPA",
			"pzIsPortalSPA",
			new Class[] {},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzIsPortalSPA_080101__8096703290109287856", "Final")},
			new String[] {"boolean"},
			new String[][] {},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("GenerateLayout--(ClipboardPage,ClipboardPage)",
			"GenerateLayout",
			"GenerateLayout",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_05_01", "com.belvarex.generated.GenerateLayout_080501__8786255769457810743", "Final")},
			new String[] {"String"},
			new String[][] {{"harnessPage", "ClipboardPage"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateStylesAndScripts--(ClipboardPage,ClipboardPage)",
			"pzGenerateStylesAndScripts",
			"pzGenerateStylesAndScripts",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzGenerateStylesAndScripts_080301_561428297142690318", "Final")},
			new String[] {"String"},
			new String[][] {{"harnessPage", "ClipboardPage"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {})
	});

static {
	// Java runs static initializers in textual order, so pzMetadata is already built when this
	// runs. The first call to any static method of this class triggers that initialisation, so the
	// library is registered before any wrapper here dispatches.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// This is a separate literal from the name given to LibraryMetadata, so renaming the library
	// means changing both.
	return "PORTAL";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	// Hands back the very instance that was passed to registerLibrary, not a copy.
	return pzMetadata;
}

/**
 * This is one of four no-argument boolean wrappers whose bodies differ only in the key. Each sends
 * an empty array, and each key has empty parentheses after the two dashes.
 */
public static final boolean pzHasMultipleWorkspacePortals() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_portal", "pzHasMultipleWorkspacePortals--()", actualArgs);
	// The result is cast, then unboxed. A null result throws NullPointerException and a
	// non-Boolean one throws ClassCastException; neither is caught here.
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Same flow as pzHasMultipleWorkspacePortals; only the function name inside the key differs.
 */
public static final boolean pzIsExpressModeActive() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_portal", "pzIsExpressModeActive--()", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Also takes no arguments and returns a boolean. Copying a wrapper like this one means changing
 * the name inside the key as well as the method name, since nothing ties the two together.
 */
public static final boolean pzIsPortalSDM() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_portal", "pzIsPortalSDM--()", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * The last of the no-argument boolean wrappers; it follows the same cast-and-unbox path.
 */
public static final boolean pzIsPortalSPA() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_portal", "pzIsPortalSPA--()", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}


/**
 * Packs harnessPage, then pyGenJava, into the array. Both are ClipboardPage, so swapping them
 * would still match the key GenerateLayout--(ClipboardPage,ClipboardPage) and nothing would flag
 * it.
 */
public static final String GenerateLayout(com.lanritec.belvarex.pub.clipboard.ClipboardPage harnessPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {harnessPage, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_portal", "GenerateLayout--(ClipboardPage,ClipboardPage)", actualArgs);
	// The cast passes a null result through as null and throws ClassCastException for anything
	// that is not a String.
	return (String) pzReturnValue;
}

/**
 * Same parameter types and order as GenerateLayout, so within the key the two are told apart by
 * function name alone.
 */
public static final String pzGenerateStylesAndScripts(com.lanritec.belvarex.pub.clipboard.ClipboardPage harnessPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {harnessPage, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_portal", "pzGenerateStylesAndScripts--(ClipboardPage,ClipboardPage)", actualArgs);
	return (String) pzReturnValue;
}
}
