/*
 * Presents the PEGAAES library's functions as static Java methods that do no work themselves.
 * Class initialization builds pzMetadata, one FunctionMetadata per function, and then the static
 * block registers it with LibrarySupport. Every wrapper copies its arguments into an Object array
 * and calls resolveAndInvokeFunctionViaReflection with the library class name and its own
 * signature key. Primitive arguments such as boolean, char, double and int are autoboxed. Each
 * result is then cast or unboxed to the declared return type, while the void wrappers return
 * nothing. ClipboardPage, ClipboardProperty and PublicAPI are imported, so most signatures use
 * their simple names.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library PegaAES PEGAAES. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pegaaes_pegaaes {
private static final LogHelper oLog = new LogHelper(pegaaes_pegaaes.class);

/**
 * Entries follow the wrapper order below. ValueListContains appears twice with different keys and
 * parameter lists, which is how the two Java overloads stay apart. SkipIfShared is the only entry
 * whose return class is the wrapper Boolean.class rather than a primitive. Void.class marks the
 * entries with a void result. Some triplets end in "Yes" and others in "Final".
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"PegaAES",
	"PEGAAES",
	"pegaaes_pegaaes",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("AppendToLowGranularityColumnsList--(PublicAPI,String,String)",
			"AppendToLowGranularityColumnsList",
			"AppendToLowGranularityColumnsList",
			new Class[] {PublicAPI.class, String.class, String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.AppendToLowGranularityColumnsList_090101_7734346734277070473", "Final")},
			new String[] {"String"},
			new String[][] {{"tools", "PublicAPI"}, {"aTargetProperty", "String"}, {"aTableName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("DoLogicalAndOnSet--(PublicAPI,String,String,String,String,boolean)",
			"DoLogicalAndOnSet",
			"DoLogicalAndOnSet",
			new Class[] {PublicAPI.class, String.class, String.class, String.class, String.class, boolean.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.DoLogicalAndOnSet_090101__4251537623413478365", "Final")},
			new String[] {"String"},
			new String[][] {{"tools", "PublicAPI"}, {"aPageName", "String"}, {"aPropName1", "String"}, {"aPropName2", "String"}, {"aResultPropName", "String"}, {"aAppendToResult", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("DoLogicalOrOnSet--(PublicAPI,String,String,String,String,boolean)",
			"DoLogicalOrOnSet",
			"DoLogicalOrOnSet",
			new Class[] {PublicAPI.class, String.class, String.class, String.class, String.class, boolean.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.DoLogicalOrOnSet_090101__7999875702170660396", "Final")},
			new String[] {"String"},
			new String[][] {{"tools", "PublicAPI"}, {"aPageName", "String"}, {"aPropName1", "String"}, {"aPropName2", "String"}, {"aResultPropName", "String"}, {"aAppendToResult", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("DoLogicalXorOnSet--(PublicAPI,String,String,String,String,boolean)",
			"DoLogicalXorOnSet",
			"DoLogicalXorOnSet",
			new Class[] {PublicAPI.class, String.class, String.class, String.class, String.class, boolean.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.DoLogicalXorOnSet_090101__7619591610621933266", "Final")},
			new String[] {"String"},
			new String[][] {{"tools", "PublicAPI"}, {"aPageName", "String"}, {"aPropName1", "String"}, {"aPropName2", "String"}, {"aResultPropName", "String"}, {"aAppendToResult", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("ExtractRuleFromStackTraceLine--(String)",
			"ExtractRuleFromStackTraceLine",
			"ExtractRuleFromStackTraceLine",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.ExtractRuleFromStackTraceLine_090101_6519365771465253077", "Yes")},
			new String[] {"String"},
			new String[][] {{"StackTraceLine", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("FindInKeyValueList--(String,String,ClipboardProperty)",
			"FindInKeyValueList",
			"FindInKeyValueList",
			new Class[] {String.class, String.class, ClipboardProperty.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.FindInKeyValueList_090101__4089241768596933987", "Final")},
			new String[] {"String"},
			new String[][] {{"key", "String"}, {"sep", "String"}, {"list", "ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("FormatStackTraceLine--(String)",
			"FormatStackTraceLine",
			"FormatStackTraceLine",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.FormatStackTraceLine_090101_6016740553163858982", "Yes")},
			new String[] {"String"},
			new String[][] {{"StackTraceLine", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("IsArrayByteBase64--(String)",
			"IsArrayByteBase64",
			"IsArrayByteBase64",
			new Class[] {String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.IsArrayByteBase64_090101__3319658739275517878", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"inputStr", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("IsVListsOfStrIntersectionEmpty--(ClipboardProperty,ClipboardProperty,String,boolean)",
			"IsVListsOfStrIntersectionEmpty",
			"IsVListsOfStrIntersectionEmpty",
			new Class[] {ClipboardProperty.class, ClipboardProperty.class, String.class, boolean.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.IsVListsOfStrIntersectionEmpty_090101__4440471395181854335", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"list1", "ClipboardProperty"}, {"list2", "ClipboardProperty"}, {"separator", "String"}, {"caseSensitive", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("IsValidURL--(String)",
			"IsValidURL",
			"IsValidURL",
			new Class[] {String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.IsValidURL_090101__1526501162062956829", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"aURL", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("PageListContains--(PublicAPI,String,String,String,boolean)",
			"PageListContains",
			"PageListContains",
			new Class[] {PublicAPI.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, boolean.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.PageListContains_090101__2609657798001643526", "Final")},
			new String[] {"boolean"},
			new String[][] {{"tools", "PublicAPI"}, {"aPageListRef", "java.lang.String"}, {"aPropName", "java.lang.String"}, {"aValue", "java.lang.String"}, {"aMatchStart", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("ParseException--(PublicAPI,ClipboardPage)",
			"ParseException",
			"ParseException",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.ParseException_090101__1695576239146957628", "Yes")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"exceptionPage", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("ParseSQLIntoPage--(ClipboardPage,boolean,PublicAPI)",
			"ParseSQLIntoPage",
			"ParseSQLIntoPage",
			new Class[] {ClipboardPage.class, boolean.class, PublicAPI.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.ParseSQLIntoPage_090101_7590089536531398307", "Yes")},
			new String[] {"void"},
			new String[][] {{"sqlInfo", "ClipboardPage"}, {"logError", "boolean"}, {"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("ProblemCorrelationPEGA0069--(ClipboardPage)",
			"ProblemCorrelationPEGA0069",
			"ProblemCorrelationPEGA0069",
			new Class[] {ClipboardPage.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.ProblemCorrelationPEGA0069_090101__3789567425107302545", "Yes")},
			new String[] {"String"},
			new String[][] {{"alertPage", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("ProcessPCFSQL--(ClipboardPage,PublicAPI)",
			"ProcessPCFSQL",
			"ProcessPCFSQL",
			new Class[] {ClipboardPage.class, PublicAPI.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.ProcessPCFSQL_090101_336792089172440629", "Yes")},
			new String[] {"void"},
			new String[][] {{"sqlInfo", "ClipboardPage"}, {"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("RemoveDuplicateEntries--(PublicAPI,String,String)",
			"RemoveDuplicateEntries",
			"RemoveDuplicateEntries",
			new Class[] {PublicAPI.class, String.class, String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.RemoveDuplicateEntries_090101_7614875908121869696", "Final")},
			new String[] {"String"},
			new String[][] {{"tools", "PublicAPI"}, {"aPageName", "String"}, {"aPropName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("RoundToHour--(String)",
			"RoundToHour",
			"RoundToHour",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.RoundToHour_090101__2343329702443448735", "Yes")},
			new String[] {"String"},
			new String[][] {{"theDate", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("SkipIfShared--(PublicAPI,String)",
			"SkipIfShared",
			"SkipIfShared",
			new Class[] {PublicAPI.class, String.class},
			Boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.SkipIfShared_090101__4191526769995170200", "Yes")},
			new String[] {"Boolean"},
			new String[][] {{"tools", "PublicAPI"}, {"message", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("UpperCaseStringList--(PublicAPI,String)",
			"UpperCaseStringList",
			"UpperCaseStringList",
			new Class[] {PublicAPI.class, String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.UpperCaseStringList_090101_8418328753233761465", "Final")},
			new String[] {"String"},
			new String[][] {{"tools", "PublicAPI"}, {"aPropName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("ValueListContains--(ClipboardProperty,String)",
			"ValueListContains",
			"ValueListContains",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, java.lang.String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.ValueListContains_090101_5987868019399416049", "Final")},
			new String[] {"boolean"},
			new String[][] {{"list", "com.lanritec.belvarex.pub.clipboard.ClipboardProperty"}, {"aValue", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("ValueListContains--(PublicAPI,String,String)",
			"ValueListContains",
			"ValueListContains",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, java.lang.String.class, java.lang.String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.ValueListContains_090101_8437127764838672945", "Final")},
			new String[] {"boolean"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"aPropRef", "java.lang.String"}, {"aValue", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("ValueListContainsSubstring--(PublicAPI,String,String)",
			"ValueListContainsSubstring",
			"ValueListContainsSubstring",
			new Class[] {PublicAPI.class, String.class, String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.ValueListContainsSubstring_090101__6584788550473544886", "Final")},
			new String[] {"boolean"},
			new String[][] {{"tools", "PublicAPI"}, {"aPropRef", "String"}, {"aValue", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("ValueListItemInString--(ClipboardProperty,String)",
			"ValueListItemInString",
			"ValueListItemInString",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, java.lang.String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.ValueListItemInString_090101_6752585107700782344", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"list", "com.lanritec.belvarex.pub.clipboard.ClipboardProperty"}, {"string", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("ValueListSize--(PublicAPI,String)",
			"ValueListSize",
			"ValueListSize",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, java.lang.String.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.ValueListSize_090101__3937153299940389534", "Final")},
			new String[] {"int"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"aPropName", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("ValueListSort--(PublicAPI,String)",
			"ValueListSort",
			"ValueListSort",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, java.lang.String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.ValueListSort_090101_7007996436194068529", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"aPropRef", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("WhatComesBeforeLastString--(String,String)",
			"WhatComesBeforeLastString",
			"WhatComesBeforeLastString",
			new Class[] {java.lang.String.class, java.lang.String.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.WhatComesBeforeLastString_090101_2568781959157380421", "Yes")},
			new String[] {"java.lang.String"},
			new String[][] {{"input", "java.lang.String"}, {"token", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("calculateCryptoHash--(String)",
			"calculateCryptoHash",
			"calculateCryptoHash",
			new Class[] {java.lang.String.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.calculateCryptoHash_090101_1693081728582260409", "Final")},
			new String[] {"java.lang.String"},
			new String[][] {{"aData", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getMD5HashForString--(String)",
			"getMD5HashForString",
			"getMD5HashForString",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.getMD5HashForString_090101__3012805319608633073", "Final")},
			new String[] {"String"},
			new String[][] {{"sValue", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("replaceCharWith--(String,char,char)",
			"replaceCharWith",
			"replaceCharWith",
			new Class[] {String.class, char.class, char.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.replaceCharWith_090101__7745749323498783273", "Final")},
			new String[] {"String"},
			new String[][] {{"aData", "String"}, {"aOldChar", "char"}, {"aNewChar", "char"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("replaceInvalidCharacters--(String)",
			"replaceInvalidCharacters",
			"replaceInvalidCharacters",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.replaceInvalidCharacters_090101__1313722005769351610", "Yes")},
			new String[] {"String"},
			new String[][] {{"inputString", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("round--(double,int)",
			"round",
			"round",
			new Class[] {double.class, int.class},
			double.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.round_090101__5318668094391525032", "Yes")},
			new String[] {"double"},
			new String[][] {{"num", "double"}, {"roundOffPlaces", "int"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("roundDownToMinute--(String)",
			"roundDownToMinute",
			"roundDownToMinute",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.roundDownToMinute_090101__1121172203335562480", "Yes")},
			new String[] {"String"},
			new String[][] {{"theDate", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("GenerateProblemCorrelation4Exception--(ClipboardPage)",
			"GenerateProblemCorrelation4Exception",
			"GenerateProblemCorrelation4Exception",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("PegaAES", "09_01_01", "com.belvarex.generated.GenerateProblemCorrelation4Excepti_090101_5029187459304788180", "Yes")},
			new String[] {"void"},
			new String[][] {{"exceptionPage", "ClipboardPage"}},
			null, 0,
			new String[] {})
	});

static {
	// pzMetadata is already set when this runs, because static initializers execute in textual
	// order.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Must match the second LibraryMetadata argument.
	return "PEGAAES";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * Forwards tools plus two strings, and the String result is returned as is, including null.
 */
