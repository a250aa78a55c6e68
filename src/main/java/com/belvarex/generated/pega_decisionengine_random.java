/*
 * Offers two wrappers, pzGetRandomObject and random, that dispatch through LibrarySupport. It also
 * holds one static java.util.Random, randomObj, which is declared to the registry as a library
 * static. Field initializers and the static block run in textual order, so randomObj and
 * pzMetadata both exist before registerLibrary receives the metadata. random takes two doubles;
 * they are boxed into the argument array, and the returned Double is unboxed back to a primitive.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-DecisionEngine RANDOM. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_decisionengine_random {
private static final LogHelper oLog = new LogHelper(pega_decisionengine_random.class);

/** The shared random source, used when the parameter page brings no pxRandomObj of its own. */
protected static final java.util.Random randomObj = new java.util.Random();

/**
 * The LibStatics entry records "randomObj" with the type text "final java.util.Random" and class
 * java.util.Random, mirroring the field above. The two function entries follow it.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-DecisionEngine",
	"RANDOM",
	"pega_decisionengine_random",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {new LibraryMetadata.LibStatics("randomObj", new LibraryMetadata.LibStatics.LibStaticDataType("final java.util.Random", java.util.Random.class))},
	new LibraryMetadata.FunctionMetadata[] {		new LibraryMetadata.FunctionMetadata("pzGetRandomObject--()",
			"pzGetRandomObject",
			"pzGetRandomObject",
			new Class[] {},
			java.util.Random.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-DecisionEngine", "08_01_01", "com.belvarex.generated.pzGetRandomObject_080101_1838091384972300652", "Final")},
			new String[] {"Random"},
			new String[][] {},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("random--(double,double)",
			"random",
			"random",
			new Class[] {double.class, double.class},
			double.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-DecisionEngine", "08_01_01", "com.belvarex.generated.random_080101__6035053245885769625", "Yes")},
			new String[] {"double"},
			new String[][] {{"min", "double"}, {"max", "double"}},
			null, 0,
			new String[] {})
	});

static {
	// Must stay after both randomObj and pzMetadata, since static initializers run top to bottom.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "RANDOM";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}


public static final java.util.Random pzGetRandomObject() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_decisionengine_random", "pzGetRandomObject--()", actualArgs);
	// Cast from Object; a null result stays null.
	return (java.util.Random) pzReturnValue;
}

public static final double random(double min, double max) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// Autoboxing turns min and max into Double objects. For example, random(1.0, 5.0) sends
	// {Double 1.0, Double 5.0}, which matches the two double.class entries registered under
	// "random--(double,double)".
	Object[] actualArgs = new Object[] {min, max};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_decisionengine_random", "random--(double,double)", actualArgs);
	// Requires a non-null Double back. Null throws NullPointerException at the unboxing, and
	// another type throws ClassCastException.
	return ((Double) pzReturnValue).doubleValue();
}
}
