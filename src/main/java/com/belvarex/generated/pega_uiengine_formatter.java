/*
 * Exposes six library functions as static Java methods that hold no logic of their own. Each
 * method packs its arguments into an Object[] and hands it, with the class name string and a fixed
 * signature key, to LibrarySupport.resolveAndInvokeFunctionViaReflection, then casts the returned
 * Object to its declared type. pzMetadata describes the same six signatures, and every key a
 * method passes appears verbatim as the first string of one of its FunctionMetadata entries. The
 * static block registers that table when the class initializes, which always happens before any
 * method here first runs.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import java.util.HashMap;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-UIEngine FORMATTER. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_uiengine_formatter {
private static final LogHelper oLog = new LogHelper(pega_uiengine_formatter.class);

/**
 * The constructor arguments are positional. The second string must equal what pxGetLibraryName
 * returns, and the third must equal the class name string that every method passes as its first
 * dispatch argument. Within each FunctionMetadata, the first string is the signature key and the
 * Class[] lists parameter types in call order. The String[][] pairs give each parameter a name and
 * type in that same order. Each entry has one TripletMetadata, whose third string names a class in
 * this package that begins with the function name.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-UIEngine",
	"FORMATTER",
	"pega_uiengine_formatter",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pxFormatNumber--(String,String,boolean,int,String,String,String,String,String,String,String,boolean,HashMap)",
			"pxFormatNumber",
			"pxFormatNumber",
			new Class[] {String.class, String.class, boolean.class, int.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, boolean.class, HashMap.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_05_04", "com.belvarex.generated.pxFormatNumber_080504__6812283857736942459", "Final")},
			new String[] {"String"},
			new String[][] {{"value", "String"}, {"aLocale", "String"}, {"bSeparators", "boolean"}, {"decimalPrecision", "int"}, {"scale", "String"}, {"negativeFormat", "String"}, {"negativeFormatStyle", "String"}, {"symbol", "String"}, {"symbolValue", "String"}, {"roundingMethod", "String"}, {"valueType", "String"}, {"bLocalize", "boolean"}, {"currencyParamsMap", "HashMap"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxFormatText--(String,boolean,String,String,boolean)",
			"pxFormatText",
			"pxFormatText",
			new Class[] {String.class, boolean.class, String.class, String.class, boolean.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pxFormatText_080101_664338434045413856", "Final")},
			new String[] {"String"},
			new String[][] {{"value", "String"}, {"obfuscate", "boolean"}, {"prependWith", "String"}, {"appendWith", "String"}, {"bLocalize", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxFormatText--(String,boolean,String,String,boolean,String)",
			"pxFormatText",
			"pxFormatText",
			new Class[] {String.class, boolean.class, String.class, String.class, boolean.class, String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pxFormatText_080301_3815570744655323506", "Final")},
			new String[] {"String"},
			new String[][] {{"value", "String"}, {"obfuscate", "boolean"}, {"prependWith", "String"}, {"appendWith", "String"}, {"bLocalize", "boolean"}, {"valueType", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxFormatValue--(String,ClipboardPage,boolean,boolean)",
			"pxFormatValue",
			"pxFormatValue",
			new Class[] {String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pxFormatValue_080101__2016688568007244066", "Final")},
			new String[] {"String"},
			new String[][] {{"value", "String"}, {"modePage", "ClipboardPage"}, {"bLocalize", "boolean"}, {"bIncludeAllign", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxFormatValue--(String,ClipboardPage,boolean)",
			"pxFormatValue",
			"pxFormatValue",
			new Class[] {String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pxFormatValue_080101__3134097633162446307", "Final")},
			new String[] {"String"},
			new String[][] {{"value", "String"}, {"modePage", "ClipboardPage"}, {"bLocalize", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxFormatDateTime--(String,String,String,boolean)",
			"pxFormatDateTime",
			"pxFormatDateTime",
			new Class[] {java.lang.String.class, java.lang.String.class, java.lang.String.class, boolean.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_05_03", "com.belvarex.generated.pxFormatDateTime_080503_1407364157059249238", "Final")},
			new String[] {"java.lang.String"},
			new String[][] {{"value", "java.lang.String"}, {"PRDateFormatCode", "java.lang.String"}, {"valueType", "java.lang.String"}, {"bLocalize", "boolean"}},
			null, 0,
			new String[] {})
	});

static {
	// Runs once, at class initialization. Java runs static initializers in textual order and this
	// line reads pzMetadata, so the field must stay declared above this block. Because any call to
	// a static method below first triggers initialization, registration always comes before the
	// first dispatch made through this class.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Must stay equal to the second string given to the LibraryMetadata constructor above.
	return "FORMATTER";
}

/**
 * Returns the very instance the static block registered, not a copy, so anything done to it is
 * done to the registered metadata.
 */