public static final String AppendToLowGranularityColumnsList(PublicAPI tools, String aTargetProperty, String aTableName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aTargetProperty, aTableName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "AppendToLowGranularityColumnsList--(PublicAPI,String,String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * DoLogicalAndOnSet, DoLogicalOrOnSet and DoLogicalXorOnSet share this exact parameter list, so
 * only the key string chooses among them. aAppendToResult is boxed to Boolean as the sixth array
 * element.
 */
public static final String DoLogicalAndOnSet(PublicAPI tools, String aPageName, String aPropName1, String aPropName2, String aResultPropName, boolean aAppendToResult) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aPageName, aPropName1, aPropName2, aResultPropName, aAppendToResult};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "DoLogicalAndOnSet--(PublicAPI,String,String,String,String,boolean)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Identical to DoLogicalAndOnSet apart from the key. A copied wrapper needs its key edited, or it
 * will dispatch to the wrong function.
 */
public static final String DoLogicalOrOnSet(PublicAPI tools, String aPageName, String aPropName1, String aPropName2, String aResultPropName, boolean aAppendToResult) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aPageName, aPropName1, aPropName2, aResultPropName, aAppendToResult};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "DoLogicalOrOnSet--(PublicAPI,String,String,String,String,boolean)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Same parameters and String cast as the other two set operations, under the DoLogicalXorOnSet
 * key.
 */
