/*
 * Exposes nine functions as static wrappers; they work on clipboard pages, page names, class names
 * and a page-list property. None of the wrappers computes anything itself. Each boxes its
 * arguments into an Object array in declared parameter order and passes the library's Java class
 * name plus a signature key to LibrarySupport, which resolves and invokes the implementing class
 * by reflection. The pzMetadata table is registered in a static initializer on first class load,
 * so it is in place before any wrapper dispatches. Results come back as Object and are cast or
 * unboxed to each wrapper's declared return type.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-RULES PAGE. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_rules_page {
private static final LogHelper oLog = new LogHelper(pega_rules_page.class);

/**
 * Parameter and return type names in these entries are written sometimes short and sometimes fully
 * qualified, while the Class arrays hold the actual types. Every signature key here must equal the
 * string the matching wrapper below passes at dispatch.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-RULES",
	"PAGE",
	"pega_rules_page",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("PageExistsWithClass--(String,PublicAPI)",
			"PageExistsWithClass",
			"PageExistsWithClass",
			new Class[] {java.lang.String.class, PublicAPI.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.PageExistsWithClass_080101_7022439394491501437", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"strPageName", "java.lang.String"}, {"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getClass--(ClipboardPage)",
			"getClass",
			"getClass",
			new Class[] {ClipboardPage.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.getClass_080101_2438122031794969978", "Yes")},
			new String[] {"String"},
			new String[][] {{"myPage", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getPrimaryPageInstanceName--(PublicAPI)",
			"getPrimaryPageInstanceName",
			"getPrimaryPageInstanceName",
			new Class[] {PublicAPI.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.getPrimaryPageInstanceName_080101__6382197511876422079", "Yes")},
			new String[] {"String"},
			new String[][] {{"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getStepPageName--()",
			"getStepPageName",
			"getStepPageName",
			new Class[] {},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.getStepPageName_080101__5409425151595233676", "Yes")},
			new String[] {"String"},
			new String[][] {},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("isClassValidForTopLevelPage--(String)",
			"isClassValidForTopLevelPage",
			"isClassValidForTopLevelPage",
			new Class[] {String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.isClassValidForTopLevelPage_080101_7856081130296386382", "Yes")},
			new String[] {"boolean"},
			new String[][] {{"ClassName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxConvertPageToString--(PublicAPI,ClipboardPage,String)",
			"pxConvertPageToString",
			"pxConvertPageToString",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.pxConvertPageToString_080101_6252856800424948565", "Final")},
			new String[] {"String"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"sourcePage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"format", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxConvertStringToPage--(PublicAPI,ClipboardPage,String,String)",
			"pxConvertStringToPage",
			"pxConvertStringToPage",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class, java.lang.String.class},
			Boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.pxConvertStringToPage_080101_8014641491039613065", "Final")},
			new String[] {"Boolean"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"targetPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"data", "java.lang.String"}, {"format", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("removePagesThatStartWith--(String)",
			"removePagesThatStartWith",
			"removePagesThatStartWith",
			new Class[] {String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.removePagesThatStartWith_080101_2390422436684526059", "Yes")},
			new String[] {"void"},
			new String[][] {{"strPagePrefix", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pxPageListLengthCompare--(ClipboardProperty,String,int)",
			"pxPageListLengthCompare",
			"pxPageListLengthCompare",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, java.lang.String.class, int.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-RULES", "08_01_01", "com.belvarex.generated.pxPageListLengthCompare_080101_2732202081493951002", "Final")},
			new String[] {"boolean"},
			new String[][] {{"pageListProp", "ClipboardProperty"}, {"comparator", "String"}, {"compareValue", "int"}},
			null, 0,
			new String[] {})
	});

static {
	// Runs once when the class is initialized, and only after pzMetadata has been assigned,
	// because static initializers execute top to bottom.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "PAGE";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * Arguments go in as strPageName then tools, matching the String,PublicAPI order in the key.
 * Reordering actualArgs without changing the key would hand the implementing function mismatched
 * values.
 */
public static final boolean PageExistsWithClass(java.lang.String strPageName, PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strPageName, tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_page", "PageExistsWithClass--(String,PublicAPI)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * This static getClass takes a ClipboardPage, so it overloads Object.getClass() rather than
 * replacing it, and a call with no argument still reaches Object's method. A null result is
 * returned as null.
 */
public static final String getClass(ClipboardPage myPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {myPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_page", "getClass--(ClipboardPage)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Takes a single PublicAPI argument. The String result passes through the cast, so null stays
 * null.
 */
public static final String getPrimaryPageInstanceName(PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_page", "getPrimaryPageInstanceName--(PublicAPI)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Takes no arguments, so actualArgs is empty and the key ends in an empty parameter list. The
 * implementing function receives nothing from the caller.
 */
public static final String getStepPageName() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_page", "getStepPageName--()", actualArgs);
	return (String) pzReturnValue;
}

/**
 * The Boolean result is unboxed, so a null from the invoked function surfaces here as
 * NullPointerException.
 */
public static final boolean isClassValidForTopLevelPage(String ClassName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {ClassName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_page", "isClassValidForTopLevelPage--(String)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Three arguments go in the order tools, sourcePage, format, matching the
 * PublicAPI,ClipboardPage,String list in the key. The result is cast to String.
 */
public static final String pxConvertPageToString(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage sourcePage, java.lang.String format) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, sourcePage, format};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_page", "pxConvertPageToString--(PublicAPI,ClipboardPage,String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Unlike the other predicates this returns the wrapper type Boolean, matching Boolean.class in the
 * metadata. A null result therefore reaches the caller as null instead of throwing.
 */
public static final Boolean pxConvertStringToPage(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage targetPage, java.lang.String data, java.lang.String format) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, targetPage, data, format};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_page", "pxConvertStringToPage--(PublicAPI,ClipboardPage,String,String)", actualArgs);
	return (Boolean) pzReturnValue;
}

/**
 * The metadata declares this function as Void, and nothing from the dispatch is handed back, so
 * callers observe it only through side effects or exceptions.
 */
public static final void removePagesThatStartWith(String strPagePrefix) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strPagePrefix};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_page", "removePagesThatStartWith--(String)", actualArgs);
}


/**
 * compareValue is autoboxed to Integer. The comparator String and the int travel together to the
 * implementing function, which alone decides how they are interpreted, and its Boolean result is
 * unboxed here, so a null result throws.
 */
public static final boolean pxPageListLengthCompare(com.lanritec.belvarex.pub.clipboard.ClipboardProperty pageListProp, java.lang.String comparator, int compareValue) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pageListProp, comparator, compareValue};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_page", "pxPageListLengthCompare--(ClipboardProperty,String,int)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}
}
