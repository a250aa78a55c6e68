/*
 * Publishes the date and time functions as static Java methods whose bodies all follow one
 * pattern. Each packs its arguments into an Object array in declared order, calls
 * LibrarySupport.resolveAndInvokeFunctionViaReflection with this class's name and a signature key,
 * and casts or unboxes the Object that comes back. Class loading first builds pzMetadata, which
 * lists every function's key, parameter and return types and implementing class, and then
 * registers it in the static block. The three protected statics are class-level state that the
 * metadata also declares under LibStatics, and each wrapper's key must stay identical to its
 * metadata entry's first argument.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-RULES DATETIME. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_rules_datetime {
private static final LogHelper oLog = new LogHelper(pega_rules_datetime.class);

/**
 * Being final, it can never be reassigned, so any code that synchronizes on it always locks the
 * same object. Being protected static, there is one instance per loaded class, visible to
 * subclasses and the package. Its LibStatics entry records the declared type as "final Object".
 */
protected static final Object sSyncControl = new Object();
/**
 * Starts at 0 and, since it is not final, keeps whatever value is written to it for as long as the
 * class stays loaded; its LibStatics entry declares it as long.
 */
protected static long gTimeValue = 0;
/**
 * Has the same lifetime and visibility as gTimeValue and also starts at 0. As an int, an increment
 * past Integer.MAX_VALUE wraps to a negative value. Its LibStatics entry declares it as int.
 */
protected static int gCounter = 0;

