/*
 * Dispatches sixty-three library functions, overloads included, through one shared pattern. Each
 * static method places its arguments in an Object[] and hands it, with the class name string and a
 * signature key, to LibrarySupport.resolveAndInvokeFunctionViaReflection. Non-void functions then
 * cast the result to String, Set or StringBuffer, or unbox a Boolean. pzMetadata describes those
 * sixty-three signatures and is registered when the class initializes. Many functions take a
 * StringBuffer and return nothing, so their output can only come back through the objects passed
 * in. pzGenAKey, at the end, instead runs locally and hands its result to putParamValue.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import java.util.Set;
import java.util.ArrayList;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import java.util.HashMap;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-UIEngine HARNESS. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_uiengine_harness {
private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

/**
 * The table has sixty-three FunctionMetadata entries, one for each dispatching method below, and
 * each entry has a single TripletMetadata. The return Class is Void.class for void functions,
 * boolean.class for the three boolean ones, Set.class for pzGetPropsForTracking and
 * StringBuffer.class for GenerateButton. Keys always use simple type names such as StringBuffer or
 * Iterator, even where Class[] writes java.lang.StringBuffer or java.util.Iterator.
 * DeferLoadRetrievalActivity's triplet is the only one with Yes as its fourth string; all the
 * others have Final.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-UIEngine",
	"HARNESS",
	"pega_uiengine_harness",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("DeferLoadRetrievalActivity--(ClipboardPage,ClipboardPage)",
			"DeferLoadRetrievalActivity",
			"DeferLoadRetrievalActivity",
			new Class[] {ClipboardPage.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.DeferLoadRetrievalActivity_080101__2643634574376872995", "Yes")},
			new String[] {"void"},
			new String[][] {{"pg_thisSection", "ClipboardPage"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("GenerateCellDefaultValues--(ClipboardProperty,StringBuffer,ClipboardPage,boolean,boolean,ClipboardPage)",
			"GenerateCellDefaultValues",
			"GenerateCellDefaultValues",
			new Class[] {ClipboardProperty.class, StringBuffer.class, ClipboardPage.class, boolean.class, boolean.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.GenerateCellDefaultValues_080101__5243039611346852596", "Final")},
			new String[] {"void"},
			new String[][] {{"cp_thisCell", "ClipboardProperty"}, {"innerBuffer", "StringBuffer"}, {"aSectionPage", "ClipboardPage"}, {"aUseJSPSyntax", "boolean"}, {"reset", "boolean"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("GetClientWhenProperties--(String)",
			"GetClientWhenProperties",
			"GetClientWhenProperties",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.GetClientWhenProperties_080101_1988084237076109431", "Final")},
			new String[] {"String"},
			new String[][] {{"strWhen", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzAddCustomCSS2--(ClipboardPage,ClipboardPage,StringBuffer,boolean)",
			"pzAddCustomCSS2",
			"pzAddCustomCSS2",
			new Class[] {ClipboardPage.class, ClipboardPage.class, StringBuffer.class, boolean.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzAddCustomCSS2_080101__1660436924265835322", "Final")},
			new String[] {"void"},
			new String[][] {{"harnessPage", "ClipboardPage"}, {"pyGenJava", "ClipboardPage"}, {"strHTML", "StringBuffer"}, {"bUseJSPSyntax", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzAddDesignTemplateDependency--(ClipboardPage,ClipboardPage)",
			"pzAddDesignTemplateDependency",
			"pzAddDesignTemplateDependency",
			new Class[] {ClipboardPage.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzAddDesignTemplateDependency_080101__3790957513593921224", "Final")},
			new String[] {"void"},
			new String[][] {{"sectionPage", "ClipboardPage"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzAddHTMLHeader--(ClipboardPage,StringBuffer)",
			"pzAddHTMLHeader",
			"pzAddHTMLHeader",
			new Class[] {ClipboardPage.class, StringBuffer.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzAddHTMLHeader_080101_1284935602777043820", "Final")},
			new String[] {"void"},
			new String[][] {{"harnessPage", "ClipboardPage"}, {"harnessGenHTML", "StringBuffer"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzAddHTMLMeta--(ClipboardPage,StringBuffer)",
			"pzAddHTMLMeta",
			"pzAddHTMLMeta",
			new Class[] {ClipboardPage.class, java.lang.StringBuffer.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzAddHTMLMeta_080101__2599528672050049579", "Final")},
			new String[] {"void"},
			new String[][] {{"harnessPage", "ClipboardPage"}, {"harnessGenHTML", "java.lang.StringBuffer"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzDoctypeSupportedForBrowser--(PublicAPI)",
			"pzDoctypeSupportedForBrowser",
			"pzDoctypeSupportedForBrowser",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzDoctypeSupportedForBrowser_080301__3560284497037695747", "Final")},
			new String[] {"boolean"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenarateGridAutomationId--(String,String,int,ClipboardPage,String)",
			"pzGenarateGridAutomationId",
			"pzGenarateGridAutomationId",
			new Class[] {String.class, String.class, int.class, ClipboardPage.class, String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzGenarateGridAutomationId_080301_3889270298192664285", "Final")},
			new String[] {"void"},
			new String[][] {{"aAutoID", "String"}, {"strPageListProperty", "String"}, {"propIndex", "int"}, {"pyGenJava", "ClipboardPage"}, {"dataSource", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateAdvParam--(StringBuffer,ClipboardProperty,String)",
			"pzGenerateAdvParam",
			"pzGenerateAdvParam",
			new Class[] {StringBuffer.class, ClipboardProperty.class, String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGenerateAdvParam_080101_1062216385875635633", "Final")},
			new String[] {"void"},
			new String[][] {{"cDocument", "StringBuffer"}, {"cpAdvParams", "ClipboardProperty"}, {"streamName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateAdvParam--(StringBuffer,ClipboardProperty,String,ClipboardPage)",
			"pzGenerateAdvParam",
			"pzGenerateAdvParam",
			new Class[] {StringBuffer.class, ClipboardProperty.class, String.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGenerateAdvParam_080101__2150190840499074734", "Final")},
			new String[] {"void"},
			new String[][] {{"cDocument", "StringBuffer"}, {"cpAdvParams", "ClipboardProperty"}, {"streamName", "String"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateAutomationID--(ClipboardPage,String,Boolean)",
			"pzGenerateAutomationID",
			"pzGenerateAutomationID",
			new Class[] {ClipboardPage.class, String.class, Boolean.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGenerateAutomationID_080101_5773053929008414595", "Final")},
			new String[] {"String"},
			new String[][] {{"aSectionPage", "ClipboardPage"}, {"suffix", "String"}, {"isLayout", "Boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateAutomationID--(ClipboardPage,String)",
			"pzGenerateAutomationID",
			"pzGenerateAutomationID",
			new Class[] {ClipboardPage.class, String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGenerateAutomationID_080101__4637626665661529383", "Final")},
			new String[] {"String"},
			new String[][] {{"cellPage", "ClipboardPage"}, {"suffix", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateDocStatetrack--()",
			"pzGenerateDocStatetrack",
			"pzGenerateDocStatetrack",
			new Class[] {},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGenerateDocStatetrack_080101__7199983287560123896", "Final")},
			new String[] {"String"},
			new String[][] {},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateElementModel--(StringBuffer,ClipboardPage,ArrayList,String,ClipboardPage)",
			"pzGenerateElementModel",
			"pzGenerateElementModel",
			new Class[] {StringBuffer.class, ClipboardPage.class, ArrayList.class, String.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGenerateElementModel_080101_1219527734371749073", "Final")},
			new String[] {"void"},
			new String[][] {{"aDocument", "StringBuffer"}, {"pg_thisSectionBody", "ClipboardPage"}, {"aElementsList", "ArrayList"}, {"aElementName", "String"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateElementModel--(StringBuffer,ClipboardPage,ClipboardPage,ClipboardPage)",
			"pzGenerateElementModel",
			"pzGenerateElementModel",
			new Class[] {StringBuffer.class, ClipboardPage.class, ClipboardPage.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzGenerateElementModel_080301__1818093563372945226", "Final")},
			new String[] {"void"},
			new String[][] {{"aDocument", "StringBuffer"}, {"pg_thisSectionBody", "ClipboardPage"}, {"pg_thisSection", "ClipboardPage"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateGetParamPage--(ClipboardPage,String)",
			"pzGenerateGetParamPage",
			"pzGenerateGetParamPage",
			new Class[] {ClipboardPage.class, String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_05_01", "com.belvarex.generated.pzGenerateGetParamPage_080501_3379472275510558109", "Final")},
			new String[] {"void"},
			new String[][] {{"pyGenJava", "ClipboardPage"}, {"methodName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateInclude--(String,String,String,String,boolean,String,ClipboardPage)",
			"pzGenerateInclude",
			"pzGenerateInclude",
			new Class[] {String.class, String.class, String.class, String.class, boolean.class, String.class, ClipboardPage.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGenerateInclude_080101_2023651706924751266", "Final")},
			new String[] {"String"},
			new String[][] {{"name", "String"}, {"includeStreamName", "String"}, {"inputMode", "String"}, {"includeStreamType", "String"}, {"inline", "boolean"}, {"ooName", "String"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateLayoutGroupHTML--(ClipboardPage,boolean,ClipboardPage)",
			"pzGenerateLayoutGroupHTML",
			"pzGenerateLayoutGroupHTML",
			new Class[] {ClipboardPage.class, boolean.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGenerateLayoutGroupHTML_080101__5684208975963769315", "Final")},
			new String[] {"void"},
			new String[][] {{"aSectionPage", "ClipboardPage"}, {"bLocalize", "boolean"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateLayoutWrapperTable--(ClipboardPage,StringBuffer,String,boolean,String,boolean,boolean,String,String,ClipboardPage)",
			"pzGenerateLayoutWrapperTable",
			"pzGenerateLayoutWrapperTable",
			new Class[] {ClipboardPage.class, StringBuffer.class, String.class, boolean.class, String.class, boolean.class, boolean.class, String.class, String.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGenerateLayoutWrapperTable_080101__7682220696661635160", "Final")},
			new String[] {"void"},
			new String[][] {{"sectionPage", "ClipboardPage"}, {"strHTML", "StringBuffer"}, {"sectionID", "String"}, {"upgradeHeader", "boolean"}, {"containerType", "String"}, {"bUseJSPSyntax", "boolean"}, {"bLoadDeferred", "boolean"}, {"prefix", "String"}, {"pyElementType", "String"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateSectionDiv--(ClipboardPage,StringBuffer,String,ClipboardPage)",
			"pzGenerateSectionDiv",
			"pzGenerateSectionDiv",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.StringBuffer.class, java.lang.String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_05_01", "com.belvarex.generated.pzGenerateSectionDiv_080501_7856324739510757838", "Final")},
			new String[] {"void"},
			new String[][] {{"sectionPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"strHTML", "java.lang.StringBuffer"}, {"pyElementType", "java.lang.String"}, {"pyGenJava", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateSimpleLayoutHTML--(ClipboardPage,boolean,ClipboardPage)",
			"pzGenerateSimpleLayoutHTML",
			"pzGenerateSimpleLayoutHTML",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGenerateSimpleLayoutHTML_080101__1950213397943002115", "Final")},
			new String[] {"void"},
			new String[][] {{"aSectionPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"bLocalize", "boolean"}, {"pyGenJava", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateTourID--(ClipboardPage)",
			"pzGenerateTourID",
			"pzGenerateTourID",
			new Class[] {ClipboardPage.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGenerateTourID_080101__8270907634225957843", "Final")},
			new String[] {"String"},
			new String[][] {{"pageRef", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetBrowserClassString--(IAutoStreamRuntime)",
			"pzGetBrowserClassString",
			"pzGetBrowserClassString",
			new Class[] {IAutoStreamRuntime.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGetBrowserClassString_080101_5899355659558514767", "Final")},
			new String[] {"String"},
			new String[][] {{"pzAuto", "IAutoStreamRuntime"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetDynamicContainerHTML--(HashMap)",
			"pzGetDynamicContainerHTML",
			"pzGetDynamicContainerHTML",
			new Class[] {HashMap.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_02_01", "com.belvarex.generated.pzGetDynamicContainerHTML_080201_8244990556580870156", "Final")},
			new String[] {"String"},
			new String[][] {{"paramMap", "HashMap"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetFieldDescription--(String,ClipboardProperty,String)",
			"pzGetFieldDescription",
			"pzGetFieldDescription",
			new Class[] {String.class, ClipboardProperty.class, String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGetFieldDescription_080101_5575718845237233497", "Final")},
			new String[] {"String"},
			new String[][] {{"sectionClass", "String"}, {"sectionPagesAndClasses", "ClipboardProperty"}, {"propertyRef", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetLayoutType--(ClipboardPage)",
			"pzGetLayoutType",
			"pzGetLayoutType",
			new Class[] {ClipboardPage.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGetLayoutType_080101__1692076580211600022", "Final")},
			new String[] {"String"},
			new String[][] {{"pgSectionPage", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetPropertyNameForTracking--(String)",
			"pzGetPropertyNameForTracking",
			"pzGetPropertyNameForTracking",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGetPropertyNameForTracking_080101_88370688183409720", "Final")},
			new String[] {"String"},
			new String[][] {{"strPropName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetPropsForTracking--(boolean,String)",
			"pzGetPropsForTracking",
			"pzGetPropsForTracking",
			new Class[] {boolean.class, String.class},
			Set.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzGetPropsForTracking_080301_3931868614290110469", "Final")},
			new String[] {"Set"},
			new String[][] {{"addDelete", "boolean"}, {"strWhen", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetUsingPageName--(String,ClipboardPage)",
			"pzGetUsingPageName",
			"pzGetUsingPageName",
			new Class[] {String.class, ClipboardPage.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGetUsingPageName_080101_2018069080060872973", "Final")},
			new String[] {"String"},
			new String[][] {{"usingPage", "String"}, {"pg_usingPage", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzInStandardsMode--()",
			"pzInStandardsMode",
			"pzInStandardsMode",
			new Class[] {},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzInStandardsMode_080101_8761321072652669010", "Final")},
			new String[] {"boolean"},
			new String[][] {},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzIncludeHeaderIcon--(boolean,boolean,ClipboardPage)",
			"pzIncludeHeaderIcon",
			"pzIncludeHeaderIcon",
			new Class[] {boolean.class, boolean.class, ClipboardPage.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzIncludeHeaderIcon_080101__1965016405557901618", "Final")},
			new String[] {"String"},
			new String[][] {{"bTabbedHeader", "boolean"}, {"bHasStandardButtons", "boolean"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzIncludeLazyLoad--(PublicAPI)",
			"pzIncludeLazyLoad",
			"pzIncludeLazyLoad",
			new Class[] {PublicAPI.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzIncludeLazyLoad_080101_1752789758234535258", "Final")},
			new String[] {"String"},
			new String[][] {{"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzIsActionConfiguredOnSection--(ClipboardPage,boolean,ClipboardPage)",
			"pzIsActionConfiguredOnSection",
			"pzIsActionConfiguredOnSection",
			new Class[] {ClipboardPage.class, boolean.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzIsActionConfiguredOnSection_080101_1535678708982629277", "Final")},
			new String[] {"void"},
			new String[][] {{"pg_thisSectionBody", "ClipboardPage"}, {"hasSectionIncludeProps", "boolean"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzIsFormattedControl--(ClipboardProperty,StringBuffer,String)",
			"pzIsFormattedControl",
			"pzIsFormattedControl",
			new Class[] {ClipboardProperty.class, StringBuffer.class, String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzIsFormattedControl_080101__4808447459987614458", "Final")},
			new String[] {"void"},
			new String[][] {{"cp_thisCell", "ClipboardProperty"}, {"aDocument", "StringBuffer"}, {"strPageListPropertyClass", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzShowFAButtons--()",
			"pzShowFAButtons",
			"pzShowFAButtons",
			new Class[] {},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzShowFAButtons_080101_7707797582773513555", "Final")},
			new String[] {"boolean"},
			new String[][] {},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzStreamToJSStaticContent--(String,String,String,String)",
			"pzStreamToJSStaticContent",
			"pzStreamToJSStaticContent",
			new Class[] {String.class, String.class, String.class, String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzStreamToJSStaticContent_080101__1719137250744297313", "Final")},
			new String[] {"String"},
			new String[][] {{"streamName", "String"}, {"streamClass", "String"}, {"prefixName", "String"}, {"suffixName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("GenerateButton--(ClipboardProperty,String,boolean,int,boolean)",
			"GenerateButton",
			"GenerateButton",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, java.lang.String.class, boolean.class, int.class, boolean.class},
			java.lang.StringBuffer.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.GenerateButton_080101_9001741700311774807", "Final")},
			new String[] {"StringBuffer"},
			new String[][] {{"cp_thisButton", "ClipboardProperty"}, {"strButtonType", "String"}, {"aUseJSPSyntax", "boolean"}, {"versionNumber", "int"}, {"bLocalize", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("GenerateCellContent--(ClipboardProperty,String,StringBuffer,ClipboardProperty,boolean,boolean,String,String,boolean,String,boolean,String,String,int,Iterator,ClipboardPage)",
			"GenerateCellContent",
			"GenerateCellContent",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, String.class, StringBuffer.class, com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, boolean.class, boolean.class, String.class, String.class, boolean.class, String.class, boolean.class, String.class, String.class, int.class, java.util.Iterator.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_05_04", "com.belvarex.generated.GenerateCellContent_080504_7722075557252011336", "Final")},
			new String[] {"void"},
			new String[][] {{"cp_thisCell", "ClipboardProperty"}, {"strUnit", "String"}, {"aDocument", "StringBuffer"}, {"cp_pyCells", "ClipboardProperty"}, {"aUseJSPSyntax", "boolean"}, {"bHorizontal", "boolean"}, {"strPageListProperty", "String"}, {"strDisplayWhen", "String"}, {"bLocalize", "boolean"}, {"strPageListPropertyClass", "String"}, {"bAllowRowUpdate", "boolean"}, {"strCustomAppendActivity", "String"}, {"strCustomDeleteActivity", "String"}, {"rowNumber", "int"}, {"iter_cells", "Iterator"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("GenerateClientWhenDiv--(StringBuffer,String,String,boolean,boolean,String,ClipboardPage,ClipboardPage)",
			"GenerateClientWhenDiv",
			"GenerateClientWhenDiv",
			new Class[] {StringBuffer.class, String.class, String.class, boolean.class, boolean.class, String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.GenerateClientWhenDiv_080101_1941537718279183793", "Final")},
			new String[] {"void"},
			new String[][] {{"buf", "StringBuffer"}, {"strDisplayWhen", "String"}, {"strReadOnlyWhen", "String"}, {"addIndex", "boolean"}, {"addSubscript", "boolean"}, {"strRefreshWhen", "String"}, {"cellPage", "ClipboardPage"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("GenerateHTMLPropertyParams--(StringBuffer,ClipboardPage,StringBuffer)",
			"GenerateHTMLPropertyParams",
			"GenerateHTMLPropertyParams",
			new Class[] {StringBuffer.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, StringBuffer.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.GenerateHTMLPropertyParams_080101__3801303402379031783", "Final")},
			new String[] {"void"},
			new String[][] {{"aDocument", "StringBuffer"}, {"pg_thisCell", "ClipboardPage"}, {"hiddenVarString", "StringBuffer"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("GenerateSetDefaultValues--(ClipboardPage,StringBuffer,boolean,boolean)",
			"GenerateSetDefaultValues",
			"GenerateSetDefaultValues",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, StringBuffer.class, boolean.class, boolean.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_04_01", "com.belvarex.generated.GenerateSetDefaultValues_080401__8331128190759624090", "Final")},
			new String[] {"void"},
			new String[][] {{"sectionPage", "ClipboardPage"}, {"aDocument", "StringBuffer"}, {"aUseJSPSyntax", "boolean"}, {"reset", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateDeclareParams--(StringBuffer,ClipboardProperty,String,ClipboardProperty,boolean)",
			"pzGenerateDeclareParams",
			"pzGenerateDeclareParams",
			new Class[] {StringBuffer.class, com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, String.class, com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, boolean.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGenerateDeclareParams_080101__8409138436025514977", "Final")},
			new String[] {"void"},
			new String[][] {{"aDocument", "StringBuffer"}, {"cp_SectionParams", "ClipboardProperty"}, {"sectionPageName", "String"}, {"cp_declareParams", "ClipboardProperty"}, {"bPassCurrentParamPage", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateHarnessHeaderAndFooter--(StringBuffer,ClipboardPage,boolean,boolean,ClipboardPage,boolean)",
			"pzGenerateHarnessHeaderAndFooter",
			"pzGenerateHarnessHeaderAndFooter",
			new Class[] {java.lang.StringBuffer.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzGenerateHarnessHeaderAndFooter_080301_6356575788672618593", "Final")},
			new String[] {"void"},
			new String[][] {{"aDocument", "StringBuffer"}, {"aHarnessPage", "ClipboardPage"}, {"aUseJSPSyntax", "boolean"}, {"bLocalize", "boolean"}, {"pyGenJava", "ClipboardPage"}, {"isHeader", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateLabelInclude--(StringBuffer,ClipboardPage,boolean,boolean,ClipboardPage,boolean,ClipboardProperty,int)",
			"pzGenerateLabelInclude",
			"pzGenerateLabelInclude",
			new Class[] {StringBuffer.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, int.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_02_01", "com.belvarex.generated.pzGenerateLabelInclude_080201_3578875954079660539", "Final")},
			new String[] {"void"},
			new String[][] {{"aDocument", "StringBuffer"}, {"pg_thisCell", "ClipboardPage"}, {"aUseJSPSyntax", "boolean"}, {"bLocalize", "boolean"}, {"pyGenJava", "ClipboardPage"}, {"bJSRCompliance", "boolean"}, {"cp_pyCells", "ClipboardProperty"}, {"cellNumber", "int"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateLayoutIdentifier--(String)",
			"pzGenerateLayoutIdentifier",
			"pzGenerateLayoutIdentifier",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGenerateLayoutIdentifier_080101_7663736196161815316", "Final")},
			new String[] {"String"},
			new String[][] {{"stringText", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateParagraphInclude--(StringBuffer,boolean,ClipboardPage,ClipboardPage)",
			"pzGenerateParagraphInclude",
			"pzGenerateParagraphInclude",
			new Class[] {java.lang.StringBuffer.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGenerateParagraphInclude_080101_282611776909423651", "Final")},
			new String[] {"void"},
			new String[][] {{"aDocument", "StringBuffer"}, {"aUseJSPSyntax", "boolean"}, {"pg_thisCell", "ClipboardPage"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateUIInspectorMetaData--(ClipboardPage,String)",
			"pzGenerateUIInspectorMetaData",
			"pzGenerateUIInspectorMetaData",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGenerateUIInspectorMetaData_080101__4612755201079466879", "Final")},
			new String[] {"String"},
			new String[][] {{"pgPage", "ClipboardPage"}, {"strValue", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetAKey--(String,String,boolean)",
			"pzGetAKey",
			"pzGetAKey",
			new Class[] {String.class, String.class, boolean.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGetAKey_080101__7676267058228774331", "Final")},
			new String[] {"String"},
			new String[][] {{"pA_Fieldname", "String"}, {"pA_MessageTemplate", "String"}, {"pA_EncodeMessageTemplateParams", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetLazyLoadTop--(String,ClipboardPage)",
			"pzGetLazyLoadTop",
			"pzGetLazyLoadTop",
			new Class[] {String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGetLazyLoadTop_080101__6395781131061890995", "Final")},
			new String[] {"String"},
			new String[][] {{"pySectionId", "String"}, {"pg_thisSection", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetPreDataTransform--(ClipboardPage,StringBuffer,ClipboardPage)",
			"pzGetPreDataTransform",
			"pzGetPreDataTransform",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, StringBuffer.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGetPreDataTransform_080101__5779063864515800336", "Final")},
			new String[] {"String"},
			new String[][] {{"bodyPage", "ClipboardPage"}, {"aDocument", "StringBuffer"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzIncludeSectionBodyContent--(ClipboardPage,String,HashMap,ClipboardPage)",
			"pzIncludeSectionBodyContent",
			"pzIncludeSectionBodyContent",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, String.class, java.util.HashMap.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzIncludeSectionBodyContent_080101_3672032651250718757", "Final")},
			new String[] {"void"},
			new String[][] {{"pg_thisSectionBody", "ClipboardPage"}, {"isReadOnly", "String"}, {"sectionProps", "HashMap"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("GenerateSectionPropertyParams--(StringBuffer,ClipboardProperty,boolean)",
			"GenerateSectionPropertyParams",
			"GenerateSectionPropertyParams",
			new Class[] {StringBuffer.class, com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, boolean.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_02_01", "com.belvarex.generated.GenerateSectionPropertyParams_080201__8145112596477973693", "Final")},
			new String[] {"void"},
			new String[][] {{"aDocument", "StringBuffer"}, {"cp_SectionParams", "ClipboardProperty"}, {"bPassCurrentParamPage", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("GridHeaderElements--(StringBuffer,ClipboardPage,boolean,boolean,boolean,ClipboardPage)",
			"GridHeaderElements",
			"GridHeaderElements",
			new Class[] {StringBuffer.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_05_01", "com.belvarex.generated.GridHeaderElements_080501__9025165184222836138", "Final")},
			new String[] {"void"},
			new String[][] {{"aDocument", "StringBuffer"}, {"aSectionPage", "ClipboardPage"}, {"aUseJSPSyntax", "boolean"}, {"bIsInHarness", "boolean"}, {"bLocalize", "boolean"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateDynamicContainer--(ClipboardPage,String,HashMap,ClipboardPage)",
			"pzGenerateDynamicContainer",
			"pzGenerateDynamicContainer",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, String.class, java.util.HashMap.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_04_01", "com.belvarex.generated.pzGenerateDynamicContainer_080401__2689462281251818343", "Final")},
			new String[] {"void"},
			new String[][] {{"pg_thisSectionBody", "ClipboardPage"}, {"isReadOnly", "String"}, {"sectionProps", "HashMap"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateLabelCellContent--(ClipboardPage,boolean,ClipboardPage)",
			"pzGenerateLabelCellContent",
			"pzGenerateLabelCellContent",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzGenerateLabelCellContent_080301_5349540202206800925", "Final")},
			new String[] {"void"},
			new String[][] {{"pg_thisCell", "ClipboardPage"}, {"bLocalize", "boolean"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateSectionHTMLHelper--(StringBuffer,ClipboardPage,String,ClipboardPage)",
			"pzGenerateSectionHTMLHelper",
			"pzGenerateSectionHTMLHelper",
			new Class[] {StringBuffer.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_05_01", "com.belvarex.generated.pzGenerateSectionHTMLHelper_080501__8973129767551198112", "Final")},
			new String[] {"void"},
			new String[][] {{"strHTML", "StringBuffer"}, {"sectionPage", "ClipboardPage"}, {"generatePartial", "String"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzIncludeSectionBody--(StringBuffer,ClipboardPage,String,boolean,ClipboardPage)",
			"pzIncludeSectionBody",
			"pzIncludeSectionBody",
			new Class[] {StringBuffer.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, String.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_02_01", "com.belvarex.generated.pzIncludeSectionBody_080201_2804298919966644185", "Final")},
			new String[] {"void"},
			new String[][] {{"aDocument", "StringBuffer"}, {"pg_thisSectionBody", "ClipboardPage"}, {"isReadOnly", "String"}, {"aUseJSPSyntax", "boolean"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("GridSectionBodyElements--(StringBuffer,ClipboardPage,boolean,boolean,ClipboardPage)",
			"GridSectionBodyElements",
			"GridSectionBodyElements",
			new Class[] {java.lang.StringBuffer.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.GridSectionBodyElements_080101__5206646577223768142", "Final")},
			new String[] {"void"},
			new String[][] {{"aDocument", "StringBuffer"}, {"aSectionPage", "ClipboardPage"}, {"aUseJSPSyntax", "boolean"}, {"bLocalize", "boolean"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetLazyLoadBottom--(String,String,ClipboardPage,String)",
			"pzGetLazyLoadBottom",
			"pzGetLazyLoadBottom",
			new Class[] {java.lang.String.class, java.lang.String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGetLazyLoadBottom_080101_3247912200672293488", "Final")},
			new String[] {"String"},
			new String[][] {{"pySectionId", "String"}, {"lazyContainer", "String"}, {"pyGenJava", "ClipboardPage"}, {"getParamPageMethodName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateDisableWhen--(ClipboardPage,ClipboardPage,ClipboardPage)",
			"pzGenerateDisableWhen",
			"pzGenerateDisableWhen",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGenerateDisableWhen_080101_5810785816046358808", "Final")},
			new String[] {"String"},
			new String[][] {{"cellPage", "ClipboardPage"}, {"modePage", "ClipboardPage"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateFieldInclude--(StringBuffer,ClipboardProperty,boolean,boolean,ClipboardPage,boolean)",
			"pzGenerateFieldInclude",
			"pzGenerateFieldInclude",
			new Class[] {java.lang.StringBuffer.class, com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, boolean.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGenerateFieldInclude_080101_874975749875753733", "Final")},
			new String[] {"void"},
			new String[][] {{"aDocument", "java.lang.StringBuffer"}, {"cp_thisCell", "com.lanritec.belvarex.pub.clipboard.ClipboardProperty"}, {"bLocalize", "boolean"}, {"aUseJSPSyntax", "boolean"}, {"pyGenJava", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"bJSRCompliance", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzSectionIncludeInCell--(ClipboardPage,ClipboardPage)",
			"pzSectionIncludeInCell",
			"pzSectionIncludeInCell",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			java.lang.String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzSectionIncludeInCell_080101__5597724021387285917", "Final")},
			new String[] {"java.lang.String"},
			new String[][] {{"pg_thisCell", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"pyGenJava", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {})
	});

static {
	// Registration happens once per class initialization, before the first dispatch from any
	// method below. The field above must stay declared ahead of this block.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Must stay equal to the second LibraryMetadata string.
	return "HARNESS";
}

/**
 * Returns the same object that was registered, not a copy.
 */
