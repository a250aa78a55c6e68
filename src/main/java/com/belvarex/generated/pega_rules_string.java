/*
 * Exposes the STRING library's functions as static methods that find and call their implementation
 * at run time, plus two methods that do their work without any lookup. Class initialisation builds
 * pzMetadata, with one entry per dispatched function holding its signature key, Class array,
 * return type, implementing class and parameter names, and registers it with LibrarySupport. Each
 * dispatching method boxes its arguments into an Object array, passes the library name and key to
 * LibrarySupport, and casts or unboxes the result. isLiteral and pzFullfillTab have no entry and
 * never go through LibrarySupport.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-RULES STRING. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_rules_string {
private static final LogHelper oLog = new LogHelper(pega_rules_string.class);

/**
 * Thirty entries, one for each dispatching method below. The two substring entries share a name
 * and differ only in key and Class array, which is what keeps the overloads apart. Entries that
 * spell the type as java.lang.String.class hold the same Class object as String.class, since
 * String is java.lang.String.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-RULES",
	"STRING",
	"pega_rules_string",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("contains--(String,String)",
			"contains",
			"contains",
			new Class[] {String.class, String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.contains_080101_8474129910911281428", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"strToSearchOn", "String"}, {"strToSearchFor", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("endsWith--(String,String)",
			"endsWith",
			"endsWith",
			new Class[] {java.lang.String.class, java.lang.String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.endsWith_080101__892637766402876601", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"str1", "java.lang.String"}, {"str2", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("equals--(String,String)",
			"equals",
			"equals",
			new Class[] {java.lang.String.class, java.lang.String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.equals_080101__7386828787314545935", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"str1", "java.lang.String"}, {"str2", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("equalsIgnoreCase--(String,String)",
			"equalsIgnoreCase",
			"equalsIgnoreCase",
			new Class[] {java.lang.String.class, java.lang.String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.equalsIgnoreCase_080101__6346325540566400749", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"str1", "java.lang.String"}, {"str2", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getLocalizedValue--(ClipboardProperty)",
			"getLocalizedValue",
			"getLocalizedValue",
			new Class[] {ClipboardProperty.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.getLocalizedValue_080101_6930632713107751109", "Yes")},
			new String[] {"String"},
			new String[][] {{"aProp", "ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("inString--(String,String)",
			"inString",
			"inString",
			new Class[] {String.class, String.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.inString_080101__7061836009199077678", "Yes")},
			new String[] {"int"},
			new String[][] {{"StringToBeSearchedOn", "String"}, {"StringToBeSearchedFor", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("indexOf--(String,String)",
			"indexOf",
			"indexOf",
			new Class[] {String.class, String.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.indexOf_080101_8198777879802211996", "Final")},
			new String[] {"int"},
			new String[][] {{"strStringToSearch", "String"}, {"strStringToSearchFor", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("isDouble--(String)",
			"isDouble",
			"isDouble",
			new Class[] {String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.isDouble_080101_163707322971635377", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"strInput", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("length--(String)",
			"length",
			"length",
			new Class[] {String.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.length_080101_577544966670699968", "Yes")},
			new String[] {"int"},
			new String[][] {{"value", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("notEquals--(String,String)",
			"notEquals",
			"notEquals",
			new Class[] {java.lang.String.class, java.lang.String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.notEquals_080101__4839035856647908447", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"str1", "java.lang.String"}, {"str2", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("notEqualsIgnoreCase--(String,String)",
			"notEqualsIgnoreCase",
			"notEqualsIgnoreCase",
			new Class[] {java.lang.String.class, java.lang.String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.notEqualsIgnoreCase_080101__6533814625706084556", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"str1", "java.lang.String"}, {"str2", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxIsBlank--(String)",
			"pxIsBlank",
			"pxIsBlank",
			new Class[] {String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.pxIsBlank_080101__6861251934438192481", "Final")},
			new String[] {"boolean"},
			new String[][] {{"inputString", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzContainsIgnoreCase--(String,String)",
			"pzContainsIgnoreCase",
			"pzContainsIgnoreCase",
			new Class[] {String.class, String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_04_01", "com.belvarex.generated.pzContainsIgnoreCase_080401__7421290393276466673", "Final")},
			new String[] {"boolean"},
			new String[][] {{"strToSearchOn", "String"}, {"strToSearchFor", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("replaceAll--(String,String,String)",
			"replaceAll",
			"replaceAll",
			new Class[] {String.class, String.class, String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.replaceAll_080101__8300720021520243119", "Yes")},
			new String[] {"String"},
			new String[][] {{"aBaseString", "String"}, {"aOriginalChars", "String"}, {"aNewChars", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("startsWith--(String,String)",
			"startsWith",
			"startsWith",
			new Class[] {String.class, String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.startsWith_080101_7515422727801999106", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"baseString", "String"}, {"prefix", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("stripCharsOffEnd--(String,String)",
			"stripCharsOffEnd",
			"stripCharsOffEnd",
			new Class[] {String.class, String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.stripCharsOffEnd_080101_9013618138855156621", "Yes")},
			new String[] {"String"},
			new String[][] {{"InputString", "String"}, {"NumCharsToBeRemoved", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("stripSpecialChars--(String)",
			"stripSpecialChars",
			"stripSpecialChars",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.stripSpecialChars_080101__284735549588156585", "Final")},
			new String[] {"String"},
			new String[][] {{"aInput", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("substring--(String,int)",
			"substring",
			"substring",
			new Class[] {String.class, int.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.substring_080101_2367627712399034970", "Yes")},
			new String[] {"String"},
			new String[][] {{"StringToUse", "String"}, {"startIndex", "int"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("substring--(String,int,int)",
			"substring",
			"substring",
			new Class[] {String.class, int.class, int.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.substring_080101_5816323820944288682", "Yes")},
			new String[] {"String"},
			new String[][] {{"StringToUse", "String"}, {"startIndex", "int"}, {"endIndex", "int"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("toDecimal--(String)",
			"toDecimal",
			"toDecimal",
			new Class[] {String.class},
			BigDecimal.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.toDecimal_080101_2898741438415234454", "Yes")},
			new String[] {"BigDecimal"},
			new String[][] {{"inputString", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("toInt--(String)",
			"toInt",
			"toInt",
			new Class[] {String.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.toInt_080101_6308096707147670592", "Yes")},
			new String[] {"int"},
			new String[][] {{"input", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("toLowerCase--(String)",
			"toLowerCase",
			"toLowerCase",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.toLowerCase_080101__1068845612228911262", "Yes")},
			new String[] {"String"},
			new String[][] {{"InputString", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("toUpperCase--(String)",
			"toUpperCase",
			"toUpperCase",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.toUpperCase_080101_5501935732195293163", "Yes")},
			new String[] {"String"},
			new String[][] {{"InputString", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("trim--(String)",
			"trim",
			"trim",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.trim_080101__2200285716210908609", "Yes")},
			new String[] {"String"},
			new String[][] {{"input", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("truncateLongText--(String,int)",
			"truncateLongText",
			"truncateLongText",
			new Class[] {String.class, int.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.truncateLongText_080101__3311158320509786543", "Yes")},
			new String[] {"String"},
			new String[][] {{"StringToUse", "String"}, {"maxLength", "int"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("whatComesAfterFirst--(String,char)",
			"whatComesAfterFirst",
			"whatComesAfterFirst",
			new Class[] {String.class, char.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.whatComesAfterFirst_080101_3092537999238293597", "Yes")},
			new String[] {"String"},
			new String[][] {{"input", "String"}, {"token", "char"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("whatComesAfterLast--(String,char)",
			"whatComesAfterLast",
			"whatComesAfterLast",
			new Class[] {String.class, char.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.whatComesAfterLast_080101__7926393516030586230", "Yes")},
			new String[] {"String"},
			new String[][] {{"input", "String"}, {"token", "char"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("whatComesBeforeFirst--(String,char)",
			"whatComesBeforeFirst",
			"whatComesBeforeFirst",
			new Class[] {String.class, char.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.whatComesBeforeFirst_080101__1142324110890727466", "Yes")},
			new String[] {"String"},
			new String[][] {{"input", "String"}, {"token", "char"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("whatComesBeforeLast--(String,char)",
			"whatComesBeforeLast",
			"whatComesBeforeLast",
			new Class[] {String.class, char.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.whatComesBeforeLast_080101_7552861171906441129", "Yes")},
			new String[] {"String"},
			new String[][] {{"input", "String"}, {"token", "char"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzIsHigherMinorVersion--(String,String)",
			"pzIsHigherMinorVersion",
			"pzIsHigherMinorVersion",
			new Class[] {String.class, String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_05_05", "com.belvarex.generated.pzIsHigherMinorVersion_080505__7845313035793223700", "Final")},
			new String[] {"boolean"},
			new String[][] {{"firstVersion", "String"}, {"secondVersion", "String"}},
			null, 0,
			new String[] {})
	});

static {
	// Registration happens once, when this class is initialised. Calling any static method here
	// triggers that first, so it always precedes the first dispatch below.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Gives the short name "STRING", the constructor's second argument. The lookups below use
	// "pega_rules_string" instead, so the two names are not interchangeable.
	return "STRING";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	// Hands out the very object that the static block registered, not a copy.
	return pzMetadata;
}

/**
 * strToSearchOn fills index 0 and strToSearchFor fills index 1, matching the entry's parameter
 * pairs; swapping the arguments searches the other string.
 */
