/*
 * Exposes one calendar function, differenceBetweenDays, as a static Java method backed by a
 * metadata table. Loading the class first builds pzMetadata and then hands it to
 * LibrarySupport.registerLibrary. The wrapper packs its arguments into an Object array, asks
 * LibrarySupport to resolve and invoke the implementation named by a signature key, and unboxes
 * the int that comes back.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-RULES BUSINESSCALENDAR. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_rules_businesscalendar {
private static final LogHelper oLog = new LogHelper(pega_rules_businesscalendar.class);

/**
 * The first FunctionMetadata string is the signature key, and the wrapper below passes that same
 * string, so the two must always be changed together.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-RULES",
	"BUSINESSCALENDAR",
	"pega_rules_businesscalendar",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {		new LibraryMetadata.FunctionMetadata("differenceBetweenDays--(String,String,boolean,String)",
			"differenceBetweenDays",
			"differenceBetweenDays",
			new Class[] {java.lang.String.class, java.lang.String.class, boolean.class, java.lang.String.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.differenceBetweenDays_080101_1026079952798154103", "Final")},
			new String[] {"int"},
			new String[][] {{"firstDate", "String"}, {"secondDate", "String"}, {"useBusinessCalendar", "boolean"}, {"calendarName", "String"}},
			null, 0,
			new String[] {})
	});

static {
	// Static initializers run in textual order, so pzMetadata is already assigned here; moving
	// this block above the field would register null.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "BUSINESSCALENDAR";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}


public static final int differenceBetweenDays(java.lang.String firstDate, java.lang.String secondDate, boolean useBusinessCalendar, java.lang.String calendarName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// useBusinessCalendar is autoboxed to Boolean, and the element order must match the
	// parameter-name pairs in the metadata.
	Object[] actualArgs = new Object[] {firstDate, secondDate, useBusinessCalendar, calendarName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_businesscalendar", "differenceBetweenDays--(String,String,boolean,String)", actualArgs);
	// The reflective call returns Object: a non-Integer result throws ClassCastException, and a
	// null one throws NullPointerException when unboxed.
	return ((Integer) pzReturnValue).intValue();
}
}