public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * Declared void, with two ClipboardPage arguments passed in declared order. Its entry is the only
 * one with Yes as the fourth triplet string, yet the dispatch call here is written exactly like
 * those of the Final entries.
 */
public static final void DeferLoadRetrievalActivity(ClipboardPage pg_thisSection, ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pg_thisSection, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "DeferLoadRetrievalActivity--(ClipboardPage,ClipboardPage)", actualArgs);
}

/**
 * The array holds the caller's own innerBuffer object alongside two boxed flags. With
 * aUseJSPSyntax true and reset false, index 3 holds Boolean.TRUE and index 4 holds Boolean.FALSE.
 * Nothing is returned, so output can only come back through innerBuffer or the pages.
 */
public static final void GenerateCellDefaultValues(ClipboardProperty cp_thisCell, StringBuffer innerBuffer, ClipboardPage aSectionPage, boolean aUseJSPSyntax, boolean reset, ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cp_thisCell, innerBuffer, aSectionPage, aUseJSPSyntax, reset, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "GenerateCellDefaultValues--(ClipboardProperty,StringBuffer,ClipboardPage,boolean,boolean,ClipboardPage)", actualArgs);
}

/**
 * A null strWhen is packed as a null element. If the function returns null, the cast returns null
 * too.
 */
public static final String GetClientWhenProperties(String strWhen) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strWhen};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "GetClientWhenProperties--(String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * The key lists ClipboardPage twice, then StringBuffer and boolean, matching harnessPage,
 * pyGenJava, strHTML and bUseJSPSyntax in that order. Both pages share a type, so swapping them in
 * actualArgs would compile and dispatch without any error.
 */