public static final boolean contains(String strToSearchOn, String strToSearchFor) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strToSearchOn, strToSearchFor};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "contains--(String,String)", actualArgs);
	// The unboxing assumes the dispatched function returns a Boolean. A null result throws
	// NullPointerException, and any other type throws ClassCastException.
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * The java.lang.String parameters are the plain String type, so the "(String,String)" text of the
 * key still matches the entry written with java.lang.String.class.
 */
public static final boolean endsWith(java.lang.String str1, java.lang.String str2) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {str1, str2};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "endsWith--(String,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * A static overload taking two Strings, not an override of Object.equals(Object).
 * pega_rules_string.equals(a, b) dispatches, while the inherited instance equals is left as it is.
 */
public static final boolean equals(java.lang.String str1, java.lang.String str2) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {str1, str2};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "equals--(String,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * str1 and str2 are passed as given, null included; any case folding happens only in the
 * dispatched function.
 */
public static final boolean equalsIgnoreCase(java.lang.String str1, java.lang.String str2) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {str1, str2};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "equalsIgnoreCase--(String,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * The key's type name is the simple name ClipboardProperty, matching the entry, while the entry's
 * Class array holds the class itself.
 */
public static final String getLocalizedValue(ClipboardProperty aProp) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aProp};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "getLocalizedValue--(ClipboardProperty)", actualArgs);
	// A cast only, with no unboxing: a null result reaches the caller as null.
	return (String) pzReturnValue;
}

