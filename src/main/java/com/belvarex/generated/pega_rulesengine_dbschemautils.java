/*
 * Registers a two-function library whose functions both return boolean, and forwards each static
 * call to LibrarySupport with the library class name, the function's signature key and the
 * arguments in declared order. Unlike the void dispatchers of DATAACCESSFUA, each entry point
 * turns the Object that comes back into a primitive boolean. Registration happens in the static
 * block, so it is complete before any entry point body runs.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-RulesEngine DBSCHEMAUTILS. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_rulesengine_dbschemautils {
private static final LogHelper oLog = new LogHelper(pega_rulesengine_dbschemautils.class);

/**
 * Same layout as the DATAACCESSFUA metadata, except the return class here is boolean.class. The
 * signature key lists every parameter type, e.g. pzShowOperation--(PublicAPI,String,String) for a
 * PublicAPI followed by two Strings.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-RulesEngine",
	"DBSCHEMAUTILS",
	"pega_rulesengine_dbschemautils",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pzIsPostgreSQLDB--(PublicAPI)",
			"pzIsPostgreSQLDB",
			"pzIsPostgreSQLDB",
			new Class[] {PublicAPI.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RulesEngine", "08_01_01", "com.belvarex.generated.pzIsPostgreSQLDB_080101__8670204869899722296", "Final")},
			new String[] {"boolean"},
			new String[][] {{"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzShowOperation--(PublicAPI,String,String)",
			"pzShowOperation",
			"pzShowOperation",
			new Class[] {PublicAPI.class, String.class, String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RulesEngine", "08_01_01", "com.belvarex.generated.pzShowOperation_080101__9056555368151119295", "Final")},
			new String[] {"boolean"},
			new String[][] {{"tools", "PublicAPI"}, {"dbname", "String"}, {"operation", "String"}},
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
	return "DBSCHEMAUTILS";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

public static final boolean pzIsPostgreSQLDB(PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_dbschemautils", "pzIsPostgreSQLDB--(PublicAPI)", actualArgs);
	// The cast requires the invoked implementation to return a Boolean. A null result throws
	// NullPointerException when unboxed, and any other type throws ClassCastException; neither is
	// declared.
	return ((Boolean) pzReturnValue).booleanValue();
}

public static final boolean pzShowOperation(PublicAPI tools, String dbname, String operation) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, dbname, operation};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rulesengine_dbschemautils", "pzShowOperation--(PublicAPI,String,String)", actualArgs);
	// Same unboxing rule as above; dbname and operation are passed through unchecked, null
	// included, in the order the key lists them.
	return ((Boolean) pzReturnValue).booleanValue();
}

}