public static final void pzAddCustomCSS2(ClipboardPage harnessPage, ClipboardPage pyGenJava, StringBuffer strHTML, boolean bUseJSPSyntax) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {harnessPage, pyGenJava, strHTML, bUseJSPSyntax};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzAddCustomCSS2--(ClipboardPage,ClipboardPage,StringBuffer,boolean)", actualArgs);
}

/**
 * This is another pair of same-typed pages, sectionPage first and pyGenJava second, so only their
 * position in the array separates them.
 */
public static final void pzAddDesignTemplateDependency(ClipboardPage sectionPage, ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {sectionPage, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzAddDesignTemplateDependency--(ClipboardPage,ClipboardPage)", actualArgs);
}

/**
 * Returns nothing; harnessGenHTML sits in the array as the caller's own buffer, at index 1.
 */
public static final void pzAddHTMLHeader(ClipboardPage harnessPage, StringBuffer harnessGenHTML) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {harnessPage, harnessGenHTML};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzAddHTMLHeader--(ClipboardPage,StringBuffer)", actualArgs);
}

/**
 * java.lang.StringBuffer in this declaration is the same type as StringBuffer, and the key reads
 * StringBuffer. The argument shape matches pzAddHTMLHeader exactly, so only the key string tells
 * the two dispatches apart.
 */