/**
 * inString and indexOf have identical Class arrays and int returns, but separate keys and
 * implementing classes. Each is looked up on its own, so their results need not agree.
 */
public static final int inString(String StringToBeSearchedOn, String StringToBeSearchedFor) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {StringToBeSearchedOn, StringToBeSearchedFor};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "inString--(String,String)", actualArgs);
	return ((Integer) pzReturnValue).intValue();
}

public static final int indexOf(String strStringToSearch, String strStringToSearchFor) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strStringToSearch, strStringToSearchFor};
	// For "abc" and "c" the array is {"abc", "c"}. Whether the returned index counts from zero or
	// from one is decided by the implementation the lookup picks, not here.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "indexOf--(String,String)", actualArgs);
	return ((Integer) pzReturnValue).intValue();
}

public static final boolean isDouble(String strInput) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strInput};
	// A one-element array; the key's type list "(String)" names one type, matching its length.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "isDouble--(String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * A static length(String) with no tie to String.length(). It dispatches, so its result comes from
 * whatever implementation the lookup chooses.
 */
public static final int length(String value) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {value};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "length--(String)", actualArgs);
	return ((Integer) pzReturnValue).intValue();
}

/**
 * Dispatched on its own key rather than computed here as !equals(str1, str2), so it costs a
 * separate lookup.
 */