/**
 * The arguments are, in order: the two name strings, the library class name, two empty string
 * arrays, the three LibStatics descriptors and one FunctionMetadata per wrapper method. In each
 * FunctionMetadata the first string is the lookup key, built from the function name and short
 * parameter type names. The last string of each TripletMetadata is the fully qualified name of the
 * generated class that implements the function. Keys use short names such as BigDecimal or
 * PublicAPI even where the Class array spells out the full type.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-RULES",
	"DATETIME",
	"pega_rules_datetime",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {new LibraryMetadata.LibStatics("sSyncControl", new LibraryMetadata.LibStatics.LibStaticDataType("final Object", Object.class)),
		new LibraryMetadata.LibStatics("gTimeValue", new LibraryMetadata.LibStatics.LibStaticDataType("long", long.class)),
		new LibraryMetadata.LibStatics("gCounter", new LibraryMetadata.LibStatics.LibStaticDataType("int", int.class))},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("CurrentDate--(String,String)",
			"CurrentDate",
			"CurrentDate",
			new Class[] {String.class, String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.CurrentDate_080101_8052490628282230658", "Yes")},
			new String[] {"String"},
			new String[][] {{"strDateFormat", "String"}, {"strTimeZone", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("CurrentDateTime--()",
			"CurrentDateTime",
			"CurrentDateTime",
			new Class[] {},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.CurrentDateTime_080101_5135418417747450990", "Yes")},
			new String[] {"String"},
			new String[][] {},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("DateTimeDifference--(String,String,String)",
			"DateTimeDifference",
			"DateTimeDifference",
			new Class[] {String.class, String.class, String.class},
			double.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.DateTimeDifference_080101_6398524557600348812", "Yes")},
			new String[] {"double"},
			new String[][] {{"strBeginTime", "String"}, {"strEndTime", "String"}, {"strPrecision", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("FormatDateTime--(String,String,String,String)",
			"FormatDateTime",
			"FormatDateTime",
			new Class[] {String.class, String.class, String.class, String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.FormatDateTime_080101__3986575139667608767", "Yes")},
			new String[] {"String"},
			new String[][] {{"strDateTime", "String"}, {"strPattern", "String"}, {"strTimeZone", "String"}, {"strLocale", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("addToDate--(String,String,String,String,String)",
			"addToDate",
			"addToDate",
			new Class[] {java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.addToDate_080101_1506794947446549432", "Yes")},
			new String[] {"java.lang.String"},
			new String[][] {{"theDate", "java.lang.String"}, {"days", "java.lang.String"}, {"hours", "java.lang.String"}, {"minutes", "java.lang.String"}, {"seconds", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("day--(BigDecimal)",
			"day",
			"day",
			new Class[] {BigDecimal.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.day_080101__62287517163136960", "Final")},
			new String[] {"int"},
			new String[][] {{"belvaRexDate", "BigDecimal"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getCurrentTimeStamp--()",
			"getCurrentTimeStamp",
			"getCurrentTimeStamp",
			new Class[] {},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.getCurrentTimeStamp_080101_212128454890827077", "Yes")},
			new String[] {"String"},
			new String[][] {},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getCurrentTimeStampUnique--()",
			"getCurrentTimeStampUnique",
			"getCurrentTimeStampUnique",
			new Class[] {},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.getCurrentTimeStampUnique_080101__3211557742331667062", "Yes")},
			new String[] {"String"},
			new String[][] {},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("hour--(BigDecimal)",
			"hour",
			"hour",
			new Class[] {BigDecimal.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.hour_080101__5340291440149275237", "Yes")},
			new String[] {"int"},
			new String[][] {{"timeOfDay", "BigDecimal"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("millisecond--(/***Timeofdayasafractionofaday;themillisecondfieldisreadinGMT*/BigDecimal)",
			"millisecond",
			"millisecond",
			new Class[] {/** * Time of day as a fraction of a day; the millisecond field is read in GMT */ BigDecimal.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.millisecond_080101__6280359539218429824", "Yes")},
			new String[] {"int"},
			new String[][] {{"timeOfDay", "/** * Time of day as a fraction of a day; the millisecond field is read in GMT */ BigDecimal"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("minute--(/***Timeofdayasafractionofaday;theminutefieldisreadinGMT*/BigDecimal)",
			"minute",
			"minute",
			new Class[] {/** * Time of day as a fraction of a day; the minute field is read in GMT */ BigDecimal.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.minute_080101__7901227731693247780", "Yes")},
			new String[] {"int"},
			new String[][] {{"timeOfDay", "/** * Time of day as a fraction of a day; the minute field is read in GMT */ BigDecimal"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("month--(BigDecimal)",
			"month",
			"month",
			new Class[] {BigDecimal.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.month_080101__717852495961768350", "Yes")},
			new String[] {"int"},
			new String[][] {{"belvaRexDate", "BigDecimal"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxGetCurrentTimeStampThreadUnique--()",
			"pxGetCurrentTimeStampThreadUnique",
			"pxGetCurrentTimeStampThreadUnique",
			new Class[] {},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_04_01", "com.belvarex.generated.pxGetCurrentTimeStampThreadUnique_080401__5866337214499220015", "Final")},
			new String[] {"String"},
			new String[][] {},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxGetSpecifiedTimeOnDate--(String,int,int,int,String)",
			"pxGetSpecifiedTimeOnDate",
			"pxGetSpecifiedTimeOnDate",
			new Class[] {String.class, int.class, int.class, int.class, String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.pxGetSpecifiedTimeOnDate_080101_8428308894733701897", "Final")},
			new String[] {"String"},
			new String[][] {{"inputDateStamp", "String"}, {"hours", "int"}, {"minutes", "int"}, {"seconds", "int"}, {"timezone", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("second--(BigDecimal)",
			"second",
			"second",
			new Class[] {BigDecimal.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.second_080101__8023003524495854099", "Yes")},
			new String[] {"int"},
			new String[][] {{"timeOfDay", "BigDecimal"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("year--(BigDecimal)",
			"year",
			"year",
			new Class[] {com.lanritec.ibm.icu.math.BigDecimal.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.year_080101_3044540363204463750", "Final")},
			new String[] {"int"},
			new String[][] {{"belvaRexDate", "com.lanritec.ibm.icu.math.BigDecimal"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("CompareDates--(String,String)",
			"CompareDates",
			"CompareDates",
			new Class[] {String.class, String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.CompareDates_080101_5395365660026225285", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"strDate1", "String"}, {"strDate2", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("dateTimeToBigDecimal--(String,String,PublicAPI)",
			"dateTimeToBigDecimal",
			"dateTimeToBigDecimal",
			new Class[] {String.class, String.class, com.lanritec.belvarex.pub.runtime.PublicAPI.class},
			com.lanritec.ibm.icu.math.BigDecimal.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.dateTimeToBigDecimal_080101__8569245609356602434", "Yes")},
			new String[] {"BigDecimal"},
			new String[][] {{"dateString", "String"}, {"dateType", "String"}, {"tools", "PublicAPI"}},
			null, 0,
			new String[] {})
	});

static {
	// pzMetadata is declared earlier in the source, so it is fully built by the time this runs;
	// placing the block before the field would hand null to registerLibrary.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Returns the same literal that is passed as the library-name argument of pzMetadata, so the
	// two must change together.
	return "DATETIME";
}

/**
 * Returns the very object that was passed to registerLibrary, not a copy, so callers share that
 * instance.
 */
public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * Both arguments are forwarded unchanged, including nulls; parsing the format and zone strings is
 * left to whichever implementation class is resolved.
 */
public static final String CurrentDate(String strDateFormat, String strTimeZone) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strDateFormat, strTimeZone};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_datetime", "CurrentDate--(String,String)", actualArgs);
	// This is a plain cast: a null result is returned as null, while a non-String result throws
	// ClassCastException.
	return (String) pzReturnValue;
}

public static final String CurrentDateTime() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// The array is zero-length rather than null, which matches the empty parentheses in the key
	// "CurrentDateTime--()".
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_datetime", "CurrentDateTime--()", actualArgs);
	return (String) pzReturnValue;
}

public static final double DateTimeDifference(String strBeginTime, String strEndTime, String strPrecision) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strBeginTime, strEndTime, strPrecision};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_datetime", "DateTimeDifference--(String,String,String)", actualArgs);
	// Unboxing needs the implementation to yield a Double exactly. An Integer or Float result
	// fails the cast with ClassCastException even though it is numeric, and a null result throws
	// NullPointerException.
	return ((Double) pzReturnValue).doubleValue();
}

public static final String FormatDateTime(String strDateTime, String strPattern, String strTimeZone, String strLocale) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// The four strings go in as strDateTime, strPattern, strTimeZone, strLocale, the same order as
	// the metadata's parameter-name pairs. Because all four are String, swapping two of them here
	// compiles silently.
	Object[] actualArgs = new Object[] {strDateTime, strPattern, strTimeZone, strLocale};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_datetime", "FormatDateTime--(String,String,String,String)", actualArgs);
	return (String) pzReturnValue;
}

public static final java.lang.String addToDate(java.lang.String theDate, java.lang.String days, java.lang.String hours, java.lang.String minutes, java.lang.String seconds) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// days, hours, minutes and seconds arrive as strings and are passed through without parsing,
	// so any numeric conversion is up to the resolved implementation.
	Object[] actualArgs = new Object[] {theDate, days, hours, minutes, seconds};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_datetime", "addToDate--(String,String,String,String,String)", actualArgs);
	// java.lang.String is the same type as String elsewhere; the cast follows the same null and
	// type rules as CurrentDate.
	return (java.lang.String) pzReturnValue;
}

/**
 * Takes the imported BigDecimal, not java.math.BigDecimal, so a caller holding a java.math value
 * must convert it before the call compiles.
 */
public static final int day(BigDecimal belvaRexDate) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {belvaRexDate};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_datetime", "day--(BigDecimal)", actualArgs);
	// On Integer unboxing, a null result throws NullPointerException here rather than yielding 0.
	return ((Integer) pzReturnValue).intValue();
}

public static final String getCurrentTimeStamp() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_datetime", "getCurrentTimeStamp--()", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Has the same shape as getCurrentTimeStamp; only the key differs, and therefore which
 * implementation class is invoked.
 */
public static final String getCurrentTimeStampUnique() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_datetime", "getCurrentTimeStampUnique--()", actualArgs);
	return (String) pzReturnValue;
}

/**
 * No validation or scaling of timeOfDay happens here; whatever value the caller holds reaches the
 * implementation unchanged.
 */
public static final int hour(BigDecimal timeOfDay) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {timeOfDay};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_datetime", "hour--(BigDecimal)", actualArgs);
	return ((Integer) pzReturnValue).intValue();
}

public static final int millisecond(/** * Time of day as a fraction of a day; the millisecond field is read in GMT */ BigDecimal timeOfDay) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {timeOfDay};
	// The key embeds the parameter's doc comment with all whitespace removed, exactly as in the
	// metadata entry, so the comment text in both strings must be edited together.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_datetime", "millisecond--(/***Timeofdayasafractionofaday;themillisecondfieldisreadinGMT*/BigDecimal)", actualArgs);
	return ((Integer) pzReturnValue).intValue();
}

public static final int minute(/** * Time of day as a fraction of a day; the minute field is read in GMT */ BigDecimal timeOfDay) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {timeOfDay};
	// This key is built the same way as the millisecond key; only the field name inside the
	// embedded comment differs.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_datetime", "minute--(/***Timeofdayasafractionofaday;theminutefieldisreadinGMT*/BigDecimal)", actualArgs);
	return ((Integer) pzReturnValue).intValue();
}

public static final int month(BigDecimal belvaRexDate) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {belvaRexDate};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_datetime", "month--(BigDecimal)", actualArgs);
	// Uses the same Integer unboxing as day, with the same null and type failures.
	return ((Integer) pzReturnValue).intValue();
}

public static final String pxGetCurrentTimeStampThreadUnique() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {};
	// Like the other no-argument wrappers, the result depends only on the resolved implementation
	// and any state it reads; nothing from the caller is passed.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_datetime", "pxGetCurrentTimeStampThreadUnique--()", actualArgs);
	return (String) pzReturnValue;
}

public static final String pxGetSpecifiedTimeOnDate(String inputDateStamp, int hours, int minutes, int seconds, String timezone) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// hours, minutes and seconds are autoboxed to Integer so they fit the Object array, while the
	// metadata's Class array lists int.class for them.
	Object[] actualArgs = new Object[] {inputDateStamp, hours, minutes, seconds, timezone};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_datetime", "pxGetSpecifiedTimeOnDate--(String,int,int,int,String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Follows the same contract as hour: a BigDecimal goes in and an unboxed int comes out.
 */
public static final int second(BigDecimal timeOfDay) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {timeOfDay};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_datetime", "second--(BigDecimal)", actualArgs);
	return ((Integer) pzReturnValue).intValue();
}

/**
 * Spells the BigDecimal type in full, but it is the same class as the import used by day and
 * month, so all three accept the same values; the key still uses the short name.
 */
public static final int year(com.lanritec.ibm.icu.math.BigDecimal belvaRexDate) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {belvaRexDate};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_datetime", "year--(BigDecimal)", actualArgs);
	return ((Integer) pzReturnValue).intValue();
}


public static final boolean CompareDates(String strDate1, String strDate2) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strDate1, strDate2};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_datetime", "CompareDates--(String,String)", actualArgs);
	// On Boolean unboxing, a null result throws NullPointerException, so a caller can never get a
	// third outcome from this method.
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * tools is forwarded as an ordinary argument, so the implementation receives the caller's own
 * PublicAPI instance; it appears in the key as PublicAPI.
 */
public static final com.lanritec.ibm.icu.math.BigDecimal dateTimeToBigDecimal(String dateString, String dateType, com.lanritec.belvarex.pub.runtime.PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {dateString, dateType, tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_datetime", "dateTimeToBigDecimal--(String,String,PublicAPI)", actualArgs);
	// No unboxing happens here, so a null result passes straight back to the caller.
	return (com.lanritec.ibm.icu.math.BigDecimal) pzReturnValue;
}
}