public static final void pzAddHTMLMeta(ClipboardPage harnessPage, java.lang.StringBuffer harnessGenHTML) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {harnessPage, harnessGenHTML};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzAddHTMLMeta--(ClipboardPage,StringBuffer)", actualArgs);
}

/**
 * The entry's return Class is boolean.class, which is why the return line unboxes the result
 * instead of casting it to String.
 */
public static final boolean pzDoctypeSupportedForBrowser(com.lanritec.belvarex.pub.runtime.PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzDoctypeSupportedForBrowser--(PublicAPI)", actualArgs);
	// Unboxing needs a Boolean: TRUE gives true and FALSE gives false. A null result throws
	// NullPointerException and a result of any other type throws ClassCastException, both
	// unchecked.
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * The name part of the key must match this method's name letter for letter. propIndex is boxed, so
 * 3 arrives as Integer 3 at index 2.
 */
public static final void pzGenarateGridAutomationId(String aAutoID, String strPageListProperty, int propIndex, ClipboardPage pyGenJava, String dataSource) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aAutoID, strPageListProperty, propIndex, pyGenJava, dataSource};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGenarateGridAutomationId--(String,String,int,ClipboardPage,String)", actualArgs);
}

/**
 * This is the three-argument overload; the next method adds pyGenJava. cDocument and cpAdvParams
 * go in as the caller's own references.
 */
