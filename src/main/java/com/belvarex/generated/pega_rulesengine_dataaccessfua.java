/*
 * Builds a description of ten void functions that each take a PublicAPI and a ClipboardPage,
 * registers it with LibrarySupport when the class is loaded, and offers one static entry point per
 * function. Each entry point packs its arguments into an Object array in declared parameter order.
 * It hands that array to LibrarySupport together with the library's Java class name and the
 * function's signature key, and LibrarySupport resolves and invokes the implementation. The
 * signature key string in the metadata and the one in the entry point must stay identical, since
 * that string is the only link between them. No state is shared beyond the registered metadata.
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
 * Library class of the function library Pega-RulesEngine DATAACCESSFUA. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_rulesengine_dataaccessfua {
private static final LogHelper oLog = new LogHelper(pega_rulesengine_dataaccessfua.class);

/**
 * Holds the library's ruleset and name, the Java class name that every entry point passes back to
 * LibrarySupport, and one FunctionMetadata per function. Each entry gives the signature key, the
 * function name, the parameter classes, and Void.class as the return class of a void function. It
 * also gives a single triplet carrying the ruleset and the fully qualified implementation class,
 * the return type name, and a name/type pair for each parameter. The key is the function name, two
 * hyphens, then the parameter type names in brackets.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-RulesEngine",
	"DATAACCESSFUA",
	"pega_rulesengine_dataaccessfua",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("dataAccessMethodAbsent--(PublicAPI,ClipboardPage)",
			"dataAccessMethodAbsent",
			"dataAccessMethodAbsent",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RulesEngine", "08_01_01", "com.belvarex.generated.dataAccessMethodAbsent_080101__8260618328133761712", "Yes")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("dataAccessMethodAccess--(PublicAPI,ClipboardPage)",
			"dataAccessMethodAccess",
			"dataAccessMethodAccess",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RulesEngine", "08_01_01", "com.belvarex.generated.dataAccessMethodAccess_080101_1762210230066685838", "Yes")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("dataAccessMethodBody--(PublicAPI,ClipboardPage)",
			"dataAccessMethodBody",
			"dataAccessMethodBody",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RulesEngine", "08_03_01", "com.belvarex.generated.dataAccessMethodBody_080301_2141902882842102849", "Yes")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"context", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("dataAccessMethodCallVersion--(PublicAPI,ClipboardPage)",
			"dataAccessMethodCallVersion",
			"dataAccessMethodCallVersion",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RulesEngine", "08_01_01", "com.belvarex.generated.dataAccessMethodCallVersion_080101__6553395750705343942", "Yes")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"context", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("dataAccessMethodClose--(PublicAPI,ClipboardPage)",
			"dataAccessMethodClose",
			"dataAccessMethodClose",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RulesEngine", "08_01_01", "com.belvarex.generated.dataAccessMethodClose_080101__3406510054216186485", "Yes")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"context", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("dataAccessMethodFinish--(PublicAPI,ClipboardPage)",
			"dataAccessMethodFinish",
			"dataAccessMethodFinish",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RulesEngine", "08_01_01", "com.belvarex.generated.dataAccessMethodFinish_080101__8273155145638734642", "Yes")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"context", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("dataAccessMethodHeader--(PublicAPI,ClipboardPage)",
			"dataAccessMethodHeader",
			"dataAccessMethodHeader",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RulesEngine", "08_01_01", "com.belvarex.generated.dataAccessMethodHeader_080101__2856513245791703793", "Yes")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"context", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("dataAccessMethodInit--(PublicAPI,ClipboardPage)",
			"dataAccessMethodInit",
			"dataAccessMethodInit",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RulesEngine", "08_01_01", "com.belvarex.generated.dataAccessMethodInit_080101__839200144566305630", "Yes")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"context", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("dataAccessMethodVersionFinish--(PublicAPI,ClipboardPage)",
			"dataAccessMethodVersionFinish",
			"dataAccessMethodVersionFinish",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RulesEngine", "08_01_01", "com.belvarex.generated.dataAccessMethodVersionFinish_080101_1440316009015781814", "Yes")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"context", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("dataAccessMethodVersionHeader--(PublicAPI,ClipboardPage)",
			"dataAccessMethodVersionHeader",
			"dataAccessMethodVersionHeader",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RulesEngine", "08_01_01", "com.belvarex.generated.dataAccessMethodVersionHeader_080101__8491844629906498444", "Yes")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"context", "ClipboardPage"}},
			null, 0,
			new String[] {})
	});

static {
	// Runs once when the class is initialised, after pzMetadata has been built, because static
	// initialisers run in textual order. Any call to a static method below therefore finds the
	// library already registered.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Returns the same text given as the library name in pzMetadata, so the two must be changed
	// together.
	return "DATAACCESSFUA";
}

/**
 * Hands out the instance that was registered, not a copy made here, so callers see exactly what
 * LibrarySupport was given.
 */
public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * Pattern for all ten entry points: the array order must match the Class[] of the function's
 * metadata entry, and both strings must match pzMetadata exactly. The value LibrarySupport returns
 * is stored and then dropped because the function is void.
 */
public static final void dataAccessMethodAbsent(PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// Both arguments go into the array as given, null included; nothing in this method checks
	// them.
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_dataaccessfua", "dataAccessMethodAbsent--(PublicAPI,ClipboardPage)", actualArgs);
}

public static final void dataAccessMethodAccess(PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_dataaccessfua", "dataAccessMethodAccess--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * From here on the ClipboardPage parameter is named context, as the metadata records. Parameter
 * names are not part of the signature key, only the types are, so renaming one does not affect
 * dispatch.
 */
public static final void dataAccessMethodBody(PublicAPI tools, ClipboardPage context) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, context};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_dataaccessfua", "dataAccessMethodBody--(PublicAPI,ClipboardPage)", actualArgs);
}

public static final void dataAccessMethodCallVersion(PublicAPI tools, ClipboardPage context) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, context};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_dataaccessfua", "dataAccessMethodCallVersion--(PublicAPI,ClipboardPage)", actualArgs);
}

public static final void dataAccessMethodClose(PublicAPI tools, ClipboardPage context) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, context};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_dataaccessfua", "dataAccessMethodClose--(PublicAPI,ClipboardPage)", actualArgs);
}

public static final void dataAccessMethodFinish(PublicAPI tools, ClipboardPage context) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, context};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_dataaccessfua", "dataAccessMethodFinish--(PublicAPI,ClipboardPage)", actualArgs);
}

public static final void dataAccessMethodHeader(PublicAPI tools, ClipboardPage context) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, context};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_dataaccessfua", "dataAccessMethodHeader--(PublicAPI,ClipboardPage)", actualArgs);
}

public static final void dataAccessMethodInit(PublicAPI tools, ClipboardPage context) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, context};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_dataaccessfua", "dataAccessMethodInit--(PublicAPI,ClipboardPage)", actualArgs);
}

public static final void dataAccessMethodVersionFinish(PublicAPI tools, ClipboardPage context) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, context};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_dataaccessfua", "dataAccessMethodVersionFinish--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * A new function needs both a FunctionMetadata entry and an entry point like this one carrying the
 * identical key string, since the key is the only thing tying them together.
 */
public static final void dataAccessMethodVersionHeader(PublicAPI tools, ClipboardPage context) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, context};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_dataaccessfua", "dataAccessMethodVersionHeader--(PublicAPI,ClipboardPage)", actualArgs);
}

}