public static final boolean notEquals(java.lang.String str1, java.lang.String str2) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {str1, str2};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "notEquals--(String,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

public static final boolean notEqualsIgnoreCase(java.lang.String str1, java.lang.String str2) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {str1, str2};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "notEqualsIgnoreCase--(String,String)", actualArgs);
	// Likewise kept separate from equalsIgnoreCase: the boolean comes only from the implementation
	// behind the notEqualsIgnoreCase entry.
	return ((Boolean) pzReturnValue).booleanValue();
}

public static final boolean pxIsBlank(String inputString) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {inputString};
	// A null inputString is boxed into the array like any other value; this method makes no blank
	// test of its own.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "pxIsBlank--(String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Its triplet carries a different version string from most entries, but the call here names only
 * the library and the key.
 */
public static final boolean pzContainsIgnoreCase(String strToSearchOn, String strToSearchFor) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strToSearchOn, strToSearchFor};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "pzContainsIgnoreCase--(String,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Takes three arguments, in the order base, original, replacement. Whether aOriginalChars is read
 * as a pattern or as plain text is decided by the dispatched function, not by String.replaceAll.
 */
public static final String replaceAll(String aBaseString, String aOriginalChars, String aNewChars) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aBaseString, aOriginalChars, aNewChars};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "replaceAll--(String,String,String)", actualArgs);
	return (String) pzReturnValue;
}

public static final boolean startsWith(String baseString, String prefix) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {baseString, prefix};
	// baseString is index 0 and prefix is index 1; startsWith("abc", "a") sends {"abc", "a"}.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "startsWith--(String,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * The count arrives as a String, as the entry's Class array says, for example "3" rather than 3.
 * No conversion to a number happens here.
 */
public static final String stripCharsOffEnd(String InputString, String NumCharsToBeRemoved) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {InputString, NumCharsToBeRemoved};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "stripCharsOffEnd--(String,String)", actualArgs);
	return (String) pzReturnValue;
}

public static final String stripSpecialChars(String aInput) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aInput};
	// The key names only the parameter type. The name aInput appears in the entry's parameter
	// pairs and can change without touching the key.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "stripSpecialChars--(String)", actualArgs);
	return (String) pzReturnValue;
}

public static final String substring(String StringToUse, int startIndex) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// startIndex is autoboxed to Integer because an Object array cannot hold an int; the entry's
	// Class array still records int.class.
	Object[] actualArgs = new Object[] {StringToUse, startIndex};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "substring--(String,int)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Java overload resolution picks the wrapper by argument count. substring(s, 2) sends the key
 * "substring--(String,int)", while substring(s, 2, 5) sends "substring--(String,int,int)" with {s,
 * 2, 5}.
 */
public static final String substring(String StringToUse, int startIndex, int endIndex) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {StringToUse, startIndex, endIndex};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "substring--(String,int,int)", actualArgs);
	return (String) pzReturnValue;
}

public static final BigDecimal toDecimal(String inputString) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {inputString};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "toDecimal--(String)", actualArgs);
	// Casts to the BigDecimal imported at the top, not java.math.BigDecimal; a result of any other
	// class throws ClassCastException.
	return (BigDecimal) pzReturnValue;
}

public static final int toInt(String input) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {input};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "toInt--(String)", actualArgs);
	// Integer unboxing: a null result throws NullPointerException rather than giving 0.
	return ((Integer) pzReturnValue).intValue();
}

