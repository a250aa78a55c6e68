/*
 * Gives callers six static entry points, each taking a PublicAPI and a ClipboardPage and returning
 * nothing, and routes every call to an implementation class picked at run time. The metadata table
 * in pzMetadata describes each function by a signature key, its parameter and return types, and
 * one implementation triplet. Class initialization registers that table with LibrarySupport, and
 * no entry point can run before that. Each entry point packs its arguments into an Object array
 * and passes them to LibrarySupport, together with this class's simple name and the same signature
 * key, which resolves and invokes the implementation by reflection. The only state is the metadata
 * object shared by all of them.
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
 * Library class of the function library Pega-UIEngine PZSKINFUA. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_uiengine_pzskinfua {
private static final LogHelper oLog = new LogHelper(pega_uiengine_pzskinfua.class);

/**
 * Arguments are positional: the owning ruleset, the library name that pxGetLibraryName also
 * returns, this class's simple name as every dispatch call passes it, three empty arrays, then one
 * FunctionMetadata per entry point. In each entry the first string is the lookup key: the function
 * name, two dashes, then the simple parameter type names in brackets. The dispatch methods below
 * pass that key verbatim, so renaming a function or changing its parameters means editing the key,
 * the Class array, the parameter-name pairs and the dispatch string together.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-UIEngine",
	"PZSKINFUA",
	"pega_uiengine_pzskinfua",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pzSkinMethodAbsent--(PublicAPI,ClipboardPage)",
			"pzSkinMethodAbsent",
			"pzSkinMethodAbsent",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzSkinMethodAbsent_080101__4977314797193414185", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzSkinMethodAccess--(PublicAPI,ClipboardPage)",
			"pzSkinMethodAccess",
			"pzSkinMethodAccess",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzSkinMethodAccess_080101_244910528793952881", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzSkinMethodBody--(PublicAPI,ClipboardPage)",
			"pzSkinMethodBody",
			"pzSkinMethodBody",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzSkinMethodBody_080101_8287810376815787983", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzSkinMethodCall--(PublicAPI,ClipboardPage)",
			"pzSkinMethodCall",
			"pzSkinMethodCall",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzSkinMethodCall_080101_2593304431019835741", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzSkinMethodFinish--(PublicAPI,ClipboardPage)",
			"pzSkinMethodFinish",
			"pzSkinMethodFinish",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzSkinMethodFinish_080101_6690833176276089159", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzSkinMethodHeader--(PublicAPI,ClipboardPage)",
			"pzSkinMethodHeader",
			"pzSkinMethodHeader",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzSkinMethodHeader_080101__6793128403653077157", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {})
	});

static {
	// Runs once when the JVM initializes the class, which happens before the first static method
	// call, so every entry point finds the library already registered. Static initializers run in
	// source order, so this block must stay below the pzMetadata field; placed above it,
	// registration would receive null.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Returns the same literal as the second constructor argument of pzMetadata, so the two must
	// be kept equal.
	return "PZSKINFUA";
}

/**
 * Returns the registered metadata object itself, not a copy, so every caller shares that one
 * instance.
 */
public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * Packs both arguments, in declared order, into the array that the reflective call hands to the
 * resolved implementation; nulls are packed as they are. Nothing is returned, which matches the
 * Void return class recorded for this key.
 */
public static final void pzSkinMethodAbsent(PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzskinfua", "pzSkinMethodAbsent--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Same dispatch as pzSkinMethodAbsent. Only the key differs, and it must match the
 * pzSkinMethodAccess entry in pzMetadata exactly.
 */
public static final void pzSkinMethodAccess(PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzskinfua", "pzSkinMethodAccess--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Same pattern, dispatched under the pzSkinMethodBody key, which must match its metadata entry
 * character for character.
 */
public static final void pzSkinMethodBody(PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzskinfua", "pzSkinMethodBody--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Same pattern under the pzSkinMethodCall key; the argument order tools, then aAssemblerContext,
 * follows the Class array of its entry.
 */
public static final void pzSkinMethodCall(PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzskinfua", "pzSkinMethodCall--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Same pattern under the pzSkinMethodFinish key, which must match its metadata entry.
 */
public static final void pzSkinMethodFinish(PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzskinfua", "pzSkinMethodFinish--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Same pattern under the pzSkinMethodHeader key, the last entry in the metadata array.
 */
public static final void pzSkinMethodHeader(PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzskinfua", "pzSkinMethodHeader--(PublicAPI,ClipboardPage)", actualArgs);
}

}