public static final String DoLogicalXorOnSet(PublicAPI tools, String aPageName, String aPropName1, String aPropName2, String aResultPropName, boolean aAppendToResult) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aPageName, aPropName1, aPropName2, aResultPropName, aAppendToResult};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "DoLogicalXorOnSet--(PublicAPI,String,String,String,String,boolean)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Forwards the single line under its key and returns the String result unchanged.
 */
public static final String ExtractRuleFromStackTraceLine(String StackTraceLine) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {StackTraceLine};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "ExtractRuleFromStackTraceLine--(String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * The array order is key, sep, list, matching the metadata Class order String, String,
 * ClipboardProperty.
 */
public static final String FindInKeyValueList(String key, String sep, ClipboardProperty list) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {key, sep, list};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "FindInKeyValueList--(String,String,ClipboardProperty)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Same shape as ExtractRuleFromStackTraceLine; only the key differs.
 */
public static final String FormatStackTraceLine(String StackTraceLine) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {StackTraceLine};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "FormatStackTraceLine--(String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * The Boolean result is unboxed, so a null result throws NullPointerException at booleanValue.
 */
public static final boolean IsArrayByteBase64(String inputStr) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {inputStr};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "IsArrayByteBase64--(String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * caseSensitive is boxed in fourth position. For example, passing (a, b, ",", false) sends {a, b,
 * ",", Boolean.FALSE}. The Boolean result is unboxed.
 */