public static final void pzGenerateAdvParam(StringBuffer cDocument, ClipboardProperty cpAdvParams, String streamName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cDocument, cpAdvParams, streamName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGenerateAdvParam--(StringBuffer,ClipboardProperty,String)", actualArgs);
}

/**
 * Java chooses this overload when a ClipboardPage is given as the fourth argument. Its key appends
 * ClipboardPage, so the two forms reach separate entries whose triplets name separate classes.
 */
public static final void pzGenerateAdvParam(StringBuffer cDocument, ClipboardProperty cpAdvParams, String streamName, ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cDocument, cpAdvParams, streamName, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGenerateAdvParam--(StringBuffer,ClipboardProperty,String,ClipboardPage)", actualArgs);
}

/**
 * isLayout is the wrapper type Boolean, listed as Boolean.class and spelled Boolean in the key.
 * Unlike the boolean parameters elsewhere, it can be null, and a null is packed as it is.
 */
public static final String pzGenerateAutomationID(ClipboardPage aSectionPage, String suffix, Boolean isLayout) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aSectionPage, suffix, isLayout};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGenerateAutomationID--(ClipboardPage,String,Boolean)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * This is the two-argument overload. A call with only a ClipboardPage and a String lands here and
 * uses its own key, not the Boolean form's.
 */
public static final String pzGenerateAutomationID(ClipboardPage cellPage, String suffix) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cellPage, suffix};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGenerateAutomationID--(ClipboardPage,String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Takes no arguments, so an empty Object[] is passed. The key ends in "()" to match the entry
 * whose Class[] and parameter pairs are both empty.
 */
public static final String pzGenerateDocStatetrack() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGenerateDocStatetrack--()", actualArgs);
	return (String) pzReturnValue;
}

/**
 * aElementsList is a raw ArrayList, matching ArrayList.class in Class[]. The array holds the
 * caller's list itself.
 */
public static final void pzGenerateElementModel(StringBuffer aDocument, ClipboardPage pg_thisSectionBody, ArrayList aElementsList, String aElementName, ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aDocument, pg_thisSectionBody, aElementsList, aElementName, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGenerateElementModel--(StringBuffer,ClipboardPage,ArrayList,String,ClipboardPage)", actualArgs);
}

/**
 * This overload takes three ClipboardPage parameters in a row: pg_thisSectionBody, pg_thisSection
 * and pyGenJava. actualArgs must mirror that order, because no type check would catch a swap.
 */
public static final void pzGenerateElementModel(StringBuffer aDocument, ClipboardPage pg_thisSectionBody, ClipboardPage pg_thisSection, ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aDocument, pg_thisSectionBody, pg_thisSection, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGenerateElementModel--(StringBuffer,ClipboardPage,ClipboardPage,ClipboardPage)", actualArgs);
}