public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * Dispatches the thirteen-argument signature. Once packed, the arguments are identified only by
 * their position in the array, so actualArgs must follow the order of this entry's Class[].
 */
public static final String pxFormatNumber(String value, String aLocale, boolean bSeparators, int decimalPrecision, String scale, String negativeFormat, String negativeFormatStyle, String symbol, String symbolValue, String roundingMethod, String valueType, boolean bLocalize, HashMap currencyParamsMap) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// The primitives are autoboxed. With bSeparators true, decimalPrecision 2 and bLocalize false,
	// the array holds Boolean.TRUE at index 2, Integer 2 at index 3 and Boolean.FALSE at index 11.
	// currencyParamsMap goes in as the caller's own reference.
	Object[] actualArgs = new Object[] {value, aLocale, bSeparators, decimalPrecision, scale, negativeFormat, negativeFormatStyle, symbol, symbolValue, roundingMethod, valueType, bLocalize, currencyParamsMap};
	// Nothing is caught here, so LibraryFunctionNotFoundException and any unchecked exception from
	// the dispatch reach the caller unchanged.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_formatter", "pxFormatNumber--(String,String,boolean,int,String,String,String,String,String,String,String,boolean,HashMap)", actualArgs);
	// A null result passes the cast and comes back as null; a result of any other type throws
	// ClassCastException at this line.
	return (String) pzReturnValue;
}

/**
 * This is the five-argument overload, which Java chooses by arity. It hard-codes its own key, so
 * it never reaches the six-argument entry, whose triplet names a different class.
 */
public static final String pxFormatText(String value, boolean obfuscate, String prependWith, String appendWith, boolean bLocalize) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {value, obfuscate, prependWith, appendWith, bLocalize};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_formatter", "pxFormatText--(String,boolean,String,String,boolean)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * This overload matches the five-argument form plus a trailing valueType at index 5. Adding an
 * argument to either overload without also changing its key and its Class[] would leave the array
 * length out of step with the registered signature.
 */
public static final String pxFormatText(String value, boolean obfuscate, String prependWith, String appendWith, boolean bLocalize, String valueType) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {value, obfuscate, prependWith, appendWith, bLocalize, valueType};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_formatter", "pxFormatText--(String,boolean,String,String,boolean,String)", actualArgs);
	return (String) pzReturnValue;
}


/**
 * The key spells modePage's type as ClipboardPage even though the declaration uses the fully
 * qualified name, because every key in this table uses simple type names.
 */
public static final String pxFormatValue(String value, com.lanritec.belvarex.pub.clipboard.ClipboardPage modePage, boolean bLocalize, boolean bIncludeAllign) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {value, modePage, bLocalize, bIncludeAllign};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_formatter", "pxFormatValue--(String,ClipboardPage,boolean,boolean)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * This is the three-argument overload without bIncludeAllign. With bLocalize true, actualArgs is
 * {value, modePage, Boolean.TRUE}.
 */
public static final String pxFormatValue(String value, com.lanritec.belvarex.pub.clipboard.ClipboardPage modePage, boolean bLocalize) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {value, modePage, bLocalize};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_formatter", "pxFormatValue--(String,ClipboardPage,boolean)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * This is the only entry in this table whose Class[] and type strings are written as
 * java.lang.String. Its key still says String, and java.lang.String is the same type as String, so
 * the cast on the return line behaves like the others.
 */
public static final java.lang.String pxFormatDateTime(java.lang.String value, java.lang.String PRDateFormatCode, java.lang.String valueType, boolean bLocalize) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {value, PRDateFormatCode, valueType, bLocalize};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_formatter", "pxFormatDateTime--(String,String,String,boolean)", actualArgs);
	return (java.lang.String) pzReturnValue;
}

}