public static final boolean IsVListsOfStrIntersectionEmpty(ClipboardProperty list1, ClipboardProperty list2, String separator, boolean caseSensitive) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {list1, list2, separator, caseSensitive};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "IsVListsOfStrIntersectionEmpty--(ClipboardProperty,ClipboardProperty,String,boolean)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Forwards aURL alone and unboxes the Boolean result.
 */
public static final boolean IsValidURL(String aURL) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aURL};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "IsValidURL--(String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * aMatchStart is boxed as the fifth element after the three strings, and the Boolean result is
 * unboxed.
 */
public static final boolean PageListContains(PublicAPI tools, java.lang.String aPageListRef, java.lang.String aPropName, java.lang.String aValue, boolean aMatchStart) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aPageListRef, aPropName, aValue, aMatchStart};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "PageListContains--(PublicAPI,String,String,String,boolean)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * A void wrapper whose metadata return class is Void.class. ParseException is a method name here,
 * not an exception type.
 */
public static final void ParseException(PublicAPI tools, ClipboardPage exceptionPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, exceptionPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "ParseException--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * The argument order is sqlInfo, logError, tools, with the boolean boxed in the middle. This
 * differs from the wrappers that take tools first.
 */
public static final void ParseSQLIntoPage(ClipboardPage sqlInfo, boolean logError, PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {sqlInfo, logError, tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "ParseSQLIntoPage--(ClipboardPage,boolean,PublicAPI)", actualArgs);
}

/**
 * Forwards one page and returns the String result, which may be null.
 */
public static final String ProblemCorrelationPEGA0069(ClipboardPage alertPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {alertPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "ProblemCorrelationPEGA0069--(ClipboardPage)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * A void wrapper with the same sqlInfo-then-tools order as ParseSQLIntoPage, minus the boolean.
 */
public static final void ProcessPCFSQL(ClipboardPage sqlInfo, PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {sqlInfo, tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "ProcessPCFSQL--(ClipboardPage,PublicAPI)", actualArgs);
}

/**
 * Forwards tools and two names and casts the result to String.
 */
public static final String RemoveDuplicateEntries(PublicAPI tools, String aPageName, String aPropName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aPageName, aPropName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "RemoveDuplicateEntries--(PublicAPI,String,String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Forwards the date string under the RoundToHour key. roundDownToMinute has the same shape and a
 * different key.
 */
public static final String RoundToHour(String theDate) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {theDate};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "RoundToHour--(String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * The result is cast to Boolean and returned without unboxing, so a null result comes back as null
 * instead of throwing. This matches the Boolean.class return class in the metadata.
 */
public static final Boolean SkipIfShared(PublicAPI tools, String message) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, message};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "SkipIfShared--(PublicAPI,String)", actualArgs);
	return (Boolean) pzReturnValue;
}

/**
 * Forwards tools and the property name and casts the result to String.
 */
public static final String UpperCaseStringList(PublicAPI tools, String aPropName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aPropName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "UpperCaseStringList--(PublicAPI,String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * The ValueListContains overload taking a ClipboardProperty. Its key ends
 * "(ClipboardProperty,String)", which is what separates it from the three-argument overload.
 */
public static final boolean ValueListContains(com.lanritec.belvarex.pub.clipboard.ClipboardProperty list, java.lang.String aValue) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {list, aValue};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "ValueListContains--(ClipboardProperty,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * The ValueListContains overload taking a PublicAPI and a property reference, sent under the
 * "(PublicAPI,String,String)" key. The Boolean result is unboxed.
 */
public static final boolean ValueListContains(com.lanritec.belvarex.pub.runtime.PublicAPI tools, java.lang.String aPropRef, java.lang.String aValue) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aPropRef, aValue};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "ValueListContains--(PublicAPI,String,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Has the same parameter types as the PublicAPI overload of ValueListContains, but its own key
 * selects a separate function.
 */
public static final boolean ValueListContainsSubstring(PublicAPI tools, String aPropRef, String aValue) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aPropRef, aValue};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "ValueListContainsSubstring--(PublicAPI,String,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Forwards the list and the string and unboxes the Boolean result.
 */
