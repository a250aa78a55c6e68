/*
 * Registers this library's metadata when the class loads and exposes UrgencyDistribution as a
 * static entry point. The call boxes its int argument, has LibrarySupport resolve and invoke an
 * implementation by reflection, and unboxes the Integer result. Because registration sits in a
 * static initializer, it runs before any static method of the class is first called.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library UrgencyCalculations_20180604T083445440 URGENCYCALCULATIONS. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class urgencycalculations_20180604t083445440_urgencycalculations {
private static final LogHelper oLog = new LogHelper(urgencycalculations_20180604t083445440_urgencycalculations.class);

/**
 * Keys the single function as "UrgencyDistribution--(int)", the same string UrgencyDistribution
 * passes to the dispatcher. It declares one int parameter named rank and one implementation
 * triplet.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"UrgencyCalculations_20180604T083445440",
	"URGENCYCALCULATIONS",
	"urgencycalculations_20180604t083445440_urgencycalculations",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("UrgencyDistribution--(int)",
			"UrgencyDistribution",
			"UrgencyDistribution",
			new Class[] {int.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("UrgencyCalculations_20180604T083445440", "02_01_01", "com.belvarex.generated.UrgencyDistribution_020101_9200884257054954575", "Final")},
			new String[] {"int"},
			new String[][] {{"rank", "int"}},
			null, 0,
			new String[] {})
	});

static {
	// This runs after pzMetadata is assigned, because static initializers execute in textual
	// order.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "URGENCYCALCULATIONS";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

public static final int UrgencyDistribution(int rank) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// rank is autoboxed to Integer so it fits the Object[] argument array.
	Object[] actualArgs = new Object[] {rank};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("urgencycalculations_20180604t083445440_urgencycalculations", "UrgencyDistribution--(int)", actualArgs);
	// If the invoked function returns null, unboxing throws NullPointerException; a non-Integer
	// result throws ClassCastException.
	return ((Integer) pzReturnValue).intValue();
}

}
