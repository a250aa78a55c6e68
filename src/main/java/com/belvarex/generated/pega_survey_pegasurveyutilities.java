/*
 * Wraps one function, getPropertyValueFormPage, in a static method. Its PublicAPI, page name and
 * property name are packed into an Object array in that order and passed to LibrarySupport with
 * this library's key and signature key, and the String result is returned. The static block
 * registers the describing metadata on class initialization.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-Survey PEGASURVEYUTILITIES. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_survey_pegasurveyutilities {
private static final LogHelper oLog = new LogHelper(pega_survey_pegasurveyutilities.class);

/**
 * The parameter class array lists PublicAPI first and then two Strings, the same order as the
 * method's parameters and as the pairs tools, pageName, propertyName.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-Survey",
	"PEGASURVEYUTILITIES",
	"pega_survey_pegasurveyutilities",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("getPropertyValueFormPage--(PublicAPI,String,String)",
			"getPropertyValueFormPage",
			"getPropertyValueFormPage",
			new Class[] {PublicAPI.class, java.lang.String.class, java.lang.String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-Survey", "08_01_01", "com.belvarex.generated.getPropertyValueFormPage_080101_2665012809581913784", "Final")},
			new String[] {"String"},
			new String[][] {{"tools", "PublicAPI"}, {"pageName", "java.lang.String"}, {"propertyName", "java.lang.String"}},
			null, 0,
			new String[] {})
	});

static {
	// Runs once, when the class is initialized, which happens before the first call to any static
	// method here.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	return "PEGASURVEYUTILITIES";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

public static final String getPropertyValueFormPage(PublicAPI tools, java.lang.String pageName, java.lang.String propertyName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// pageName and propertyName share a type, so swapping them compiles but changes which value
	// the callee receives as which.
	Object[] actualArgs = new Object[] {tools, pageName, propertyName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_survey_pegasurveyutilities", "getPropertyValueFormPage--(PublicAPI,String,String)", actualArgs);
	// A null result comes back as null, and a non-String one throws ClassCastException.
	return (String) pzReturnValue;
}

}