public static final boolean ValueListItemInString(com.lanritec.belvarex.pub.clipboard.ClipboardProperty list, java.lang.String string) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {list, string};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "ValueListItemInString--(ClipboardProperty,String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * The result is cast to Integer and unboxed; for example, Integer 3 yields 3. A null result throws
 * NullPointerException.
 */
public static final int ValueListSize(com.lanritec.belvarex.pub.runtime.PublicAPI tools, java.lang.String aPropName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aPropName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "ValueListSize--(PublicAPI,String)", actualArgs);
	return ((Integer) pzReturnValue).intValue();
}

/**
 * A void wrapper; the metadata return class is Void.class.
 */
public static final void ValueListSort(com.lanritec.belvarex.pub.runtime.PublicAPI tools, java.lang.String aPropRef) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aPropRef};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "ValueListSort--(PublicAPI,String)", actualArgs);
}

/**
 * Forwards input then token, in that order, and returns the String result.
 */
public static final java.lang.String WhatComesBeforeLastString(java.lang.String input, java.lang.String token) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {input, token};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "WhatComesBeforeLastString--(String,String)", actualArgs);
	return (java.lang.String) pzReturnValue;
}

/**
 * Forwards aData under the calculateCryptoHash key and casts the result to String.
 */
public static final java.lang.String calculateCryptoHash(java.lang.String aData) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aData};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "calculateCryptoHash--(String)", actualArgs);
	return (java.lang.String) pzReturnValue;
}

/**
 * Same shape as calculateCryptoHash with a different key, so a change to either wrapper must keep
 * its own key.
 */
public static final String getMD5HashForString(String sValue) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {sValue};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "getMD5HashForString--(String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Both chars are autoboxed to Character. For example, replaceCharWith("a-b", '-', '_') sends
 * {"a-b", '-', '_'}, and the metadata lists char.class twice to match.
 */
public static final String replaceCharWith(String aData, char aOldChar, char aNewChar) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aData, aOldChar, aNewChar};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "replaceCharWith--(String,char,char)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Forwards a single string and returns the String result.
 */
public static final String replaceInvalidCharacters(String inputString) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {inputString};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "replaceInvalidCharacters--(String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * num is boxed to Double and roundOffPlaces to Integer. For example, round(2.5, 1) sends {2.5, 1}.
 * The result is cast to Double and unboxed, so a null result throws NullPointerException.
 */
public static final double round(double num, int roundOffPlaces) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {num, roundOffPlaces};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "round--(double,int)", actualArgs);
	return ((Double) pzReturnValue).doubleValue();
}

/**
 * Same shape as RoundToHour, forwarded under the roundDownToMinute key.
 */
public static final String roundDownToMinute(String theDate) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {theDate};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "roundDownToMinute--(String)", actualArgs);
	return (String) pzReturnValue;
}


/**
 * A void wrapper taking one page. Its key and metadata use the full function name, while the
 * triplet's class name is shorter.
 */
public static final void GenerateProblemCorrelation4Exception(com.lanritec.belvarex.pub.clipboard.ClipboardPage exceptionPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {exceptionPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pegaaes_pegaaes", "GenerateProblemCorrelation4Exception--(ClipboardPage)", actualArgs);
}
}