/**
 * toLowerCase and toUpperCase share a Class array and a return type, and only the key chooses
 * between them. A key copied from one into the other would call the other conversion without any
 * error.
 */
public static final String toLowerCase(String InputString) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {InputString};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "toLowerCase--(String)", actualArgs);
	return (String) pzReturnValue;
}

public static final String toUpperCase(String InputString) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {InputString};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "toUpperCase--(String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Like the other String-returning methods, it adds no handling of its own: the caller gets the
 * dispatched result, null or not.
 */
public static final String trim(String input) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {input};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "trim--(String)", actualArgs);
	return (String) pzReturnValue;
}

public static final String truncateLongText(String StringToUse, int maxLength) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {StringToUse, maxLength};
	// maxLength is boxed as given. Zero or negative values are not checked here and reach the
	// dispatched function unchanged.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "truncateLongText--(String,int)", actualArgs);
	return (String) pzReturnValue;
}

public static final String whatComesAfterFirst(String input, char token) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// The char token is autoboxed to Character, so '.' becomes Character.valueOf('.'), while the
	// entry's Class array records char.class.
	Object[] actualArgs = new Object[] {input, token};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "whatComesAfterFirst--(String,char)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * The four whatComes methods share the Class array {String, char} and a String return. Only the
 * key text, First or Last and After or Before, tells them apart.
 */
public static final String whatComesAfterLast(String input, char token) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {input, token};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "whatComesAfterLast--(String,char)", actualArgs);
	return (String) pzReturnValue;
}

public static final String whatComesBeforeFirst(String input, char token) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {input, token};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "whatComesBeforeFirst--(String,char)", actualArgs);
	return (String) pzReturnValue;
}

public static final String whatComesBeforeLast(String input, char token) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {input, token};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "whatComesBeforeLast--(String,char)", actualArgs);
	return (String) pzReturnValue;
}


/**
 * Adding a function here needs both an entry in pzMetadata and a method whose key repeats that
 * entry's first argument; neither is derived from the other.
 */
public static final boolean pzIsHigherMinorVersion(String firstVersion, String secondVersion) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {firstVersion, secondVersion};
	// Both version Strings are passed unparsed; any splitting or comparison is left to the
	// dispatched function.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_string", "pzIsHigherMinorVersion--(String,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * isLiteral--(String): no function class of this name was shipped; the engine's string utility of
 * the same name does its work (blank text and whole quoted strings are literals; page references
 * with @, <current> and compound assignments such as +=1 are not).
 */
public static final boolean isLiteral(String strInput) {
	// No lookup is made, so no LibraryFunctionNotFoundException is declared and the result comes
	// straight from StringUtils.isLiteral with the same argument.
	return com.lanritec.belvarex.pub.util.StringUtils.isLiteral(strInput);
}

/**
 * pzFullfillTab--(String[],int): no function class of this name was shipped. Brings the parts of a
 * version ("8.5" split at the dots) to the given length, missing parts counting as "0", so that
 * "8.5" compares as 8.5.0 in pzIsHigherMinorVersion. A longer array is returned as it is.
 */
public static final String[] pzFullfillTab(String[] tab, int length) {
	// Also true when length is zero or negative, so copyOf never receives a negative size. In that
	// case the array itself is returned, not a copy, and later changes by the caller reach the
	// original. A null tab throws NullPointerException here.
	if (tab.length >= length) {
		return tab;
	}
	// copyOf keeps tab's elements and pads the new slots with null; for {"8","5"} and length 3
	// this gives {"8","5",null}.
	String[] filled = java.util.Arrays.copyOf(tab, length);
	// Overwrites only the padded slots, from index tab.length up to length, so {"8","5",null}
	// becomes {"8","5","0"}. An empty tab with length 2 becomes {"0","0"}. Null elements already
	// present in tab stay null.
	java.util.Arrays.fill(filled, tab.length, length, "0");
	// The returned array has exactly length elements: the tab.length elements from tab, followed
	// by length minus tab.length copies of "0".
	return filled;
}
}