/**
 * Here the page comes first and the String second, the reverse of most functions in this class,
 * where pyGenJava comes last. The array follows this method's declared order.
 */
public static final void pzGenerateGetParamPage(ClipboardPage pyGenJava, String methodName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pyGenJava, methodName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGenerateGetParamPage--(ClipboardPage,String)", actualArgs);
}

/**
 * Four Strings come first, then the boxed inline flag. name, includeStreamName, inputMode and
 * includeStreamType are told apart only by their position. With inline true, Boolean.TRUE sits at
 * index 4.
 */
public static final String pzGenerateInclude(String name, String includeStreamName, String inputMode, String includeStreamType, boolean inline, String ooName, ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {name, includeStreamName, inputMode, includeStreamType, inline, ooName, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGenerateInclude--(String,String,String,String,boolean,String,ClipboardPage)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * This has the same parameter shape (ClipboardPage, boolean, ClipboardPage) as
 * pzGenerateSimpleLayoutHTML and pzGenerateLabelCellContent, so only the key chooses among the
 * three.
 */
public static final void pzGenerateLayoutGroupHTML(ClipboardPage aSectionPage, boolean bLocalize, ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aSectionPage, bLocalize, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGenerateLayoutGroupHTML--(ClipboardPage,boolean,ClipboardPage)", actualArgs);
}

/**
 * Ten arguments, with boxed flags at indexes 3, 5 and 6 and Strings at 2, 4, 7 and 8. With
 * upgradeHeader true, bUseJSPSyntax false and bLoadDeferred true, indexes 3, 5 and 6 hold
 * Boolean.TRUE, Boolean.FALSE and Boolean.TRUE.
 */
public static final void pzGenerateLayoutWrapperTable(ClipboardPage sectionPage, StringBuffer strHTML, String sectionID, boolean upgradeHeader, String containerType, boolean bUseJSPSyntax, boolean bLoadDeferred, String prefix, String pyElementType, ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {sectionPage, strHTML, sectionID, upgradeHeader, containerType, bUseJSPSyntax, bLoadDeferred, prefix, pyElementType, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGenerateLayoutWrapperTable--(ClipboardPage,StringBuffer,String,boolean,String,boolean,boolean,String,String,ClipboardPage)", actualArgs);
}

/**
 * The parameter types are fully qualified here, but the key still uses simple names, and the array
 * is built just as it would be with imported types.
 */
public static final void pzGenerateSectionDiv(com.lanritec.belvarex.pub.clipboard.ClipboardPage sectionPage, java.lang.StringBuffer strHTML, java.lang.String pyElementType, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {sectionPage, strHTML, pyElementType, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGenerateSectionDiv--(ClipboardPage,StringBuffer,String,ClipboardPage)", actualArgs);
}

/**
 * Returns nothing; the boxed bLocalize sits between the two pages at index 1.
 */
public static final void pzGenerateSimpleLayoutHTML(com.lanritec.belvarex.pub.clipboard.ClipboardPage aSectionPage, boolean bLocalize, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aSectionPage, bLocalize, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGenerateSimpleLayoutHTML--(ClipboardPage,boolean,ClipboardPage)", actualArgs);
}

/**
 * Takes one ClipboardPage and returns a String; a null result comes back as null through the cast.
 */
public static final String pzGenerateTourID(ClipboardPage pageRef) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pageRef};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGenerateTourID--(ClipboardPage)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * This is the only function here that takes an IAutoStreamRuntime, and its key names that type
 * just as its Class[] does.
 */
public static final String pzGetBrowserClassString(IAutoStreamRuntime pzAuto) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pzAuto};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGetBrowserClassString--(IAutoStreamRuntime)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * The raw HashMap itself, not its entries, is the array's single element, so the invoked code sees
 * the caller's map.
 */
public static final String pzGetDynamicContainerHTML(HashMap paramMap) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {paramMap};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGetDynamicContainerHTML--(HashMap)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * A ClipboardProperty sits between two Strings. sectionClass and propertyRef share a type, so
 * their order is all that separates them.
 */
public static final String pzGetFieldDescription(String sectionClass, ClipboardProperty sectionPagesAndClasses, String propertyRef) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {sectionClass, sectionPagesAndClasses, propertyRef};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGetFieldDescription--(String,ClipboardProperty,String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * The String cast lets a null result through as null, unlike the three boolean functions here,
 * which unbox and would throw on null.
 */
public static final String pzGetLayoutType(ClipboardPage pgSectionPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgSectionPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGetLayoutType--(ClipboardPage)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Takes one String and returns one String. It has a key and entry separate from
 * pzGetPropsForTracking below.
 */
public static final String pzGetPropertyNameForTracking(String strPropName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strPropName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGetPropertyNameForTracking--(String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * The raw Set is cast without any check on its elements, so an element of an unexpected type only
 * fails where the caller reads it. addDelete is boxed at index 0.
 */
public static final Set pzGetPropsForTracking(boolean addDelete, String strWhen) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {addDelete, strWhen};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGetPropsForTracking--(boolean,String)", actualArgs);
	return (Set) pzReturnValue;
}

/**
 * Takes the using-page name as a String and the page itself, and passes both on unchanged, in that
 * order.
 */
public static final String pzGetUsingPageName(String usingPage, ClipboardPage pg_usingPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {usingPage, pg_usingPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGetUsingPageName--(String,ClipboardPage)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * No arguments and a boolean result: an empty Object[] goes out and the reply is unboxed, so a
 * null reply throws NullPointerException at the return line.
 */
public static final boolean pzInStandardsMode() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzInStandardsMode--()", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Two boxed flags come first. bTabbedHeader true and bHasStandardButtons false give Boolean.TRUE
 * at index 0 and Boolean.FALSE at index 1, with the page at index 2.
 */
public static final String pzIncludeHeaderIcon(boolean bTabbedHeader, boolean bHasStandardButtons, ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {bTabbedHeader, bHasStandardButtons, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzIncludeHeaderIcon--(boolean,boolean,ClipboardPage)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Takes PublicAPI as pzDoctypeSupportedForBrowser does, but casts the result to String instead of
 * unboxing it.
 */
public static final String pzIncludeLazyLoad(PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzIncludeLazyLoad--(PublicAPI)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Registered with Void.class and declared void, so it yields no value a caller could test. Any
 * outcome has to come back through the pages passed in or through shared state.
 */
public static final void pzIsActionConfiguredOnSection(ClipboardPage pg_thisSectionBody, boolean hasSectionIncludeProps, ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pg_thisSectionBody, hasSectionIncludeProps, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzIsActionConfiguredOnSection--(ClipboardPage,boolean,ClipboardPage)", actualArgs);
}

/**
 * Also declared void. The StringBuffer aDocument at index 1 is the only mutable buffer among its
 * arguments.
 */
public static final void pzIsFormattedControl(ClipboardProperty cp_thisCell, StringBuffer aDocument, String strPageListPropertyClass) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cp_thisCell, aDocument, strPageListPropertyClass};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzIsFormattedControl--(ClipboardProperty,StringBuffer,String)", actualArgs);
}

/**
 * This is the third boolean function. Like pzInStandardsMode, it sends an empty array and unboxes
 * the reply, with the same NullPointerException on null.
 */
public static final boolean pzShowFAButtons() throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzShowFAButtons--()", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Four Strings in a fixed order: streamName, streamClass, prefixName, suffixName. Swapping any two
 * would still compile and dispatch.
 */
public static final String pzStreamToJSStaticContent(String streamName, String streamClass, String prefixName, String suffixName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {streamName, streamClass, prefixName, suffixName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzStreamToJSStaticContent--(String,String,String,String)", actualArgs);
	return (String) pzReturnValue;
}


/**
 * This is the only function here whose result is a StringBuffer, cast directly from the dispatch
 * result. versionNumber is boxed, so 2 arrives as Integer 2 at index 3.
 */
public static final java.lang.StringBuffer GenerateButton(com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_thisButton, java.lang.String strButtonType, boolean aUseJSPSyntax, int versionNumber, boolean bLocalize) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cp_thisButton, strButtonType, aUseJSPSyntax, versionNumber, bLocalize};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "GenerateButton--(ClipboardProperty,String,boolean,int,boolean)", actualArgs);
	return (java.lang.StringBuffer) pzReturnValue;
}

/**
 * Sixteen arguments, the longest key in this class. iter_cells goes in as the caller's own
 * Iterator, so if the function advances it, the caller's iterator has moved too. rowNumber 5 is
 * boxed to Integer 5 at index 13.
 */
public static final void GenerateCellContent(com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_thisCell, String strUnit, StringBuffer aDocument, com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_pyCells, boolean aUseJSPSyntax, boolean bHorizontal, String strPageListProperty, String strDisplayWhen, boolean bLocalize, String strPageListPropertyClass, boolean bAllowRowUpdate, String strCustomAppendActivity, String strCustomDeleteActivity, int rowNumber, java.util.Iterator iter_cells, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// The four boolean flags are boxed at indexes 4, 5, 8 and 10. The three String slots at 9, 11
	// and 12 are told apart only by position.
	Object[] actualArgs = new Object[] {cp_thisCell, strUnit, aDocument, cp_pyCells, aUseJSPSyntax, bHorizontal, strPageListProperty, strDisplayWhen, bLocalize, strPageListPropertyClass, bAllowRowUpdate, strCustomAppendActivity, strCustomDeleteActivity, rowNumber, iter_cells, pyGenJava};
	// The key writes Iterator and StringBuffer even though the declaration spells out
	// java.util.Iterator.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "GenerateCellContent--(ClipboardProperty,String,StringBuffer,ClipboardProperty,boolean,boolean,String,String,boolean,String,boolean,String,String,int,Iterator,ClipboardPage)", actualArgs);
}

/**
 * buf comes first. strDisplayWhen and strReadOnlyWhen sit at indexes 1 and 2, the boxed addIndex
 * and addSubscript at 3 and 4, and strRefreshWhen at 5, before the two pages.
 */
public static final void GenerateClientWhenDiv(StringBuffer buf, String strDisplayWhen, String strReadOnlyWhen, boolean addIndex, boolean addSubscript, String strRefreshWhen, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {buf, strDisplayWhen, strReadOnlyWhen, addIndex, addSubscript, strRefreshWhen, cellPage, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "GenerateClientWhenDiv--(StringBuffer,String,String,boolean,boolean,String,ClipboardPage,ClipboardPage)", actualArgs);
}

/**
 * Two StringBuffer parameters, aDocument first and hiddenVarString last. Both are the caller's own
 * objects, and swapping them would still type-check.
 */
public static final void GenerateHTMLPropertyParams(StringBuffer aDocument, com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_thisCell, StringBuffer hiddenVarString) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aDocument, pg_thisCell, hiddenVarString};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "GenerateHTMLPropertyParams--(StringBuffer,ClipboardPage,StringBuffer)", actualArgs);
}

/**
 * Page first, then buffer. reset false arrives as Boolean.FALSE at index 3, after aUseJSPSyntax at
 * index 2.
 */
public static final void GenerateSetDefaultValues(com.lanritec.belvarex.pub.clipboard.ClipboardPage sectionPage, StringBuffer aDocument, boolean aUseJSPSyntax, boolean reset) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {sectionPage, aDocument, aUseJSPSyntax, reset};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "GenerateSetDefaultValues--(ClipboardPage,StringBuffer,boolean,boolean)", actualArgs);
}

/**
 * Two ClipboardProperty parameters, cp_SectionParams at index 1 and cp_declareParams at index 3,
 * separated by the String sectionPageName. bPassCurrentParamPage is boxed at index 4.
 */
public static final void pzGenerateDeclareParams(StringBuffer aDocument, com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_SectionParams, String sectionPageName, com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_declareParams, boolean bPassCurrentParamPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aDocument, cp_SectionParams, sectionPageName, cp_declareParams, bPassCurrentParamPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGenerateDeclareParams--(StringBuffer,ClipboardProperty,String,ClipboardProperty,boolean)", actualArgs);
}

/**
 * Three boxed flags sit at indexes 2, 3 and 5, with pyGenJava at 4 between them. isHeader true and
 * bLocalize false arrive as Boolean.TRUE at index 5 and Boolean.FALSE at index 3.
 */
public static final void pzGenerateHarnessHeaderAndFooter(java.lang.StringBuffer aDocument, com.lanritec.belvarex.pub.clipboard.ClipboardPage aHarnessPage, boolean aUseJSPSyntax, boolean bLocalize, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava, boolean isHeader) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aDocument, aHarnessPage, aUseJSPSyntax, bLocalize, pyGenJava, isHeader};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGenerateHarnessHeaderAndFooter--(StringBuffer,ClipboardPage,boolean,boolean,ClipboardPage,boolean)", actualArgs);
}

/**
 * Eight arguments ending in a ClipboardProperty and an int. cellNumber 0 is boxed to Integer 0 at
 * index 7, and the three flags sit at indexes 2, 3 and 5.
 */
public static final void pzGenerateLabelInclude(StringBuffer aDocument, com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_thisCell, boolean aUseJSPSyntax, boolean bLocalize, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava, boolean bJSRCompliance, com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_pyCells, int cellNumber) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aDocument, pg_thisCell, aUseJSPSyntax, bLocalize, pyGenJava, bJSRCompliance, cp_pyCells, cellNumber};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGenerateLabelInclude--(StringBuffer,ClipboardPage,boolean,boolean,ClipboardPage,boolean,ClipboardProperty,int)", actualArgs);
}

/**
 * Takes one String and returns one String; the argument is packed as given, including null.
 */
public static final String pzGenerateLayoutIdentifier(String stringText) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {stringText};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGenerateLayoutIdentifier--(String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * The order is buffer, flag, then two pages, so aUseJSPSyntax is at index 1 here, not at index 2
 * as in pzGenerateLabelInclude.
 */
public static final void pzGenerateParagraphInclude(java.lang.StringBuffer aDocument, boolean aUseJSPSyntax, com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_thisCell, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aDocument, aUseJSPSyntax, pg_thisCell, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGenerateParagraphInclude--(StringBuffer,boolean,ClipboardPage,ClipboardPage)", actualArgs);
}

/**
 * The result is cast, not converted, so the function must return a String or null, or the cast
 * throws.
 */
public static final String pzGenerateUIInspectorMetaData(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgPage, String strValue) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgPage, strValue};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGenerateUIInspectorMetaData--(ClipboardPage,String)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Two Strings and a boxed flag at index 2. pzGenAKey at the end of this class does not go through
 * this method.
 */
public static final String pzGetAKey(String pA_Fieldname, String pA_MessageTemplate, boolean pA_EncodeMessageTemplateParams) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pA_Fieldname, pA_MessageTemplate, pA_EncodeMessageTemplateParams};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGetAKey--(String,String,boolean)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Takes a section id String and a section page and returns a String. It dispatches under its own
 * key, independently of pzGetLazyLoadBottom.
 */
public static final String pzGetLazyLoadTop(String pySectionId, com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_thisSection) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pySectionId, pg_thisSection};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGetLazyLoadTop--(String,ClipboardPage)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * This function both returns a String and receives the caller's StringBuffer aDocument. The cast
 * applies only to the returned value.
 */
public static final String pzGetPreDataTransform(com.lanritec.belvarex.pub.clipboard.ClipboardPage bodyPage, StringBuffer aDocument, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {bodyPage, aDocument, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGetPreDataTransform--(ClipboardPage,StringBuffer,ClipboardPage)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * isReadOnly is a String, not a boolean, so it passes through unboxed and may be null.
 * pzGenerateDynamicContainer has this same shape (ClipboardPage, String, HashMap, ClipboardPage).
 */
public static final void pzIncludeSectionBodyContent(com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_thisSectionBody, String isReadOnly, java.util.HashMap sectionProps, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pg_thisSectionBody, isReadOnly, sectionProps, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzIncludeSectionBodyContent--(ClipboardPage,String,HashMap,ClipboardPage)", actualArgs);
}

/**
 * bPassCurrentParamPage is boxed at index 2 here, whereas pzGenerateDeclareParams places the
 * same-named flag at index 4.
 */
public static final void GenerateSectionPropertyParams(StringBuffer aDocument, com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_SectionParams, boolean bPassCurrentParamPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aDocument, cp_SectionParams, bPassCurrentParamPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "GenerateSectionPropertyParams--(StringBuffer,ClipboardProperty,boolean)", actualArgs);
}

/**
 * Three boxed flags in a row at indexes 2 to 4: aUseJSPSyntax, bIsInHarness and bLocalize. Only
 * their position tells them apart.
 */
public static final void GridHeaderElements(StringBuffer aDocument, com.lanritec.belvarex.pub.clipboard.ClipboardPage aSectionPage, boolean aUseJSPSyntax, boolean bIsInHarness, boolean bLocalize, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aDocument, aSectionPage, aUseJSPSyntax, bIsInHarness, bLocalize, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "GridHeaderElements--(StringBuffer,ClipboardPage,boolean,boolean,boolean,ClipboardPage)", actualArgs);
}

/**
 * The argument list matches pzIncludeSectionBodyContent element for element, so the key string is
 * the only difference between the two dispatches.
 */
public static final void pzGenerateDynamicContainer(com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_thisSectionBody, String isReadOnly, java.util.HashMap sectionProps, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pg_thisSectionBody, isReadOnly, sectionProps, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGenerateDynamicContainer--(ClipboardPage,String,HashMap,ClipboardPage)", actualArgs);
}

/**
 * The order is page, boxed bLocalize, then page; nothing is returned.
 */
public static final void pzGenerateLabelCellContent(com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_thisCell, boolean bLocalize, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pg_thisCell, bLocalize, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGenerateLabelCellContent--(ClipboardPage,boolean,ClipboardPage)", actualArgs);
}

/**
 * generatePartial is a String, not a boolean, so it passes through unboxed and a null is allowed.
 */
public static final void pzGenerateSectionHTMLHelper(StringBuffer strHTML, com.lanritec.belvarex.pub.clipboard.ClipboardPage sectionPage, String generatePartial, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {strHTML, sectionPage, generatePartial, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGenerateSectionHTMLHelper--(StringBuffer,ClipboardPage,String,ClipboardPage)", actualArgs);
}

/**
 * Takes a String isReadOnly as pzIncludeSectionBodyContent does, but puts the buffer first, boxes
 * aUseJSPSyntax at index 3 and has no HashMap.
 */
public static final void pzIncludeSectionBody(StringBuffer aDocument, com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_thisSectionBody, String isReadOnly, boolean aUseJSPSyntax, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aDocument, pg_thisSectionBody, isReadOnly, aUseJSPSyntax, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzIncludeSectionBody--(StringBuffer,ClipboardPage,String,boolean,ClipboardPage)", actualArgs);
}

/**
 * Same order as GridHeaderElements without bIsInHarness: buffer, page, aUseJSPSyntax at index 2,
 * bLocalize at 3, and pyGenJava last.
 */
public static final void GridSectionBodyElements(java.lang.StringBuffer aDocument, com.lanritec.belvarex.pub.clipboard.ClipboardPage aSectionPage, boolean aUseJSPSyntax, boolean bLocalize, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aDocument, aSectionPage, aUseJSPSyntax, bLocalize, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "GridSectionBodyElements--(StringBuffer,ClipboardPage,boolean,boolean,ClipboardPage)", actualArgs);
}

/**
 * Four arguments, with the page third and a String method name last. The return cast to
 * java.lang.String is the same as a cast to String.
 */
public static final java.lang.String pzGetLazyLoadBottom(java.lang.String pySectionId, java.lang.String lazyContainer, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava, java.lang.String getParamPageMethodName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pySectionId, lazyContainer, pyGenJava, getParamPageMethodName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGetLazyLoadBottom--(String,String,ClipboardPage,String)", actualArgs);
	return (java.lang.String) pzReturnValue;
}

/**
 * Three ClipboardPage parameters: cellPage, modePage and pyGenJava. Because all share a type, only
 * their order in actualArgs identifies them.
 */
public static final java.lang.String pzGenerateDisableWhen(com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage modePage, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cellPage, modePage, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGenerateDisableWhen--(ClipboardPage,ClipboardPage,ClipboardPage)", actualArgs);
	return (java.lang.String) pzReturnValue;
}

/**
 * The flags sit at indexes 2, 3 and 5, with the page at 4 between them. bJSRCompliance true
 * arrives as Boolean.TRUE at index 5.
 */
public static final void pzGenerateFieldInclude(java.lang.StringBuffer aDocument, com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_thisCell, boolean bLocalize, boolean aUseJSPSyntax, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava, boolean bJSRCompliance) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aDocument, cp_thisCell, bLocalize, aUseJSPSyntax, pyGenJava, bJSRCompliance};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGenerateFieldInclude--(StringBuffer,ClipboardProperty,boolean,boolean,ClipboardPage,boolean)", actualArgs);
}


/**
 * Its entry writes the return type string as java.lang.String where most entries write String; the
 * cast here is unaffected.
 */
public static final java.lang.String pzSectionIncludeInCell(com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_thisCell, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pg_thisCell, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzSectionIncludeInCell--(ClipboardPage,ClipboardPage)", actualArgs);
	return (java.lang.String) pzReturnValue;
}


/**
 * pzGenAKey--(String): no function class of this name was shipped. Takes the access key of a label
 * marked with "&" (the character after the first "&", as in "&Save" for S) and leaves it in the
 * pzAKey parameter, where the label and button generators and pzGetAKey read it; a label ending in
 * "&" gives an empty key.
 */
public static final void pzGenAKey(String label) {
	// indexOf returns -1 when the label has no '&', which fails the marker >= 0 test and gives the
	// empty key. A null label throws NullPointerException here, before anything is stored.
	int marker = label.indexOf('&');
	// Takes exactly the one character after the first '&'. For "a&b", marker is 1, 2 < 3 holds,
	// and the key is "b". For "&&x", the key is "&", because only the first marker counts.
	String key = (marker >= 0 && marker + 1 < label.length()) ? label.substring(marker + 1, marker + 2) : "";
	// The key leaves through putParamValue under the name pzAKey, not as a return value. This
	// method has no LibrarySupport dispatch and no metadata entry, and it declares no
	// LibraryFunctionNotFoundException.
	com.lanritec.belvarex.pub.context.ThreadContainer.get().getPublicAPI().putParamValue("pzAKey", key);
}
}
