/*
 * Registers a large set of functions with LibrarySupport and gives each a typed static wrapper.
 * Class initialisation builds pzMetadata, a table that pairs each signature key with its parameter
 * classes, return class, parameter names and implementing class name, and the static block then
 * registers it. Each wrapper packs its parameters into an Object array in declaration order,
 * passes the library key, its signature key and the array to
 * LibrarySupport.resolveAndInvokeFunctionViaReflection, and casts, unboxes or discards the result.
 * Overloads share a Java name and are told apart only by their keys. The wrappers hold no state;
 * buffers, lists, JSON objects and clipboard objects travel by reference.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-UIEngine PZCONTROL. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_uiengine_pzcontrol {
private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

/**
 * Each FunctionMetadata entry lists, in order: the signature key; the function name twice; the
 * parameter classes; and the return class. The return class is Void.class for void functions,
 * boolean.class or int.class for primitive returns, and Boolean.class for boxed ones. Then come
 * TripletMetadata rows naming the implementing class as a string, the return type name, and
 * name/type pairs in call order. In those pairs, type names are sometimes simple and sometimes
 * fully qualified, while keys always use simple names. The compiler checks none of these strings
 * against real classes.
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-UIEngine",
	"PZCONTROL",
	"pega_uiengine_pzcontrol",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("pzActionAppendConstant--(String,FirstUseAssembler)",
			"pzActionAppendConstant",
			"pzActionAppendConstant",
			new Class[] {String.class, FirstUseAssembler.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzActionAppendConstant_080101__7469160994857760340", "Final")},
			new String[] {"void"},
			new String[][] {{"sStr", "String"}, {"fuaTrack", "FirstUseAssembler"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionAppendString--(String,FirstUseAssembler)",
			"pzActionAppendString",
			"pzActionAppendString",
			new Class[] {String.class, com.lanritec.belvarex.pub.generator.FirstUseAssembler.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzActionAppendString_080101__4608048209916129614", "Final")},
			new String[] {"void"},
			new String[][] {{"appendStr", "String"}, {"assembler", "com.lanritec.belvarex.pub.generator.FirstUseAssembler"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionAppendln--(String,FirstUseAssembler,boolean,boolean)",
			"pzActionAppendln",
			"pzActionAppendln",
			new Class[] {String.class, com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, boolean.class, boolean.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzActionAppendln_080101_4950211975918631162", "Final")},
			new String[] {"void"},
			new String[][] {{"sXmlRefData", "String"}, {"assembler", "com.lanritec.belvarex.pub.generator.FirstUseAssembler"}, {"bAppendLine", "boolean"}, {"bDecreaseIndent", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionCloseContainer--(boolean,ClipboardPage,IAutoStreamRuntime)",
			"pzActionCloseContainer",
			"pzActionCloseContainer",
			new Class[] {boolean.class, ClipboardPage.class, IAutoStreamRuntime.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzActionCloseContainer_080101_6201069457274688452", "Final")},
			new String[] {"void"},
			new String[][] {{"bIsNavigationAction", "boolean"}, {"pyGenJava", "ClipboardPage"}, {"pzAuto", "IAutoStreamRuntime"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionEditItem--(boolean,ClipboardPage)",
			"pzActionEditItem",
			"pzActionEditItem",
			new Class[] {boolean.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzActionEditItem_080101__8556396196550061043", "Final")},
			new String[] {"void"},
			new String[][] {{"bIsNavigationAction", "boolean"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionListSetFocus--(ClipboardPage,boolean,ClipboardPage)",
			"pzActionListSetFocus",
			"pzActionListSetFocus",
			new Class[] {ClipboardPage.class, boolean.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_02_01", "com.belvarex.generated.pzActionListSetFocus_080201__880396773000678303", "Final")},
			new String[] {"void"},
			new String[][] {{"pgActionAPI", "ClipboardPage"}, {"bIsNavigationAction", "boolean"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionLogOff--(boolean,ClipboardPage)",
			"pzActionLogOff",
			"pzActionLogOff",
			new Class[] {boolean.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzActionLogOff_080101_2095009461224386480", "Final")},
			new String[] {"void"},
			new String[][] {{"bIsNavigationAction", "boolean"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionPostValue--(boolean,ClipboardPage,ClipboardPage)",
			"pzActionPostValue",
			"pzActionPostValue",
			new Class[] {boolean.class, ClipboardPage.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_05_01", "com.belvarex.generated.pzActionPostValue_080501__7262310191446988011", "Final")},
			new String[] {"void"},
			new String[][] {{"bIsNavigationAction", "boolean"}, {"pyGenJava", "ClipboardPage"}, {"cellPage", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionViewAttachments--(boolean,ClipboardPage)",
			"pzActionViewAttachments",
			"pzActionViewAttachments",
			new Class[] {boolean.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_05_01", "com.belvarex.generated.pzActionViewAttachments_080501__2360778072246831789", "Final")},
			new String[] {"void"},
			new String[][] {{"bIsNavigationAction", "boolean"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionViewHistory--(boolean,ClipboardPage)",
			"pzActionViewHistory",
			"pzActionViewHistory",
			new Class[] {boolean.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_05_01", "com.belvarex.generated.pzActionViewHistory_080501_1577207008303237970", "Final")},
			new String[] {"void"},
			new String[][] {{"bIsNavigationAction", "boolean"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzAddMessages--(StreamBuilderToolKit,String,String)",
			"pzAddMessages",
			"pzAddMessages",
			new Class[] {StreamBuilderToolKit.class, java.lang.String.class, java.lang.String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzAddMessages_080101__9219806467890440746", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "StreamBuilderToolKit"}, {"layoutFormatType", "java.lang.String"}, {"isReadOnly", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzBehaviorPropertiesCount--(ClipboardProperty,int)",
			"pzBehaviorPropertiesCount",
			"pzBehaviorPropertiesCount",
			new Class[] {ClipboardProperty.class, int.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzBehaviorPropertiesCount_080101__5794957160859391049", "Final")},
			new String[] {"String"},
			new String[][] {{"behaviorProps", "ClipboardProperty"}, {"countDots", "int"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzControlActionTokenizer--(String,List,boolean)",
			"pzControlActionTokenizer",
			"pzControlActionTokenizer",
			new Class[] {String.class, java.util.List.class, boolean.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzControlActionTokenizer_080101_6430466478751759942", "Final")},
			new String[] {"String"},
			new String[][] {{"propertyName", "String"}, {"propRefList", "java.util.List"}, {"isGridRrepeat", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzControlActionTokenizer--(String,List,boolean,boolean)",
			"pzControlActionTokenizer",
			"pzControlActionTokenizer",
			new Class[] {String.class, java.util.List.class, boolean.class, boolean.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzControlActionTokenizer_080101__3115062713972329660", "Final")},
			new String[] {"String"},
			new String[][] {{"propertyName", "String"}, {"propRefList", "java.util.List"}, {"isGridRrepeat", "boolean"}, {"isUsedInClient", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzEnabledSkipLocalization--(ClipboardProperty,String)",
			"pzEnabledSkipLocalization",
			"pzEnabledSkipLocalization",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, java.lang.String.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzEnabledSkipLocalization_080101__1481148134156932850", "Final")},
			new String[] {"boolean"},
			new String[][] {{"cellProp", "com.lanritec.belvarex.pub.clipboard.ClipboardProperty"}, {"propName", "java.lang.String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateChartCopyPage--(ClipboardPage,String,IAssemblyStreamSupport,PublicAPI)",
			"pzGenerateChartCopyPage",
			"pzGenerateChartCopyPage",
			new Class[] {ClipboardPage.class, String.class, IAssemblyStreamSupport.class, PublicAPI.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGenerateChartCopyPage_080101_5229862752047381143", "Final")},
			new String[] {"void"},
			new String[][] {{"srcPage", "ClipboardPage"}, {"destPageName", "String"}, {"stream", "IAssemblyStreamSupport"}, {"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateMenu--(ClipboardPage,ClipboardPage,StringBuffer,boolean,ClipboardPage)",
			"pzGenerateMenu",
			"pzGenerateMenu",
			new Class[] {ClipboardPage.class, ClipboardPage.class, StringBuffer.class, boolean.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzGenerateMenu_080301_2491597335150294370", "Final")},
			new String[] {"void"},
			new String[][] {{"cellPage", "ClipboardPage"}, {"modePage", "ClipboardPage"}, {"aDocument", "StringBuffer"}, {"bLocalize", "boolean"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateMenuScripts--(IAssemblyStreamSupport)",
			"pzGenerateMenuScripts",
			"pzGenerateMenuScripts",
			new Class[] {IAssemblyStreamSupport.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGenerateMenuScripts_080101__3730532011175398927", "Final")},
			new String[] {"void"},
			new String[][] {{"assembler", "IAssemblyStreamSupport"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetActiveValue--(PegaStreamAPI,boolean)",
			"pzGetActiveValue",
			"pzGetActiveValue",
			new Class[] {PegaStreamAPI.class, boolean.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzGetActiveValue_080301__6707504990195013336", "Final")},
			new String[] {"String"},
			new String[][] {{"pzStreamModel", "PegaStreamAPI"}, {"pzUseResearch", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetLastVisibleMenuItemIndex--(ClipboardProperty)",
			"pzGetLastVisibleMenuItemIndex",
			"pzGetLastVisibleMenuItemIndex",
			new Class[] {ClipboardProperty.class},
			int.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGetLastVisibleMenuItemIndex_080101_299208763216427564", "Final")},
			new String[] {"int"},
			new String[][] {{"cp_Elements", "ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetPageClass--(ClipboardProperty,String)",
			"pzGetPageClass",
			"pzGetPageClass",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzGetPageClass_080301__4159946051960458411", "Final")},
			new String[] {"String"},
			new String[][] {{"cp_thisCell", "com.lanritec.belvarex.pub.clipboard.ClipboardProperty"}, {"pageName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetPropertyClass--(ClipboardProperty)",
			"pzGetPropertyClass",
			"pzGetPropertyClass",
			new Class[] {ClipboardProperty.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGetPropertyClass_080101__4874082414320248111", "Final")},
			new String[] {"String"},
			new String[][] {{"cp_thisCell", "ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGridActionTokenizer--(String,List)",
			"pzGridActionTokenizer",
			"pzGridActionTokenizer",
			new Class[] {String.class, java.util.List.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGridActionTokenizer_080101_6278152112057057328", "Final")},
			new String[] {"String"},
			new String[][] {{"propertyName", "String"}, {"propRefList", "java.util.List"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzHasRefreshableAction--(ClipboardPage,boolean)",
			"pzHasRefreshableAction",
			"pzHasRefreshableAction",
			new Class[] {ClipboardPage.class, boolean.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzHasRefreshableAction_080101__7825605989796139777", "Final")},
			new String[] {"boolean"},
			new String[][] {{"modePage", "ClipboardPage"}, {"bIsGrid", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzIsNavNodeLevelDeferLoaded--(String,String,ClipboardPage)",
			"pzIsNavNodeLevelDeferLoaded",
			"pzIsNavNodeLevelDeferLoaded",
			new Class[] {String.class, String.class, ClipboardPage.class},
			Boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzIsNavNodeLevelDeferLoaded_080101_4910788637667978436", "Final")},
			new String[] {"Boolean"},
			new String[][] {{"navName", "String"}, {"navClass", "String"}, {"pgParentRule", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzIsNavNodeLevelDeferLoadedInner--(ClipboardPage)",
			"pzIsNavNodeLevelDeferLoadedInner",
			"pzIsNavNodeLevelDeferLoadedInner",
			new Class[] {ClipboardPage.class},
			Boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzIsNavNodeLevelDeferLoadedInner_080101__1815750328545443164", "Final")},
			new String[] {"Boolean"},
			new String[][] {{"pg_item", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzIsNavTypeCustom--(String,String,ClipboardPage)",
			"pzIsNavTypeCustom",
			"pzIsNavTypeCustom",
			new Class[] {String.class, String.class, ClipboardPage.class},
			Boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzIsNavTypeCustom_080101_6345715586385254786", "Final")},
			new String[] {"Boolean"},
			new String[][] {{"navName", "String"}, {"navClass", "String"}, {"pgParentRule", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzIsNavTypeCustomInner--(ClipboardPage)",
			"pzIsNavTypeCustomInner",
			"pzIsNavTypeCustomInner",
			new Class[] {ClipboardPage.class},
			Boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzIsNavTypeCustomInner_080101__435806993083998428", "Final")},
			new String[] {"Boolean"},
			new String[][] {{"pg_item", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzIsSubMenuVisible--(ClipboardProperty)",
			"pzIsSubMenuVisible",
			"pzIsSubMenuVisible",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzIsSubMenuVisible_080101__4256632662542573876", "Final")},
			new String[] {"boolean"},
			new String[][] {{"cp_elements", "com.lanritec.belvarex.pub.clipboard.ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzMenuProcessParams--(ClipboardProperty)",
			"pzMenuProcessParams",
			"pzMenuProcessParams",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzMenuProcessParams_080101_6800701053651222313", "Final")},
			new String[] {"void"},
			new String[][] {{"parametersPage", "com.lanritec.belvarex.pub.clipboard.ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzMergeControlPages--(ClipboardPage,ClipboardPage,boolean,String)",
			"pzMergeControlPages",
			"pzMergeControlPages",
			new Class[] {ClipboardPage.class, ClipboardPage.class, boolean.class, String.class},
			ClipboardPage.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzMergeControlPages_080101__5323542745977713533", "Final")},
			new String[] {"ClipboardPage"},
			new String[][] {{"sourcePage", "ClipboardPage"}, {"mergePage", "ClipboardPage"}, {"mergeBehaviors", "boolean"}, {"outputPageName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzPackageHostSection--(ClipboardPage,FirstUseAssembler)",
			"pzPackageHostSection",
			"pzPackageHostSection",
			new Class[] {ClipboardPage.class, FirstUseAssembler.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzPackageHostSection_080101__6818742343639890352", "Final")},
			new String[] {"void"},
			new String[][] {{"cellPage", "ClipboardPage"}, {"assembler", "FirstUseAssembler"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzRuntimeChartGetLibraryName--(ClipboardPage)",
			"pzRuntimeChartGetLibraryName",
			"pzRuntimeChartGetLibraryName",
			new Class[] {ClipboardPage.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzRuntimeChartGetLibraryName_080101__425530734373088719", "Final")},
			new String[] {"String"},
			new String[][] {{"cbpChartControlMetaDataPage", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzScriptTagFormatting--(String)",
			"pzScriptTagFormatting",
			"pzScriptTagFormatting",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzScriptTagFormatting_080101__9039666476437318322", "Final")},
			new String[] {"String"},
			new String[][] {{"testString", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzURLEncodeString--(String)",
			"pzURLEncodeString",
			"pzURLEncodeString",
			new Class[] {String.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzURLEncodeString_080101_8894209025802836527", "Final")},
			new String[] {"String"},
			new String[][] {{"inputString", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionCancel--(ClipboardPage,boolean,boolean,ClipboardPage,StringBuffer)",
			"pzActionCancel",
			"pzActionCancel",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, StringBuffer.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzActionCancel_080101__6739269832066135485", "Final")},
			new String[] {"void"},
			new String[][] {{"pgActionAPI", "ClipboardPage"}, {"ignoreDirty", "boolean"}, {"bIsNavigationAction", "boolean"}, {"pyGenJava", "ClipboardPage"}, {"conditionBuffer", "StringBuffer"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionLocalAction--(ClipboardPage,boolean,ClipboardPage)",
			"pzActionLocalAction",
			"pzActionLocalAction",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzActionLocalAction_080301__5640511942266201388", "Final")},
			new String[] {"void"},
			new String[][] {{"pgActionAPI", "ClipboardPage"}, {"bIsNavigationAction", "boolean"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionLocalAction--(ClipboardPage,boolean,ClipboardPage,ClipboardPage)",
			"pzActionLocalAction",
			"pzActionLocalAction",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzActionLocalAction_080301__5228026580932220240", "Final")},
			new String[] {"void"},
			new String[][] {{"pgActionAPI", "ClipboardPage"}, {"bIsNavigationAction", "boolean"}, {"pyGenJava", "ClipboardPage"}, {"cellPage", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzAddMessages--(StreamBuilderToolKit,String)",
			"pzAddMessages",
			"pzAddMessages",
			new Class[] {com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit.class, java.lang.String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzAddMessages_080101__7487232973684910786", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "StreamBuilderToolKit"}, {"layoutFormatType", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzAddMessages--(StreamBuilderToolKit)",
			"pzAddMessages",
			"pzAddMessages",
			new Class[] {com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzAddMessages_080101_1675146978654250039", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "StreamBuilderToolKit"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzCheckAutoGenControl--(ClipboardProperty)",
			"pzCheckAutoGenControl",
			"pzCheckAutoGenControl",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class},
			com.lanritec.belvarex.pub.clipboard.ClipboardPage.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzCheckAutoGenControl_080101__4351476191720216002", "Final")},
			new String[] {"ClipboardPage"},
			new String[][] {{"cp_thisCell", "ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateCellRefreshDiv--(String,ClipboardPage,IAssemblyStreamSupport,PublicAPI)",
			"pzGenerateCellRefreshDiv",
			"pzGenerateCellRefreshDiv",
			new Class[] {String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport.class, com.lanritec.belvarex.pub.runtime.PublicAPI.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGenerateCellRefreshDiv_080101_1838361167773897067", "Final")},
			new String[] {"void"},
			new String[][] {{"whenCondition", "String"}, {"cellPage", "ClipboardPage"}, {"stream", "IAssemblyStreamSupport"}, {"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateCondition--(ClipboardPage,String,String,String,StringBuffer,ClipboardPage,Boolean)",
			"pzGenerateCondition",
			"pzGenerateCondition",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, String.class, String.class, String.class, StringBuffer.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, Boolean.class},
			StringBuffer.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_04_01", "com.belvarex.generated.pzGenerateCondition_080401_3041014519279568236", "Final")},
			new String[] {"StringBuffer"},
			new String[][] {{"pg_behavior", "ClipboardPage"}, {"strReadOnly", "String"}, {"strReadOnlyCondition", "String"}, {"strRequired", "String"}, {"aDocument", "StringBuffer"}, {"pyGenJava", "ClipboardPage"}, {"bOptimizeGrid", "Boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateControlClientEvent--(StringBuffer,ClipboardPage,ClipboardPage)",
			"pzGenerateControlClientEvent",
			"pzGenerateControlClientEvent",
			new Class[] {StringBuffer.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGenerateControlClientEvent_080101_8341131617725599697", "Final")},
			new String[] {"void"},
			new String[][] {{"aDocument", "StringBuffer"}, {"pg_thisCell", "ClipboardPage"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateFieldValueApi--(ClipboardPage,ClipboardPage,String,String,ClipboardPage)",
			"pzGenerateFieldValueApi",
			"pzGenerateFieldValueApi",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, String.class, String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_05_01", "com.belvarex.generated.pzGenerateFieldValueApi_080501_9096037633663872407", "Final")},
			new String[] {"void"},
			new String[][] {{"cellPage", "ClipboardPage"}, {"modePage", "ClipboardPage"}, {"fieldName", "String"}, {"fieldProp", "String"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateFormat--(String,ClipboardPage,StringBuffer,boolean)",
			"pzGenerateFormat",
			"pzGenerateFormat",
			new Class[] {String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, StringBuffer.class, boolean.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGenerateFormat_080101__964204403094721846", "Final")},
			new String[] {"void"},
			new String[][] {{"value", "String"}, {"modePage", "ClipboardPage"}, {"aDocument", "StringBuffer"}, {"bLocalize", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateHidden--(ClipboardPage,ClipboardPage,StringBuffer,ClipboardPage)",
			"pzGenerateHidden",
			"pzGenerateHidden",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, StringBuffer.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGenerateHidden_080101_5031283385880410293", "Final")},
			new String[] {"void"},
			new String[][] {{"cellPage", "ClipboardPage"}, {"modePage", "ClipboardPage"}, {"aDocument", "StringBuffer"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetControlsFormat--(ClipboardPage,ClipboardPage,StringBuffer,boolean,ClipboardPage)",
			"pzGetControlsFormat",
			"pzGetControlsFormat",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, StringBuffer.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGetControlsFormat_080101_1376170355928334011", "Final")},
			new String[] {"String"},
			new String[][] {{"cellPage", "ClipboardPage"}, {"readOnlyModePage", "ClipboardPage"}, {"aDocument", "StringBuffer"}, {"bLocalize", "boolean"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzSetMobileTransition--(ClipboardPage,ClipboardPage,StringBuffer)",
			"pzSetMobileTransition",
			"pzSetMobileTransition",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, StringBuffer.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_02_01", "com.belvarex.generated.pzSetMobileTransition_080201__1755619545308657246", "Final")},
			new String[] {"void"},
			new String[][] {{"pgActionAPI", "ClipboardPage"}, {"pyGenJava", "ClipboardPage"}, {"conditionBuffer", "StringBuffer"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)",
			"pzValidateFieldValue",
			"pzValidateFieldValue",
			new Class[] {String.class, String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.runtime.PublicAPI.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzValidateFieldValue_080101_179592060716739604", "Final")},
			new String[] {"void"},
			new String[][] {{"propName", "String"}, {"fieldValue", "String"}, {"cellPage", "ClipboardPage"}, {"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionAppendJsonValue--(String,String,JsonObject,ClipboardPage,boolean,boolean,List,boolean,FirstUseAssembler)",
			"pzActionAppendJsonValue",
			"pzActionAppendJsonValue",
			new Class[] {String.class, String.class, com.google.gson.JsonObject.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, java.util.List.class, boolean.class, com.lanritec.belvarex.pub.generator.FirstUseAssembler.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzActionAppendJsonValue_080101_8840743628340845986", "Final")},
			new String[] {"void"},
			new String[][] {{"strConfigValue", "String"}, {"strConfigName", "String"}, {"jObject", "JsonObject"}, {"cpSubparamsPage", "ClipboardPage"}, {"bIsGrid", "boolean"}, {"bIsRowAction", "boolean"}, {"lpropRef", "List"}, {"bRunTimeEvaluation", "boolean"}, {"fuaTrack", "FirstUseAssembler"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionCreateNewWork--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,IAutoStreamRuntime,ClipboardPage)",
			"pzActionCreateNewWork",
			"pzActionCreateNewWork",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, boolean.class, java.util.List.class, com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzActionCreateNewWork_080101_1701686638412976377", "Final")},
			new String[] {"void"},
			new String[][] {{"pgActionAPI", "ClipboardPage"}, {"cellPage", "ClipboardPage"}, {"bIsRowAction", "boolean"}, {"bIsGrid", "boolean"}, {"bIsNavigationAction", "boolean"}, {"propRefList", "List"}, {"pzAuto", "IAutoStreamRuntime"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionCreateNewWork--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,IAutoStreamRuntime,ClipboardPage,StringBuffer)",
			"pzActionCreateNewWork",
			"pzActionCreateNewWork",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, boolean.class, java.util.List.class, com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, StringBuffer.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_05_03", "com.belvarex.generated.pzActionCreateNewWork_080503__5210003685977260889", "Final")},
			new String[] {"void"},
			new String[][] {{"pgActionAPI", "ClipboardPage"}, {"cellPage", "ClipboardPage"}, {"bIsRowAction", "boolean"}, {"bIsGrid", "boolean"}, {"bIsNavigationAction", "boolean"}, {"propRefList", "List"}, {"pzAuto", "IAutoStreamRuntime"}, {"pyGenJava", "ClipboardPage"}, {"conditionBuffer", "StringBuffer"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionOpenRule--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage)",
			"pzActionOpenRule",
			"pzActionOpenRule",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, boolean.class, java.util.List.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzActionOpenRule_080101__1048868841132135613", "Final")},
			new String[] {"void"},
			new String[][] {{"pgActionAPI", "ClipboardPage"}, {"cellPage", "ClipboardPage"}, {"bIsRowAction", "boolean"}, {"bIsGrid", "boolean"}, {"bIsNavigationAction", "boolean"}, {"propRefList", "List"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionOpenUrlInWindow--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage)",
			"pzActionOpenUrlInWindow",
			"pzActionOpenUrlInWindow",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, boolean.class, java.util.List.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_04_01", "com.belvarex.generated.pzActionOpenUrlInWindow_080401__4843073552509365974", "Final")},
			new String[] {"void"},
			new String[][] {{"pgActionAPI", "ClipboardPage"}, {"cellPage", "ClipboardPage"}, {"bIsRowAction", "boolean"}, {"bIsGrid", "boolean"}, {"bIsNavigationAction", "boolean"}, {"propRefList", "List"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionReportDefinition--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage)",
			"pzActionReportDefinition",
			"pzActionReportDefinition",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, boolean.class, java.util.List.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzActionReportDefinition_080101__7051488401453448173", "Final")},
			new String[] {"void"},
			new String[][] {{"pgActionAPI", "ClipboardPage"}, {"cellPage", "ClipboardPage"}, {"bIsRowAction", "boolean"}, {"bIsGrid", "boolean"}, {"bIsNavigationAction", "boolean"}, {"propRefList", "List"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionSetValue--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage)",
			"pzActionSetValue",
			"pzActionSetValue",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, boolean.class, java.util.List.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzActionSetValue_080101__9110645156833508925", "Final")},
			new String[] {"void"},
			new String[][] {{"pgActionAPI", "ClipboardPage"}, {"cellPage", "ClipboardPage"}, {"bIsGrid", "boolean"}, {"bIsLayoutActions", "boolean"}, {"bIsNavigationAction", "boolean"}, {"propRefList", "List"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionShowHarness--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage)",
			"pzActionShowHarness",
			"pzActionShowHarness",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, boolean.class, java.util.List.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzActionShowHarness_080101_6752259832633863025", "Final")},
			new String[] {"void"},
			new String[][] {{"pgActionAPI", "ClipboardPage"}, {"cellPage", "ClipboardPage"}, {"bIsRowAction", "boolean"}, {"bIsGrid", "boolean"}, {"bIsNavigationAction", "boolean"}, {"propRefList", "List"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionShowHarness--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage,StringBuffer)",
			"pzActionShowHarness",
			"pzActionShowHarness",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, boolean.class, java.util.List.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, StringBuffer.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzActionShowHarness_080301__8658893585511631434", "Final")},
			new String[] {"void"},
			new String[][] {{"pgActionAPI", "ClipboardPage"}, {"cellPage", "ClipboardPage"}, {"bIsRowAction", "boolean"}, {"bIsGrid", "boolean"}, {"bIsNavigationAction", "boolean"}, {"propRefList", "List"}, {"pyGenJava", "ClipboardPage"}, {"conditionBuffer", "StringBuffer"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionShowMenu--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage)",
			"pzActionShowMenu",
			"pzActionShowMenu",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, boolean.class, java.util.List.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzActionShowMenu_080101__7378642322786127172", "Final")},
			new String[] {"void"},
			new String[][] {{"pgActionAPI", "ClipboardPage"}, {"cellPage", "ClipboardPage"}, {"bIsRowAction", "boolean"}, {"bIsGrid", "boolean"}, {"bIsNavigationAction", "boolean"}, {"propRefList", "List"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionSmartInfo--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,boolean,List,ClipboardPage)",
			"pzActionSmartInfo",
			"pzActionSmartInfo",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, boolean.class, boolean.class, java.util.List.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzActionSmartInfo_080101_7796593179845346656", "Final")},
			new String[] {"void"},
			new String[][] {{"pgActionAPI", "ClipboardPage"}, {"cellPage", "ClipboardPage"}, {"bIsRowAction", "boolean"}, {"bIsGrid", "boolean"}, {"bIsNavigationAction", "boolean"}, {"bLocalize", "boolean"}, {"propRefList", "List"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzAddClientValidation--(StreamBuilderToolKit,String,String,String,String)",
			"pzAddClientValidation",
			"pzAddClientValidation",
			new Class[] {com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit.class, String.class, String.class, String.class, String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzAddClientValidation_080301_2535531563055607225", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "StreamBuilderToolKit"}, {"pyOnInput", "String"}, {"pyEditValidate", "String"}, {"pyStringType", "String"}, {"validationString", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzAppendMenuNodesCtx--(ClipboardPage,boolean,boolean,boolean)",
			"pzAppendMenuNodesCtx",
			"pzAppendMenuNodesCtx",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, boolean.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzAppendMenuNodesCtx_080101_5171596293265948903", "Final")},
			new String[] {"void"},
			new String[][] {{"pg_item", "ClipboardPage"}, {"bLocalize", "boolean"}, {"bIsGrid", "boolean"}, {"bIsDeferLoad", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzBuildDTAction--(ClipboardProperty,boolean,List,boolean,ClipboardPage,ClipboardPage,boolean,FirstUseAssembler)",
			"pzBuildDTAction",
			"pzBuildDTAction",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, boolean.class, java.util.List.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, com.lanritec.belvarex.pub.generator.FirstUseAssembler.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzBuildDTAction_080301_3602057245908439944", "Final")},
			new String[] {"void"},
			new String[][] {{"clipboardProperty", "ClipboardProperty"}, {"bIsNavigationAction", "boolean"}, {"propRefList", "List"}, {"bIsGrid", "boolean"}, {"pgActionAPI", "ClipboardPage"}, {"cellPage", "ClipboardPage"}, {"bIsRowAction", "boolean"}, {"assembler", "FirstUseAssembler"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzBuildParameterPage--(ClipboardProperty,String,StringBuffer,ClipboardPage,IAssemblyStreamSupport,PublicAPI)",
			"pzBuildParameterPage",
			"pzBuildParameterPage",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, String.class, StringBuffer.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport.class, com.lanritec.belvarex.pub.runtime.PublicAPI.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzBuildParameterPage_080101_1452296172009061443", "Final")},
			new String[] {"boolean"},
			new String[][] {{"paramList", "ClipboardProperty"}, {"paramPageName", "String"}, {"whenCondition", "StringBuffer"}, {"cellPage", "ClipboardPage"}, {"assembler", "IAssemblyStreamSupport"}, {"tools", "PublicAPI"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateControlAction--(ClipboardPage,ClipboardPage,boolean,ClipboardPage)",
			"pzGenerateControlAction",
			"pzGenerateControlAction",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_05_01", "com.belvarex.generated.pzGenerateControlAction_080501_24747294338468419", "Final")},
			new String[] {"void"},
			new String[][] {{"cellPage", "ClipboardPage"}, {"modePage", "ClipboardPage"}, {"bLocalize", "boolean"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateDatePicker--(ClipboardPage,ClipboardPage,StringBuffer,boolean,ClipboardPage)",
			"pzGenerateDatePicker",
			"pzGenerateDatePicker",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, StringBuffer.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_05_06", "com.belvarex.generated.pzGenerateDatePicker_080506_2694593141325118033", "Final")},
			new String[] {"void"},
			new String[][] {{"cellPage", "ClipboardPage"}, {"modePage", "ClipboardPage"}, {"aDocument", "StringBuffer"}, {"bLocalize", "boolean"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateGridActions--(ClipboardPage,boolean,ClipboardPage)",
			"pzGenerateGridActions",
			"pzGenerateGridActions",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzGenerateGridActions_080101__2384059091490930381", "Final")},
			new String[] {"String"},
			new String[][] {{"pg_GridRepeatSectionBody", "ClipboardPage"}, {"bLocalize", "boolean"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateIcon--(ClipboardPage,ClipboardPage,StringBuffer,boolean,ClipboardPage)",
			"pzGenerateIcon",
			"pzGenerateIcon",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, StringBuffer.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_05_04", "com.belvarex.generated.pzGenerateIcon_080504_2274569113145866228", "Final")},
			new String[] {"void"},
			new String[][] {{"cellPage", "ClipboardPage"}, {"modePage", "ClipboardPage"}, {"aDocument", "StringBuffer"}, {"bLocalize", "boolean"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateLinkOrButton--(ClipboardPage,ClipboardPage,StringBuffer,boolean,ClipboardPage)",
			"pzGenerateLinkOrButton",
			"pzGenerateLinkOrButton",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, StringBuffer.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_05_03", "com.belvarex.generated.pzGenerateLinkOrButton_080503_1482801742373553906", "Final")},
			new String[] {"void"},
			new String[][] {{"cellPage", "ClipboardPage"}, {"modePage", "ClipboardPage"}, {"aDocument", "StringBuffer"}, {"bLocalize", "boolean"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateMenuAction--(ClipboardPage,IAutoStreamRuntime,boolean,boolean,String)",
			"pzGenerateMenuAction",
			"pzGenerateMenuAction",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime.class, boolean.class, boolean.class, String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_04_01", "com.belvarex.generated.pzGenerateMenuAction_080401_7977046209386786322", "Final")},
			new String[] {"void"},
			new String[][] {{"behaviorPage", "ClipboardPage"}, {"pzAuto", "IAutoStreamRuntime"}, {"bLocalize", "boolean"}, {"bIsGrid", "boolean"}, {"pyRefreshLayout", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionAppendValue--(String,ClipboardPage,boolean,boolean,List,boolean,boolean,boolean,IActionRequest,String,String,boolean,FirstUseAssembler)",
			"pzActionAppendValue",
			"pzActionAppendValue",
			new Class[] {java.lang.String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, java.util.List.class, boolean.class, boolean.class, boolean.class, com.lanritec.belvarex.priv.runtime.IActionRequest.class, java.lang.String.class, java.lang.String.class, boolean.class, com.lanritec.belvarex.pub.generator.FirstUseAssembler.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzActionAppendValue_080101__3460920127612504623", "Final")},
			new String[] {"void"},
			new String[][] {{"configValue", "String"}, {"cellPage", "ClipboardPage"}, {"bIsGrid", "boolean"}, {"bIsRowAction", "boolean"}, {"propRefList", "List"}, {"isUsedInClient", "boolean"}, {"bURLencode", "boolean"}, {"bRegisterParam", "boolean"}, {"actionRequest", "IActionRequest"}, {"actionRequestName", "String"}, {"paramName", "String"}, {"bLocalize", "boolean"}, {"assembler", "FirstUseAssembler"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionAppendValue--(String,ClipboardPage,boolean,boolean,List,FirstUseAssembler)",
			"pzActionAppendValue",
			"pzActionAppendValue",
			new Class[] {java.lang.String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, java.util.List.class, com.lanritec.belvarex.pub.generator.FirstUseAssembler.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzActionAppendValue_080101__3762034866859187727", "Final")},
			new String[] {"void"},
			new String[][] {{"configValue", "String"}, {"cellPage", "ClipboardPage"}, {"bIsGrid", "boolean"}, {"bIsRowAction", "boolean"}, {"propRefList", "List"}, {"assembler", "FirstUseAssembler"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionAppendValue--(String,ClipboardPage,boolean,boolean,List,boolean,boolean,boolean,IActionRequest,String,String,FirstUseAssembler)",
			"pzActionAppendValue",
			"pzActionAppendValue",
			new Class[] {java.lang.String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, java.util.List.class, boolean.class, boolean.class, boolean.class, com.lanritec.belvarex.priv.runtime.IActionRequest.class, java.lang.String.class, java.lang.String.class, com.lanritec.belvarex.pub.generator.FirstUseAssembler.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzActionAppendValue_080301__5063582279680069317", "Final")},
			new String[] {"void"},
			new String[][] {{"configValue", "String"}, {"cellPage", "ClipboardPage"}, {"bIsGrid", "boolean"}, {"bIsRowAction", "boolean"}, {"propRefList", "List"}, {"isUsedInClient", "boolean"}, {"bURLencode", "boolean"}, {"bRegisterParam", "boolean"}, {"actionRequest", "IActionRequest"}, {"actionRequestName", "String"}, {"paramName", "String"}, {"assembler", "FirstUseAssembler"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionLaunchFlowInModal--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage)",
			"pzActionLaunchFlowInModal",
			"pzActionLaunchFlowInModal",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, boolean.class, java.util.List.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzActionLaunchFlowInModal_080101__977268619619762945", "Final")},
			new String[] {"void"},
			new String[][] {{"pgActionAPI", "ClipboardPage"}, {"cellPage", "ClipboardPage"}, {"bIsRowAction", "boolean"}, {"bIsGrid", "boolean"}, {"bIsNavigationAction", "boolean"}, {"propRefList", "List"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionOpenLanding--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage)",
			"pzActionOpenLanding",
			"pzActionOpenLanding",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, boolean.class, java.util.List.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_05_01", "com.belvarex.generated.pzActionOpenLanding_080501_8421527800966849631", "Final")},
			new String[] {"void"},
			new String[][] {{"pgActionAPI", "ClipboardPage"}, {"cellPage", "ClipboardPage"}, {"bIsRowAction", "boolean"}, {"bIsGrid", "boolean"}, {"bIsNavigationAction", "boolean"}, {"propRefList", "List"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionOpenRuleByClassAndName--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage)",
			"pzActionOpenRuleByClassAndName",
			"pzActionOpenRuleByClassAndName",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, boolean.class, java.util.List.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzActionOpenRuleByClassAndName_080101_5418040570560647671", "Final")},
			new String[] {"void"},
			new String[][] {{"pgActionAPI", "ClipboardPage"}, {"cellPage", "ClipboardPage"}, {"bIsRowAction", "boolean"}, {"bIsGrid", "boolean"}, {"bIsNavigationAction", "boolean"}, {"propRefList", "List"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionRunActivity--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,IAutoStreamRuntime,List,ClipboardPage)",
			"pzActionRunActivity",
			"pzActionRunActivity",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, boolean.class, com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime.class, java.util.List.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_04_01", "com.belvarex.generated.pzActionRunActivity_080401__2177967706845835513", "Final")},
			new String[] {"void"},
			new String[][] {{"pgActionAPI", "ClipboardPage"}, {"cellPage", "ClipboardPage"}, {"bIsRowAction", "boolean"}, {"bIsGrid", "boolean"}, {"bIsNavigationAction", "boolean"}, {"pzAuto", "IAutoStreamRuntime"}, {"propRefList", "List"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateCalculatedValue--(ClipboardPage,ClipboardPage,StringBuffer,String,boolean,ClipboardPage,boolean)",
			"pzGenerateCalculatedValue",
			"pzGenerateCalculatedValue",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.StringBuffer.class, java.lang.String.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_05_01", "com.belvarex.generated.pzGenerateCalculatedValue_080501__7788909660373640757", "Final")},
			new String[] {"void"},
			new String[][] {{"cellPage", "ClipboardPage"}, {"readOnlyModePage", "ClipboardPage"}, {"aDocument", "StringBuffer"}, {"styleFormat", "String"}, {"bLocalize", "boolean"}, {"pyGenJava", "ClipboardPage"}, {"isVTableEnabled", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateDropdown--(ClipboardPage,ClipboardPage,StringBuffer,boolean,ClipboardPage)",
			"pzGenerateDropdown",
			"pzGenerateDropdown",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.StringBuffer.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_05_01", "com.belvarex.generated.pzGenerateDropdown_080501__5031220081993145202", "Final")},
			new String[] {"void"},
			new String[][] {{"a_pgCell", "ClipboardPage"}, {"a_pgRender", "ClipboardPage"}, {"aDocument", "StringBuffer"}, {"bLocalize", "boolean"}, {"pyGenJava", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionAppendJsonValue--(String,String,JsonObject,JsonObject,ClipboardPage,boolean,boolean,List,boolean,FirstUseAssembler)",
			"pzActionAppendJsonValue",
			"pzActionAppendJsonValue",
			new Class[] {java.lang.String.class, java.lang.String.class, com.google.gson.JsonObject.class, com.google.gson.JsonObject.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, java.util.List.class, boolean.class, com.lanritec.belvarex.pub.generator.FirstUseAssembler.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzActionAppendJsonValue_080301__3518603449605605739", "Final")},
			new String[] {"void"},
			new String[][] {{"configValue", "java.lang.String"}, {"configName", "java.lang.String"}, {"json", "com.google.gson.JsonObject"}, {"propRefJSON", "com.google.gson.JsonObject"}, {"cellPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"bIsGrid", "boolean"}, {"bIsRowAction", "boolean"}, {"propRefList", "java.util.List"}, {"isUsedInClient", "boolean"}, {"assembler", "com.lanritec.belvarex.pub.generator.FirstUseAssembler"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionAppendValue--(String,ClipboardPage,boolean,boolean,List,boolean,boolean,boolean,IActionRequest,String,String,String,StringBuffer,FirstUseAssembler)",
			"pzActionAppendValue",
			"pzActionAppendValue",
			new Class[] {java.lang.String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, java.util.List.class, boolean.class, boolean.class, boolean.class, com.lanritec.belvarex.priv.runtime.IActionRequest.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.StringBuffer.class, com.lanritec.belvarex.pub.generator.FirstUseAssembler.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzActionAppendValue_080301__9122454240262948020", "Final")},
			new String[] {"void"},
			new String[][] {{"sCfgProp", "java.lang.String"}, {"rpCellPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"bIsGrid", "boolean"}, {"bIsRowAction", "boolean"}, {"propRefList", "java.util.List"}, {"isUsedInClient", "boolean"}, {"bURLencode", "boolean"}, {"bRegisterParam", "boolean"}, {"actionRequest", "com.lanritec.belvarex.priv.runtime.IActionRequest"}, {"actionRequestName", "java.lang.String"}, {"paramName", "java.lang.String"}, {"strToAppendTo", "java.lang.String"}, {"toAppendToObj", "java.lang.StringBuffer"}, {"assembler", "com.lanritec.belvarex.pub.generator.FirstUseAssembler"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionSmartInfo--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,boolean,List,ClipboardPage,IAutoStreamRuntime)",
			"pzActionSmartInfo",
			"pzActionSmartInfo",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, boolean.class, boolean.class, java.util.List.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzActionSmartInfo_080301__3581934112363326285", "Final")},
			new String[] {"void"},
			new String[][] {{"pgActionAPI", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"cellPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"bIsRowAction", "boolean"}, {"bIsGrid", "boolean"}, {"bIsNavigationAction", "boolean"}, {"bLocalize", "boolean"}, {"propRefList", "java.util.List"}, {"pyGenJava", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"pzAuto", "com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateChart--(ClipboardPage,ClipboardPage,StringBuffer,boolean,ClipboardPage)",
			"pzGenerateChart",
			"pzGenerateChart",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.StringBuffer.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_05_01", "com.belvarex.generated.pzGenerateChart_080501__3421428296622631405", "Final")},
			new String[] {"void"},
			new String[][] {{"cellPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"modePage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"aDocument", "java.lang.StringBuffer"}, {"bLocalize", "boolean"}, {"pyGenJava", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateControl--(ClipboardPage,StringBuffer,ClipboardPage,boolean,ClipboardPage)",
			"pzGenerateControl",
			"pzGenerateControl",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.StringBuffer.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzGenerateControl_080301_4872179405728297145", "Final")},
			new String[] {"void"},
			new String[][] {{"pg_thisCell", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"aDocument", "java.lang.StringBuffer"}, {"pg_Control", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"bLocalize", "boolean"}, {"pyGenJava", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionInvoke--(String,boolean,boolean,IAutoStreamRuntime,boolean)",
			"pzActionInvoke",
			"pzActionInvoke",
			new Class[] {java.lang.String.class, boolean.class, boolean.class, com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime.class, boolean.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzActionInvoke_080301__3901364244131571145", "Final")},
			new String[] {"void"},
			new String[][] {{"sBehaviorPage", "java.lang.String"}, {"bIsGrid", "boolean"}, {"bIsRowAction", "boolean"}, {"pzAuto", "com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime"}, {"bLocalize", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionInvoke--(ClipboardPage,boolean,boolean,IAutoStreamRuntime,boolean)",
			"pzActionInvoke",
			"pzActionInvoke",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime.class, boolean.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_04_01", "com.belvarex.generated.pzActionInvoke_080401_8389379048329944475", "Final")},
			new String[] {"void"},
			new String[][] {{"UIAction", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"bIsGrid", "boolean"}, {"bIsRowAction", "boolean"}, {"pzAuto", "com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime"}, {"bLocalize", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionOpenWorkByHandle--(IAutoStreamRuntime,ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage)",
			"pzActionOpenWorkByHandle",
			"pzActionOpenWorkByHandle",
			new Class[] {com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, boolean.class, java.util.List.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzActionOpenWorkByHandle_080101_6544416279818542672", "Final")},
			new String[] {"void"},
			new String[][] {{"pzAuto", "com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime"}, {"pgActionAPI", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"cellPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"bIsRowAction", "boolean"}, {"bIsGrid", "boolean"}, {"bIsNavigationAction", "boolean"}, {"propRefList", "java.util.List"}, {"pyGenJava", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionRunScript--(ClipboardPage,ClipboardPage,boolean,boolean,int,List,ClipboardPage)",
			"pzActionRunScript",
			"pzActionRunScript",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, int.class, java.util.List.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_04_01", "com.belvarex.generated.pzActionRunScript_080401__3145033515887706315", "Final")},
			new String[] {"void"},
			new String[][] {{"pgActionAPI", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"cellPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"bIsGrid", "boolean"}, {"bIsNavigationAction", "boolean"}, {"uniqueID", "int"}, {"propRefList", "java.util.List"}, {"pyGenJava", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateCheckbox--(ClipboardPage,ClipboardPage,StringBuffer,boolean,ClipboardPage)",
			"pzGenerateCheckbox",
			"pzGenerateCheckbox",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.StringBuffer.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_05_03", "com.belvarex.generated.pzGenerateCheckbox_080503__2601913039612580373", "Final")},
			new String[] {"void"},
			new String[][] {{"cellPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"modePage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"aDocument", "java.lang.StringBuffer"}, {"bLocalize", "boolean"}, {"pyGenJava", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGenerateFormat--(String,ClipboardPage,ClipboardPage,StringBuffer,boolean,ClipboardPage,boolean)",
			"pzGenerateFormat",
			"pzGenerateFormat",
			new Class[] {java.lang.String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.StringBuffer.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_05_02", "com.belvarex.generated.pzGenerateFormat_080502__8323668170495869947", "Final")},
			new String[] {"void"},
			new String[][] {{"value", "java.lang.String"}, {"cellPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"modePage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"aDocument", "java.lang.StringBuffer"}, {"bLocalize", "boolean"}, {"pyGenJava", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"isVTableEnabled", "boolean"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionRefresh--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage,IAutoStreamRuntime)",
			"pzActionRefresh",
			"pzActionRefresh",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, boolean.class, java.util.List.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzActionRefresh_080301__4593381652256287552", "Final")},
			new String[] {"void"},
			new String[][] {{"pgActionAPI", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"cellPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"bIsRowAction", "boolean"}, {"bIsGrid", "boolean"}, {"bIsNavigationAction", "boolean"}, {"propRefList", "java.util.List"}, {"pyGenJava", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"pzAuto", "com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionFinishAssignment--(ClipboardPage,boolean,ClipboardPage,IAutoStreamRuntime,StringBuffer)",
			"pzActionFinishAssignment",
			"pzActionFinishAssignment",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime.class, java.lang.StringBuffer.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzActionFinishAssignment_080101__5539448748783737447", "Final")},
			new String[] {"void"},
			new String[][] {{"pgActionAPI", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"bIsNavigationAction", "boolean"}, {"pyGenJava", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"pzAuto", "com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime"}, {"conditionBuffer", "java.lang.StringBuffer"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionOpenWizard--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage)",
			"pzActionOpenWizard",
			"pzActionOpenWizard",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, boolean.class, java.util.List.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_03_01", "com.belvarex.generated.pzActionOpenWizard_080301_3784915296570344052", "Final")},
			new String[] {"void"},
			new String[][] {{"pgActionAPI", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"cellPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"bIsRowAction", "boolean"}, {"bIsGrid", "boolean"}, {"bIsNavigationAction", "boolean"}, {"propRefList", "java.util.List"}, {"pyGenJava", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionRunDataTransform--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage,IAutoStreamRuntime)",
			"pzActionRunDataTransform",
			"pzActionRunDataTransform",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class, boolean.class, java.util.List.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzActionRunDataTransform_080101__4841416129357850774", "Final")},
			new String[] {"void"},
			new String[][] {{"pgActionAPI", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"cellPage", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"bIsRowAction", "boolean"}, {"bIsGrid", "boolean"}, {"bIsNavigationAction", "boolean"}, {"propRefList", "java.util.List"}, {"pyGenJava", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"pzAuto", "com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzActionSave--(ClipboardPage,boolean,ClipboardPage,StringBuffer)",
			"pzActionSave",
			"pzActionSave",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.StringBuffer.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzActionSave_080101_3834694083397118044", "Final")},
			new String[] {"void"},
			new String[][] {{"pgActionAPI", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"bIsNavigationAction", "boolean"}, {"pyGenJava", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"conditionBuffer", "java.lang.StringBuffer"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzSetMenuNodeAttributesCtx--(ClipboardPage,boolean,boolean)",
			"pzSetMenuNodeAttributesCtx",
			"pzSetMenuNodeAttributesCtx",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, boolean.class, boolean.class},
			java.lang.StringBuffer.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-UIEngine", "08_01_01", "com.belvarex.generated.pzSetMenuNodeAttributesCtx_080101_6643064853049489803", "Final")},
			new String[] {"java.lang.StringBuffer"},
			new String[][] {{"pg_element", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}, {"bLocalize", "boolean"}, {"bIsGrid", "boolean"}},
			null, 0,
			new String[] {})
	});

static {
	// Java has already run the pzMetadata initializer above when this runs. The class is
	// initialised before the body of its first static method executes, so every wrapper below
	// dispatches only after registration.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// This literal is kept apart from the name passed to LibraryMetadata, so renaming the library
	// means changing both places.
	return "PZCONTROL";
}

/**
 * Returns the same pzMetadata object that was handed to registerLibrary, not a copy, so callers
 * see exactly what was registered.
 */
public static final LibraryMetadata pzGetLibraryMetaData() {
	return pzMetadata;
}

/**
 * Forwards a String and a FirstUseAssembler under the key
 * pzActionAppendConstant--(String,FirstUseAssembler). Every key here is built the same way: the
 * function name, two dashes, then the simple type names of the parameters in call order,
 * comma-separated with no spaces. The metadata declares the function void, so the wrapper returns
 * nothing and discards whatever value the invocation yields.
 */
public static final void pzActionAppendConstant(String sStr, FirstUseAssembler fuaTrack) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// Both references go into the array as they are, with no null check, so a null sStr or
	// fuaTrack reaches the resolved function unchanged.
	Object[] actualArgs = new Object[] {sStr, fuaTrack};
	// The wrapper catches nothing, so a LibraryFunctionNotFoundException from this call propagates
	// to the caller unchanged.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionAppendConstant--(String,FirstUseAssembler)", actualArgs);
}

/**
 * Has the same parameter types as pzActionAppendConstant, so within the key the two differ only by
 * function name. Its metadata spells the assembler's type fully qualified, but the key must still
 * use the simple name FirstUseAssembler, as written here.
 */
public static final void pzActionAppendString(String appendStr, com.lanritec.belvarex.pub.generator.FirstUseAssembler assembler) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {appendStr, assembler};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionAppendString--(String,FirstUseAssembler)", actualArgs);
}

/**
 * The two boolean parameters are autoboxed when placed in the array. For example, with bAppendLine
 * true and bDecreaseIndent false the array holds {sXmlRefData, assembler, Boolean.TRUE,
 * Boolean.FALSE}. Both flags share a type, so swapping them would still compile and match the key;
 * only their position tells them apart.
 */
public static final void pzActionAppendln(String sXmlRefData, com.lanritec.belvarex.pub.generator.FirstUseAssembler assembler, boolean bAppendLine, boolean bDecreaseIndent) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {sXmlRefData, assembler, bAppendLine, bDecreaseIndent};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionAppendln--(String,FirstUseAssembler,boolean,boolean)", actualArgs);
}

/**
 * Sends bIsNavigationAction boxed, then the pyGenJava page, then the IAutoStreamRuntime pzAuto,
 * matching the key's (boolean,ClipboardPage,IAutoStreamRuntime). IAutoStreamRuntime comes from a
 * priv runtime package. This entry is the only single-flag action wrapper that forwards it.
 */
public static final void pzActionCloseContainer(boolean bIsNavigationAction, ClipboardPage pyGenJava, IAutoStreamRuntime pzAuto) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// The order here follows the key exactly. The three slots have distinct types, so a misplaced
	// argument would leave the slot types out of step with the metadata's Class array.
	Object[] actualArgs = new Object[] {bIsNavigationAction, pyGenJava, pzAuto};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionCloseContainer--(boolean,ClipboardPage,IAutoStreamRuntime)", actualArgs);
}

/**
 * A two-argument action wrapper taking a boxed bIsNavigationAction and pyGenJava. pzActionLogOff,
 * pzActionViewAttachments and pzActionViewHistory take exactly these parameters, so their keys
 * differ only in the function name. Creating another wrapper by copying one of them needs the
 * key's name edited as well as the method's.
 */
public static final void pzActionEditItem(boolean bIsNavigationAction, ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {bIsNavigationAction, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionEditItem--(boolean,ClipboardPage)", actualArgs);
}

/**
 * Unlike pzActionEditItem, the action page pgActionAPI comes first and the flag second. The array
 * order pgActionAPI, boxed flag, pyGenJava mirrors the key (ClipboardPage,boolean,ClipboardPage).
 * The two pages share a type, so swapping them would not be caught by the compiler and would leave
 * the key unchanged.
 */
public static final void pzActionListSetFocus(ClipboardPage pgActionAPI, boolean bIsNavigationAction, ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgActionAPI, bIsNavigationAction, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionListSetFocus--(ClipboardPage,boolean,ClipboardPage)", actualArgs);
}

/**
 * Identical in parameters and flow to pzActionEditItem, with only the function name in the key
 * differing. The resolved function is declared void, so nothing comes back.
 */
public static final void pzActionLogOff(boolean bIsNavigationAction, ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {bIsNavigationAction, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionLogOff--(boolean,ClipboardPage)", actualArgs);
}

/**
 * Takes a boxed flag and two pages, pyGenJava first and cellPage second, in the same order as the
 * metadata's name/type pairs. Both pages are ClipboardPage, so position is the only thing that
 * distinguishes them in the array.
 */
public static final void pzActionPostValue(boolean bIsNavigationAction, ClipboardPage pyGenJava, ClipboardPage cellPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {bIsNavigationAction, pyGenJava, cellPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionPostValue--(boolean,ClipboardPage,ClipboardPage)", actualArgs);
}

/**
 * Same shape as pzActionEditItem: a boxed flag and one page under a void key, with the result
 * discarded.
 */
public static final void pzActionViewAttachments(boolean bIsNavigationAction, ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {bIsNavigationAction, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionViewAttachments--(boolean,ClipboardPage)", actualArgs);
}

/**
 * The last of the four wrappers taking (boolean,ClipboardPage). Its key and flow match
 * pzActionViewAttachments except for the function name.
 */
public static final void pzActionViewHistory(boolean bIsNavigationAction, ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {bIsNavigationAction, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionViewHistory--(boolean,ClipboardPage)", actualArgs);
}

/**
 * This is the largest of three pzAddMessages overloads, which take one, two and three parameters.
 * Java picks an overload at compile time by argument count, and each overload sends its own key,
 * so each reaches its own implementing class. Here the StreamBuilderToolKit is followed by two
 * Strings, layoutFormatType and isReadOnly. isReadOnly is declared String rather than boolean and
 * is forwarded without conversion.
 */
public static final void pzAddMessages(StreamBuilderToolKit tools, java.lang.String layoutFormatType, java.lang.String isReadOnly) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// layoutFormatType and isReadOnly are both Strings, so only their order separates them. The
	// key (StreamBuilderToolKit,String,String) cannot catch a swap.
	Object[] actualArgs = new Object[] {tools, layoutFormatType, isReadOnly};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzAddMessages--(StreamBuilderToolKit,String,String)", actualArgs);
}

/**
 * The int countDots is autoboxed when stored, so a countDots of 2 goes in as Integer.valueOf(2).
 * The metadata still lists int.class for it, not Integer.class.
 */
public static final String pzBehaviorPropertiesCount(ClipboardProperty behaviorProps, int countDots) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {behaviorProps, countDots};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzBehaviorPropertiesCount--(ClipboardProperty,int)", actualArgs);
	// The cast lets a null result through as null, and any result that is not a String throws
	// ClassCastException here.
	return (String) pzReturnValue;
}

/**
 * The three-argument overload; the four-argument one adds isUsedInClient after isGridRrepeat. The
 * keys end in boolean) and boolean,boolean) respectively, so Java's arity-based choice leads to
 * two different implementing classes. propRefList is a raw java.util.List, so the compiler checks
 * nothing about its elements.
 */
public static final String pzControlActionTokenizer(String propertyName, java.util.List propRefList, boolean isGridRrepeat) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {propertyName, propRefList, isGridRrepeat};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzControlActionTokenizer--(String,List,boolean)", actualArgs);
	// A null result passes through as null, so callers that dereference the returned String must
	// check it first.
	return (String) pzReturnValue;
}

/**
 * Both flags are boxed, with isGridRrepeat placed ahead of isUsedInClient in the array, the key
 * and the metadata pairs alike. Because the two share a type, that agreement rests only on the
 * wrapper's ordering.
 */
public static final String pzControlActionTokenizer(String propertyName, java.util.List propRefList, boolean isGridRrepeat, boolean isUsedInClient) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {propertyName, propRefList, isGridRrepeat, isUsedInClient};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzControlActionTokenizer--(String,List,boolean,boolean)", actualArgs);
	// Same cast as the three-argument overload: null comes back as null, and a non-String result
	// throws ClassCastException.
	return (String) pzReturnValue;
}

/**
 * Forwards a ClipboardProperty and a String under key
 * pzEnabledSkipLocalization--(ClipboardProperty,String) and returns a primitive boolean. The
 * metadata spells both parameter types fully qualified in its pairs, while the key keeps simple
 * names.
 */
public static final boolean pzEnabledSkipLocalization(com.lanritec.belvarex.pub.clipboard.ClipboardProperty cellProp, java.lang.String propName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cellProp, propName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzEnabledSkipLocalization--(ClipboardProperty,String)", actualArgs);
	// The result is cast to Boolean, then unboxed. Boolean.TRUE gives true; null throws
	// NullPointerException, and a non-Boolean throws ClassCastException. The wrapper catches
	// neither.
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Forwards four objects in order: srcPage, destPageName, the IAssemblyStreamSupport stream and the
 * PublicAPI tools. None is checked for null before the call. The key is
 * pzGenerateChartCopyPage--(ClipboardPage,String,IAssemblyStreamSupport,PublicAPI).
 */
public static final void pzGenerateChartCopyPage(ClipboardPage srcPage, String destPageName, IAssemblyStreamSupport stream, PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {srcPage, destPageName, stream, tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzGenerateChartCopyPage--(ClipboardPage,String,IAssemblyStreamSupport,PublicAPI)", actualArgs);
}

/**
 * aDocument is a StringBuffer, and the array holds the caller's own buffer rather than a copy, so
 * anything the resolved function appends ends up in the caller's buffer. The layout cellPage,
 * modePage, aDocument, bLocalize, pyGenJava is shared by pzGenerateDatePicker, pzGenerateIcon,
 * pzGenerateLinkOrButton, pzGenerateChart and pzGenerateCheckbox.
 */
public static final void pzGenerateMenu(ClipboardPage cellPage, ClipboardPage modePage, StringBuffer aDocument, boolean bLocalize, ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// The three pages are separated only by position. The compiler would accept cellPage and
	// modePage swapped, since both are ClipboardPage.
	Object[] actualArgs = new Object[] {cellPage, modePage, aDocument, bLocalize, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzGenerateMenu--(ClipboardPage,ClipboardPage,StringBuffer,boolean,ClipboardPage)", actualArgs);
}

/**
 * A single-argument wrapper whose only value sent is the IAssemblyStreamSupport. The metadata
 * declares it void, so nothing is returned.
 */
public static final void pzGenerateMenuScripts(IAssemblyStreamSupport assembler) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {assembler};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzGenerateMenuScripts--(IAssemblyStreamSupport)", actualArgs);
}

/**
 * The first parameter's type, PegaStreamAPI, comes from a priv runtime package. pzUseResearch is
 * boxed to Boolean in the second slot. The key is pzGetActiveValue--(PegaStreamAPI,boolean).
 */
public static final String pzGetActiveValue(PegaStreamAPI pzStreamModel, boolean pzUseResearch) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pzStreamModel, pzUseResearch};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzGetActiveValue--(PegaStreamAPI,boolean)", actualArgs);
	// The String cast passes null through. A result of another type throws ClassCastException at
	// this line rather than inside the resolved function.
	return (String) pzReturnValue;
}

/**
 * Returns a primitive int by casting the result to Integer and unboxing it. An Integer 4 yields 4.
 * A null throws NullPointerException, and a Long or Short throws ClassCastException rather than
 * being converted.
 */
public static final int pzGetLastVisibleMenuItemIndex(ClipboardProperty cp_Elements) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cp_Elements};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzGetLastVisibleMenuItemIndex--(ClipboardProperty)", actualArgs);
	return ((Integer) pzReturnValue).intValue();
}

/**
 * Forwards a ClipboardProperty and the String pageName and returns a String. This is a separate
 * function from pzGetPropertyClass, not an overload, since the names differ.
 */
public static final String pzGetPageClass(com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_thisCell, String pageName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cp_thisCell, pageName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzGetPageClass--(ClipboardProperty,String)", actualArgs);
	// A null result reaches the caller as null; only a non-String result fails, with
	// ClassCastException.
	return (String) pzReturnValue;
}

/**
 * Takes only the ClipboardProperty, under key pzGetPropertyClass--(ClipboardProperty). Its result
 * goes through the same String cast as pzGetPageClass.
 */
public static final String pzGetPropertyClass(ClipboardProperty cp_thisCell) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cp_thisCell};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzGetPropertyClass--(ClipboardProperty)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Shares its first two parameter types with pzControlActionTokenizer but is a separately named
 * function without the boolean flags. Its key is pzGridActionTokenizer--(String,List), and
 * propRefList is again a raw List.
 */
public static final String pzGridActionTokenizer(String propertyName, java.util.List propRefList) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {propertyName, propRefList};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzGridActionTokenizer--(String,List)", actualArgs);
	// The result is cast to String, so null passes through unchanged.
	return (String) pzReturnValue;
}

/**
 * modePage is forwarded as is and bIsGrid is boxed. The function returns a primitive boolean, so
 * the result goes through the same cast-and-unbox path as pzEnabledSkipLocalization.
 */
public static final boolean pzHasRefreshableAction(ClipboardPage modePage, boolean bIsGrid) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {modePage, bIsGrid};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzHasRefreshableAction--(ClipboardPage,boolean)", actualArgs);
	// If the resolved function yields null, this unboxing throws NullPointerException before the
	// caller sees any value.
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Returns a boxed Boolean, matching Boolean.class in the metadata. The result is cast but not
 * unboxed, so a null from the resolved function reaches the caller as null, and a caller that
 * unboxes it must check first.
 */
public static final Boolean pzIsNavNodeLevelDeferLoaded(String navName, String navClass, ClipboardPage pgParentRule) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// navName and navClass are both Strings, so their order in the array and the key
	// (String,String,ClipboardPage) is the only thing keeping them apart.
	Object[] actualArgs = new Object[] {navName, navClass, pgParentRule};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzIsNavNodeLevelDeferLoaded--(String,String,ClipboardPage)", actualArgs);
	return (Boolean) pzReturnValue;
}

/**
 * A one-page function with its own key, pzIsNavNodeLevelDeferLoadedInner--(ClipboardPage), not an
 * overload of pzIsNavNodeLevelDeferLoaded. Like that function, it returns a boxed Boolean that may
 * be null.
 */
public static final Boolean pzIsNavNodeLevelDeferLoadedInner(ClipboardPage pg_item) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pg_item};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzIsNavNodeLevelDeferLoadedInner--(ClipboardPage)", actualArgs);
	return (Boolean) pzReturnValue;
}

/**
 * Same parameter list and boxed Boolean return as pzIsNavNodeLevelDeferLoaded. Only the function
 * name in the key differs, so the two reach different implementing classes.
 */
public static final Boolean pzIsNavTypeCustom(String navName, String navClass, ClipboardPage pgParentRule) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {navName, navClass, pgParentRule};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzIsNavTypeCustom--(String,String,ClipboardPage)", actualArgs);
	// Cast only, with no unboxing, so null passes through to the caller.
	return (Boolean) pzReturnValue;
}

/**
 * The single-page companion to pzIsNavTypeCustom, with its own key. Its Boolean result is handed
 * back boxed and may be null.
 */
public static final Boolean pzIsNavTypeCustomInner(ClipboardPage pg_item) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pg_item};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzIsNavTypeCustomInner--(ClipboardPage)", actualArgs);
	return (Boolean) pzReturnValue;
}

/**
 * Takes a ClipboardProperty and returns a primitive boolean. Unlike the boxed pzIsNav wrappers, a
 * null result here throws NullPointerException at the unboxing step.
 */
public static final boolean pzIsSubMenuVisible(com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_elements) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cp_elements};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzIsSubMenuVisible--(ClipboardProperty)", actualArgs);
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * The parameter named parametersPage is a ClipboardProperty, not a ClipboardPage, and the key says
 * ClipboardProperty to match. The function is void, so nothing is returned.
 */
public static final void pzMenuProcessParams(com.lanritec.belvarex.pub.clipboard.ClipboardProperty parametersPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {parametersPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzMenuProcessParams--(ClipboardProperty)", actualArgs);
}

/**
 * Forwards two pages, the boxed mergeBehaviors flag and outputPageName. It returns the
 * ClipboardPage the resolved function yields, so what comes back is whatever that function returns
 * and may be null.
 */
public static final ClipboardPage pzMergeControlPages(ClipboardPage sourcePage, ClipboardPage mergePage, boolean mergeBehaviors, String outputPageName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// sourcePage and mergePage are both ClipboardPage, so swapping them would still match the key
	// pzMergeControlPages--(ClipboardPage,ClipboardPage,boolean,String).
	Object[] actualArgs = new Object[] {sourcePage, mergePage, mergeBehaviors, outputPageName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzMergeControlPages--(ClipboardPage,ClipboardPage,boolean,String)", actualArgs);
	// The cast passes null through and throws ClassCastException for any result that is not a
	// ClipboardPage.
	return (ClipboardPage) pzReturnValue;
}

/**
 * Sends cellPage and a FirstUseAssembler under a void key. The assembler object is the caller's
 * own, so any state change the resolved function makes in it is visible afterwards.
 */
public static final void pzPackageHostSection(ClipboardPage cellPage, FirstUseAssembler assembler) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cellPage, assembler};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzPackageHostSection--(ClipboardPage,FirstUseAssembler)", actualArgs);
}

/**
 * Takes one page and returns a String by cast, so null passes through. The key is
 * pzRuntimeChartGetLibraryName--(ClipboardPage).
 */
public static final String pzRuntimeChartGetLibraryName(ClipboardPage cbpChartControlMetaDataPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cbpChartControlMetaDataPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzRuntimeChartGetLibraryName--(ClipboardPage)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * One String in, one String out. A null testString is forwarded as null, since the wrapper does no
 * checking of its own.
 */
public static final String pzScriptTagFormatting(String testString) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {testString};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzScriptTagFormatting--(String)", actualArgs);
	// A null result comes back as null, and a non-String result throws ClassCastException.
	return (String) pzReturnValue;
}

/**
 * Same shape as pzScriptTagFormatting: the input String goes into a one-element array and the
 * result is cast to String. Only the function name in the key differs.
 */
public static final String pzURLEncodeString(String inputString) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {inputString};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzURLEncodeString--(String)", actualArgs);
	return (String) pzReturnValue;
}


/**
 * Five arguments: pgActionAPI, the boxed flags ignoreDirty and bIsNavigationAction, pyGenJava and
 * conditionBuffer. The two flags are adjacent and share a type, so their order is the only thing
 * separating them. conditionBuffer is the caller's own StringBuffer, passed by reference.
 */
public static final void pzActionCancel(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, boolean ignoreDirty, boolean bIsNavigationAction, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava, StringBuffer conditionBuffer) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// With ignoreDirty true and bIsNavigationAction false, slots one and two hold Boolean.TRUE and
	// Boolean.FALSE, counting from zero.
	Object[] actualArgs = new Object[] {pgActionAPI, ignoreDirty, bIsNavigationAction, pyGenJava, conditionBuffer};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionCancel--(ClipboardPage,boolean,boolean,ClipboardPage,StringBuffer)", actualArgs);
}

/**
 * The three-argument overload; the four-argument one appends cellPage. Java chooses between them
 * by arity, and the keys differ, so the two reach different implementing classes.
 */
public static final void pzActionLocalAction(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, boolean bIsNavigationAction, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgActionAPI, bIsNavigationAction, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionLocalAction--(ClipboardPage,boolean,ClipboardPage)", actualArgs);
}

/**
 * Adds cellPage at the end. With three ClipboardPage parameters (pgActionAPI, pyGenJava and
 * cellPage), only their positions in the array and key distinguish them.
 */
public static final void pzActionLocalAction(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, boolean bIsNavigationAction, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgActionAPI, bIsNavigationAction, pyGenJava, cellPage};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionLocalAction--(ClipboardPage,boolean,ClipboardPage,ClipboardPage)", actualArgs);
}

/**
 * The two-parameter pzAddMessages overload: the tool kit and layoutFormatType, without isReadOnly.
 * Its key is pzAddMessages--(StreamBuilderToolKit,String).
 */
public static final void pzAddMessages(com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit tools, java.lang.String layoutFormatType) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, layoutFormatType};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzAddMessages--(StreamBuilderToolKit,String)", actualArgs);
}

/**
 * The one-parameter pzAddMessages overload, which sends only the StreamBuilderToolKit under key
 * pzAddMessages--(StreamBuilderToolKit).
 */
public static final void pzAddMessages(com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzAddMessages--(StreamBuilderToolKit)", actualArgs);
}

/**
 * Takes a ClipboardProperty, not a page, and returns a ClipboardPage. The result is cast, so null
 * passes through and any other type throws ClassCastException.
 */
public static final com.lanritec.belvarex.pub.clipboard.ClipboardPage pzCheckAutoGenControl(com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_thisCell) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cp_thisCell};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzCheckAutoGenControl--(ClipboardProperty)", actualArgs);
	return (com.lanritec.belvarex.pub.clipboard.ClipboardPage) pzReturnValue;
}

/**
 * whenCondition is a String here, whereas pzBuildParameterPage takes a StringBuffer of the same
 * name. It is forwarded untouched, along with cellPage, the stream and the tools.
 */
public static final void pzGenerateCellRefreshDiv(String whenCondition, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport stream, com.lanritec.belvarex.pub.runtime.PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// Each of the four slots has a different type, so the array order must match the key
	// (String,ClipboardPage,IAssemblyStreamSupport,PublicAPI) for the types to line up with the
	// metadata.
	Object[] actualArgs = new Object[] {whenCondition, cellPage, stream, tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzGenerateCellRefreshDiv--(String,ClipboardPage,IAssemblyStreamSupport,PublicAPI)", actualArgs);
}

/**
 * The last parameter is a boxed Boolean, unlike the primitive flags elsewhere, so it may be null;
 * it is stored as given, and the metadata lists Boolean.class for it. The function returns a
 * StringBuffer by cast, separate from the aDocument buffer passed in.
 */
public static final StringBuffer pzGenerateCondition(com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_behavior, String strReadOnly, String strReadOnlyCondition, String strRequired, StringBuffer aDocument, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava, Boolean bOptimizeGrid) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// strReadOnly, strReadOnlyCondition and strRequired are three adjacent Strings, so only their
	// order tells them apart. A swap would still match the key.
	Object[] actualArgs = new Object[] {pg_behavior, strReadOnly, strReadOnlyCondition, strRequired, aDocument, pyGenJava, bOptimizeGrid};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzGenerateCondition--(ClipboardPage,String,String,String,StringBuffer,ClipboardPage,Boolean)", actualArgs);
	// A null result passes through, and a result that is not a StringBuffer throws
	// ClassCastException.
	return (StringBuffer) pzReturnValue;
}

/**
 * Here the StringBuffer comes first, ahead of the pages pg_thisCell and pyGenJava, whereas most
 * generator wrappers here take the cell page first. The key
 * (StringBuffer,ClipboardPage,ClipboardPage) records this order.
 */
public static final void pzGenerateControlClientEvent(StringBuffer aDocument, com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_thisCell, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {aDocument, pg_thisCell, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzGenerateControlClientEvent--(StringBuffer,ClipboardPage,ClipboardPage)", actualArgs);
}

/**
 * Two pages, then the Strings fieldName and fieldProp, then pyGenJava. The two Strings share a
 * type, and so do the three pages, so only position keeps each group apart.
 */
public static final void pzGenerateFieldValueApi(com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage modePage, String fieldName, String fieldProp, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cellPage, modePage, fieldName, fieldProp, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzGenerateFieldValueApi--(ClipboardPage,ClipboardPage,String,String,ClipboardPage)", actualArgs);
}

/**
 * The four-parameter pzGenerateFormat overload. The seven-parameter one inserts cellPage after
 * value and adds pyGenJava and isVTableEnabled at the end. Java distinguishes them by arity, and
 * each key leads to its own implementing class.
 */
public static final void pzGenerateFormat(String value, com.lanritec.belvarex.pub.clipboard.ClipboardPage modePage, StringBuffer aDocument, boolean bLocalize) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {value, modePage, aDocument, bLocalize};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzGenerateFormat--(String,ClipboardPage,StringBuffer,boolean)", actualArgs);
}

/**
 * Has no bLocalize flag, unlike the neighbouring generator wrappers. It sends cellPage, modePage,
 * the caller's aDocument buffer and pyGenJava under a void key.
 */
public static final void pzGenerateHidden(com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage modePage, StringBuffer aDocument, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cellPage, modePage, aDocument, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzGenerateHidden--(ClipboardPage,ClipboardPage,StringBuffer,ClipboardPage)", actualArgs);
}

/**
 * Receives the caller's StringBuffer and also returns a String. The buffer is shared by reference,
 * and the returned String comes back by cast, with null passing through. Its second page is named
 * readOnlyModePage, but its type is plain ClipboardPage.
 */
public static final String pzGetControlsFormat(com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage readOnlyModePage, StringBuffer aDocument, boolean bLocalize, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cellPage, readOnlyModePage, aDocument, bLocalize, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzGetControlsFormat--(ClipboardPage,ClipboardPage,StringBuffer,boolean,ClipboardPage)", actualArgs);
	// The returned String is separate from aDocument; whatever the resolved function appends to
	// the buffer stays in the buffer either way.
	return (String) pzReturnValue;
}

/**
 * Sends pgActionAPI, pyGenJava and the caller's conditionBuffer under a void key. The buffer is
 * passed by reference, not copied.
 */
public static final void pzSetMobileTransition(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava, StringBuffer conditionBuffer) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgActionAPI, pyGenJava, conditionBuffer};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzSetMobileTransition--(ClipboardPage,ClipboardPage,StringBuffer)", actualArgs);
}

/**
 * Forwards propName and fieldValue, both Strings, then cellPage and the PublicAPI tools. The
 * function is void, so it returns nothing even when given a value to check.
 */
public static final void pzValidateFieldValue(String propName, String fieldValue, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, com.lanritec.belvarex.pub.runtime.PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// propName comes before fieldValue in the array and in the key
	// (String,String,ClipboardPage,PublicAPI), and the compiler cannot catch those two being
	// swapped.
	Object[] actualArgs = new Object[] {propName, fieldValue, cellPage, tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)", actualArgs);
}

/**
 * The nine-parameter pzActionAppendJsonValue overload; the ten-parameter one adds a second Gson
 * JsonObject. The JsonObject is passed by reference, so changes made to it by the resolved
 * function are visible to the caller. bIsGrid, bIsRowAction and, after the raw List,
 * bRunTimeEvaluation are boxed.
 */
public static final void pzActionAppendJsonValue(String strConfigValue, String strConfigName, com.google.gson.JsonObject jObject, com.lanritec.belvarex.pub.clipboard.ClipboardPage cpSubparamsPage, boolean bIsGrid, boolean bIsRowAction, java.util.List lpropRef, boolean bRunTimeEvaluation, com.lanritec.belvarex.pub.generator.FirstUseAssembler fuaTrack) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// For bIsGrid true, bIsRowAction false and bRunTimeEvaluation true, slots four, five and seven
	// hold Boolean.TRUE, Boolean.FALSE and Boolean.TRUE, counting from zero.
	Object[] actualArgs = new Object[] {strConfigValue, strConfigName, jObject, cpSubparamsPage, bIsGrid, bIsRowAction, lpropRef, bRunTimeEvaluation, fuaTrack};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionAppendJsonValue--(String,String,JsonObject,ClipboardPage,boolean,boolean,List,boolean,FirstUseAssembler)", actualArgs);
}

/**
 * The eight-parameter pzActionCreateNewWork overload; the nine-parameter one appends
 * conditionBuffer. Here pzAuto sits between propRefList and pyGenJava. pzActionRefresh and
 * pzActionRunDataTransform put it last instead, so argument lists cannot be copied between these
 * wrappers blindly.
 */
public static final void pzActionCreateNewWork(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, java.util.List propRefList, com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime pzAuto, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// bIsRowAction, bIsGrid and bIsNavigationAction are boxed in that order, and only their
	// positions separate them.
	Object[] actualArgs = new Object[] {pgActionAPI, cellPage, bIsRowAction, bIsGrid, bIsNavigationAction, propRefList, pzAuto, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionCreateNewWork--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,IAutoStreamRuntime,ClipboardPage)", actualArgs);
}

/**
 * The nine-parameter overload adds the caller's conditionBuffer last. Its key ends in
 * StringBuffer), which keeps it distinct from the eight-parameter key even though the shared
 * prefix is identical.
 */
public static final void pzActionCreateNewWork(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, java.util.List propRefList, com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime pzAuto, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava, StringBuffer conditionBuffer) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgActionAPI, cellPage, bIsRowAction, bIsGrid, bIsNavigationAction, propRefList, pzAuto, pyGenJava, conditionBuffer};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionCreateNewWork--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,IAutoStreamRuntime,ClipboardPage,StringBuffer)", actualArgs);
}

/**
 * Uses the seven-parameter action layout: action page, cell page, bIsRowAction, bIsGrid,
 * bIsNavigationAction, propRefList, pyGenJava. The same layout is used by pzActionOpenUrlInWindow,
 * pzActionReportDefinition, pzActionShowHarness, pzActionShowMenu, pzActionLaunchFlowInModal,
 * pzActionOpenLanding, pzActionOpenRuleByClassAndName and pzActionOpenWizard.
 */
public static final void pzActionOpenRule(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, java.util.List propRefList, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// For a row action in a grid outside navigation, slots two to four hold Boolean.TRUE,
	// Boolean.TRUE and Boolean.FALSE, counting from zero.
	Object[] actualArgs = new Object[] {pgActionAPI, cellPage, bIsRowAction, bIsGrid, bIsNavigationAction, propRefList, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionOpenRule--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage)", actualArgs);
}

/**
 * Same seven-parameter layout and flow as pzActionOpenRule; only the function name in the key
 * differs.
 */
public static final void pzActionOpenUrlInWindow(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, java.util.List propRefList, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgActionAPI, cellPage, bIsRowAction, bIsGrid, bIsNavigationAction, propRefList, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionOpenUrlInWindow--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage)", actualArgs);
}

/**
 * Same seven-parameter layout as pzActionOpenRule. The three booleans are boxed, and the raw
 * propRefList travels unchecked.
 */
public static final void pzActionReportDefinition(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, java.util.List propRefList, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgActionAPI, cellPage, bIsRowAction, bIsGrid, bIsNavigationAction, propRefList, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionReportDefinition--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage)", actualArgs);
}

/**
 * Has the same types as pzActionOpenRule, but the three booleans are bIsGrid, bIsLayoutActions and
 * bIsNavigationAction, with no bIsRowAction. Arguments copied from a pzActionOpenRule call would
 * put the row flag into bIsGrid without any error, since all three are boolean.
 */
public static final void pzActionSetValue(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsGrid, boolean bIsLayoutActions, boolean bIsNavigationAction, java.util.List propRefList, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgActionAPI, cellPage, bIsGrid, bIsLayoutActions, bIsNavigationAction, propRefList, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionSetValue--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage)", actualArgs);
}

/**
 * The seven-parameter pzActionShowHarness overload; the eight-parameter one adds conditionBuffer
 * at the end. The two keys differ only by that trailing StringBuffer.
 */
public static final void pzActionShowHarness(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, java.util.List propRefList, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgActionAPI, cellPage, bIsRowAction, bIsGrid, bIsNavigationAction, propRefList, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionShowHarness--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage)", actualArgs);
}

/**
 * Adds the caller's conditionBuffer, passed by reference. Java picks this overload whenever eight
 * arguments are given.
 */
public static final void pzActionShowHarness(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, java.util.List propRefList, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava, StringBuffer conditionBuffer) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgActionAPI, cellPage, bIsRowAction, bIsGrid, bIsNavigationAction, propRefList, pyGenJava, conditionBuffer};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionShowHarness--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage,StringBuffer)", actualArgs);
}

/**
 * Same seven-parameter layout as pzActionOpenRule, sent under its own key. The result is
 * discarded, since the function is void.
 */
public static final void pzActionShowMenu(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, java.util.List propRefList, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgActionAPI, cellPage, bIsRowAction, bIsGrid, bIsNavigationAction, propRefList, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionShowMenu--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage)", actualArgs);
}

/**
 * The eight-parameter pzActionSmartInfo overload. It adds bLocalize as a fourth boolean after
 * bIsNavigationAction, and the nine-parameter overload appends pzAuto to this list.
 */
public static final void pzActionSmartInfo(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, boolean bLocalize, java.util.List propRefList, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// Four adjacent-in-spirit booleans (bIsRowAction, bIsGrid, bIsNavigationAction and bLocalize)
	// sit in slots two to five, counting from zero. Only order separates them.
	Object[] actualArgs = new Object[] {pgActionAPI, cellPage, bIsRowAction, bIsGrid, bIsNavigationAction, bLocalize, propRefList, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionSmartInfo--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,boolean,List,ClipboardPage)", actualArgs);
}

/**
 * Takes four Strings after the tool kit: pyOnInput, pyEditValidate, pyStringType and
 * validationString. All four share a type, so only their position in the array and the key
 * (StreamBuilderToolKit,String,String,String,String) tells them apart.
 */
public static final void pzAddClientValidation(com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit tools, String pyOnInput, String pyEditValidate, String pyStringType, String validationString) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, pyOnInput, pyEditValidate, pyStringType, validationString};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzAddClientValidation--(StreamBuilderToolKit,String,String,String,String)", actualArgs);
}

/**
 * Takes one page followed by three booleans, bLocalize, bIsGrid and bIsDeferLoad, each boxed in
 * that order. A caller that swaps two of them still matches the key
 * pzAppendMenuNodesCtx--(ClipboardPage,boolean,boolean,boolean).
 */
public static final void pzAppendMenuNodesCtx(com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_item, boolean bLocalize, boolean bIsGrid, boolean bIsDeferLoad) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pg_item, bLocalize, bIsGrid, bIsDeferLoad};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzAppendMenuNodesCtx--(ClipboardPage,boolean,boolean,boolean)", actualArgs);
}

/**
 * Interleaves its types: ClipboardProperty, boolean, List, boolean, two pages, boolean,
 * FirstUseAssembler. The array must follow exactly that order, since bIsNavigationAction, bIsGrid
 * and bIsRowAction are spread out rather than grouped as in the action wrappers.
 */
public static final void pzBuildDTAction(com.lanritec.belvarex.pub.clipboard.ClipboardProperty clipboardProperty, boolean bIsNavigationAction, java.util.List propRefList, boolean bIsGrid, com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsRowAction, com.lanritec.belvarex.pub.generator.FirstUseAssembler assembler) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {clipboardProperty, bIsNavigationAction, propRefList, bIsGrid, pgActionAPI, cellPage, bIsRowAction, assembler};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzBuildDTAction--(ClipboardProperty,boolean,List,boolean,ClipboardPage,ClipboardPage,boolean,FirstUseAssembler)", actualArgs);
}

/**
 * Returns a primitive boolean. It receives paramList as a ClipboardProperty, the String
 * paramPageName, the caller's whenCondition buffer, cellPage, an IAssemblyStreamSupport and a
 * PublicAPI. A null result throws NullPointerException when unboxed.
 */
public static final boolean pzBuildParameterPage(com.lanritec.belvarex.pub.clipboard.ClipboardProperty paramList, String paramPageName, StringBuffer whenCondition, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport assembler, com.lanritec.belvarex.pub.runtime.PublicAPI tools) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {paramList, paramPageName, whenCondition, cellPage, assembler, tools};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzBuildParameterPage--(ClipboardProperty,String,StringBuffer,ClipboardPage,IAssemblyStreamSupport,PublicAPI)", actualArgs);
	// The cast and unbox turn Boolean.FALSE into false. A result of any other type throws
	// ClassCastException here.
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * Has no StringBuffer, unlike the other generator wrappers. It sends cellPage, modePage, the boxed
 * bLocalize and pyGenJava under a void key.
 */
public static final void pzGenerateControlAction(com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage modePage, boolean bLocalize, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cellPage, modePage, bLocalize, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzGenerateControlAction--(ClipboardPage,ClipboardPage,boolean,ClipboardPage)", actualArgs);
}

/**
 * Uses the shared generator layout (cellPage, modePage, aDocument, bLocalize, pyGenJava). The
 * caller's aDocument buffer is passed by reference.
 */
public static final void pzGenerateDatePicker(com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage modePage, StringBuffer aDocument, boolean bLocalize, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cellPage, modePage, aDocument, bLocalize, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzGenerateDatePicker--(ClipboardPage,ClipboardPage,StringBuffer,boolean,ClipboardPage)", actualArgs);
}

/**
 * Takes one page, the boxed bLocalize and pyGenJava, and returns a String by cast, so a null
 * result passes through.
 */
public static final String pzGenerateGridActions(com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_GridRepeatSectionBody, boolean bLocalize, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pg_GridRepeatSectionBody, bLocalize, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzGenerateGridActions--(ClipboardPage,boolean,ClipboardPage)", actualArgs);
	return (String) pzReturnValue;
}

/**
 * Same generator layout and flow as pzGenerateDatePicker, under its own key.
 */
public static final void pzGenerateIcon(com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage modePage, StringBuffer aDocument, boolean bLocalize, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cellPage, modePage, aDocument, bLocalize, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzGenerateIcon--(ClipboardPage,ClipboardPage,StringBuffer,boolean,ClipboardPage)", actualArgs);
}

/**
 * Same generator layout again; the key differs from pzGenerateIcon only by function name.
 */
public static final void pzGenerateLinkOrButton(com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage modePage, StringBuffer aDocument, boolean bLocalize, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cellPage, modePage, aDocument, bLocalize, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzGenerateLinkOrButton--(ClipboardPage,ClipboardPage,StringBuffer,boolean,ClipboardPage)", actualArgs);
}

/**
 * Puts the IAutoStreamRuntime pzAuto second, after behaviorPage, followed by the boxed bLocalize
 * and bIsGrid and the String pyRefreshLayout. The key
 * pzGenerateMenuAction--(ClipboardPage,IAutoStreamRuntime,boolean,boolean,String) records that
 * order.
 */
public static final void pzGenerateMenuAction(com.lanritec.belvarex.pub.clipboard.ClipboardPage behaviorPage, com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime pzAuto, boolean bLocalize, boolean bIsGrid, String pyRefreshLayout) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {behaviorPage, pzAuto, bLocalize, bIsGrid, pyRefreshLayout};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzGenerateMenuAction--(ClipboardPage,IAutoStreamRuntime,boolean,boolean,String)", actualArgs);
}

/**
 * The thirteen-parameter pzActionAppendValue overload. The four overloads take 6, 12, 13 and 14
 * parameters, and Java picks one by arity. This one is the twelve-parameter list plus bLocalize
 * just before the assembler. actionRequest is an IActionRequest from a priv runtime package.
 */
public static final void pzActionAppendValue(java.lang.String configValue, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsGrid, boolean bIsRowAction, java.util.List propRefList, boolean isUsedInClient, boolean bURLencode, boolean bRegisterParam, com.lanritec.belvarex.priv.runtime.IActionRequest actionRequest, java.lang.String actionRequestName, java.lang.String paramName, boolean bLocalize, com.lanritec.belvarex.pub.generator.FirstUseAssembler assembler) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// Five booleans are boxed here: bIsGrid, bIsRowAction, isUsedInClient, bURLencode and
	// bRegisterParam, plus bLocalize near the end. actionRequestName and paramName are adjacent
	// Strings, so only order separates them.
	Object[] actualArgs = new Object[] {configValue, cellPage, bIsGrid, bIsRowAction, propRefList, isUsedInClient, bURLencode, bRegisterParam, actionRequest, actionRequestName, paramName, bLocalize, assembler};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionAppendValue--(String,ClipboardPage,boolean,boolean,List,boolean,boolean,boolean,IActionRequest,String,String,boolean,FirstUseAssembler)", actualArgs);
}

/**
 * The six-parameter pzActionAppendValue overload, the smallest: configValue, cellPage, the boxed
 * bIsGrid and bIsRowAction, the raw propRefList and the assembler. Its key ends in
 * List,FirstUseAssembler).
 */
public static final void pzActionAppendValue(java.lang.String configValue, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsGrid, boolean bIsRowAction, java.util.List propRefList, com.lanritec.belvarex.pub.generator.FirstUseAssembler assembler) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {configValue, cellPage, bIsGrid, bIsRowAction, propRefList, assembler};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionAppendValue--(String,ClipboardPage,boolean,boolean,List,FirstUseAssembler)", actualArgs);
}

/**
 * The twelve-parameter overload, matching the thirteen-parameter one without bLocalize. Its key
 * ends in String,String,FirstUseAssembler), while the thirteen-parameter key has boolean before
 * FirstUseAssembler.
 */
public static final void pzActionAppendValue(java.lang.String configValue, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsGrid, boolean bIsRowAction, java.util.List propRefList, boolean isUsedInClient, boolean bURLencode, boolean bRegisterParam, com.lanritec.belvarex.priv.runtime.IActionRequest actionRequest, java.lang.String actionRequestName, java.lang.String paramName, com.lanritec.belvarex.pub.generator.FirstUseAssembler assembler) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {configValue, cellPage, bIsGrid, bIsRowAction, propRefList, isUsedInClient, bURLencode, bRegisterParam, actionRequest, actionRequestName, paramName, assembler};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionAppendValue--(String,ClipboardPage,boolean,boolean,List,boolean,boolean,boolean,IActionRequest,String,String,FirstUseAssembler)", actualArgs);
}

/**
 * Uses the seven-parameter action layout shared with pzActionOpenRule, under its own key.
 */
public static final void pzActionLaunchFlowInModal(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, java.util.List propRefList, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgActionAPI, cellPage, bIsRowAction, bIsGrid, bIsNavigationAction, propRefList, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionLaunchFlowInModal--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage)", actualArgs);
}

/**
 * Same seven-parameter action layout and void result as pzActionOpenRule.
 */
public static final void pzActionOpenLanding(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, java.util.List propRefList, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgActionAPI, cellPage, bIsRowAction, bIsGrid, bIsNavigationAction, propRefList, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionOpenLanding--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage)", actualArgs);
}

/**
 * Same seven-parameter action layout; the long function name in the key has to match the metadata
 * entry's first string exactly.
 */
public static final void pzActionOpenRuleByClassAndName(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, java.util.List propRefList, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgActionAPI, cellPage, bIsRowAction, bIsGrid, bIsNavigationAction, propRefList, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionOpenRuleByClassAndName--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage)", actualArgs);
}

/**
 * Puts pzAuto in the sixth position, between bIsNavigationAction and propRefList. That differs
 * from pzActionCreateNewWork, where it follows propRefList, and from pzActionRefresh, where it
 * comes last. The key lists IAutoStreamRuntime before List accordingly.
 */
public static final void pzActionRunActivity(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime pzAuto, java.util.List propRefList, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// The array order here must follow this wrapper's key, not its neighbours'. Moving pzAuto
	// would still compile, because the array is an Object array.
	Object[] actualArgs = new Object[] {pgActionAPI, cellPage, bIsRowAction, bIsGrid, bIsNavigationAction, pzAuto, propRefList, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionRunActivity--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,IAutoStreamRuntime,List,ClipboardPage)", actualArgs);
}

/**
 * Inserts the String styleFormat between aDocument and bLocalize and adds the boxed
 * isVTableEnabled at the end. Its second page is named readOnlyModePage, and the caller's
 * aDocument buffer is shared by reference.
 */
public static final void pzGenerateCalculatedValue(com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage readOnlyModePage, java.lang.StringBuffer aDocument, java.lang.String styleFormat, boolean bLocalize, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava, boolean isVTableEnabled) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cellPage, readOnlyModePage, aDocument, styleFormat, bLocalize, pyGenJava, isVTableEnabled};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzGenerateCalculatedValue--(ClipboardPage,ClipboardPage,StringBuffer,String,boolean,ClipboardPage,boolean)", actualArgs);
}

/**
 * Same types and order as the shared generator layout, but the pages are named a_pgCell and
 * a_pgRender. The key is
 * pzGenerateDropdown--(ClipboardPage,ClipboardPage,StringBuffer,boolean,ClipboardPage).
 */
public static final void pzGenerateDropdown(com.lanritec.belvarex.pub.clipboard.ClipboardPage a_pgCell, com.lanritec.belvarex.pub.clipboard.ClipboardPage a_pgRender, java.lang.StringBuffer aDocument, boolean bLocalize, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {a_pgCell, a_pgRender, aDocument, bLocalize, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzGenerateDropdown--(ClipboardPage,ClipboardPage,StringBuffer,boolean,ClipboardPage)", actualArgs);
}

/**
 * The ten-parameter pzActionAppendJsonValue overload. It adds propRefJSON, a second Gson
 * JsonObject, after json, and its trailing boolean is isUsedInClient rather than
 * bRunTimeEvaluation. Both JsonObjects travel by reference.
 */
public static final void pzActionAppendJsonValue(java.lang.String configValue, java.lang.String configName, com.google.gson.JsonObject json, com.google.gson.JsonObject propRefJSON, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsGrid, boolean bIsRowAction, java.util.List propRefList, boolean isUsedInClient, com.lanritec.belvarex.pub.generator.FirstUseAssembler assembler) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// json and propRefJSON share a type, so swapping them would still match the key
	// (String,String,JsonObject,JsonObject,...) unnoticed.
	Object[] actualArgs = new Object[] {configValue, configName, json, propRefJSON, cellPage, bIsGrid, bIsRowAction, propRefList, isUsedInClient, assembler};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionAppendJsonValue--(String,String,JsonObject,JsonObject,ClipboardPage,boolean,boolean,List,boolean,FirstUseAssembler)", actualArgs);
}


/**
 * The fourteen-parameter pzActionAppendValue overload. It extends the twelve-parameter list with
 * the String strToAppendTo and the StringBuffer toAppendToObj before the assembler, and its first
 * two parameters are named sCfgProp and rpCellPage. toAppendToObj is the caller's own buffer.
 */
public static final void pzActionAppendValue(java.lang.String sCfgProp, com.lanritec.belvarex.pub.clipboard.ClipboardPage rpCellPage, boolean bIsGrid, boolean bIsRowAction, java.util.List propRefList, boolean isUsedInClient, boolean bURLencode, boolean bRegisterParam, com.lanritec.belvarex.priv.runtime.IActionRequest actionRequest, java.lang.String actionRequestName, java.lang.String paramName, java.lang.String strToAppendTo, java.lang.StringBuffer toAppendToObj, com.lanritec.belvarex.pub.generator.FirstUseAssembler assembler) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// actionRequestName, paramName and strToAppendTo are three adjacent Strings, so only their
	// order in the array tells them apart.
	Object[] actualArgs = new Object[] {sCfgProp, rpCellPage, bIsGrid, bIsRowAction, propRefList, isUsedInClient, bURLencode, bRegisterParam, actionRequest, actionRequestName, paramName, strToAppendTo, toAppendToObj, assembler};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionAppendValue--(String,ClipboardPage,boolean,boolean,List,boolean,boolean,boolean,IActionRequest,String,String,String,StringBuffer,FirstUseAssembler)", actualArgs);
}


/**
 * The nine-parameter pzActionSmartInfo overload, which adds pzAuto after pyGenJava. Java selects
 * it whenever nine arguments are given, and its key ends in IAutoStreamRuntime).
 */
public static final void pzActionSmartInfo(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, boolean bLocalize, java.util.List propRefList, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava, com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime pzAuto) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgActionAPI, cellPage, bIsRowAction, bIsGrid, bIsNavigationAction, bLocalize, propRefList, pyGenJava, pzAuto};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionSmartInfo--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,boolean,List,ClipboardPage,IAutoStreamRuntime)", actualArgs);
}


/**
 * Uses the shared generator layout (cellPage, modePage, aDocument, bLocalize, pyGenJava) under a
 * void key, with aDocument passed by reference.
 */
public static final void pzGenerateChart(com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage modePage, java.lang.StringBuffer aDocument, boolean bLocalize, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cellPage, modePage, aDocument, bLocalize, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzGenerateChart--(ClipboardPage,ClipboardPage,StringBuffer,boolean,ClipboardPage)", actualArgs);
}


/**
 * Orders its arguments pg_thisCell, aDocument, pg_Control, bLocalize, pyGenJava, so the buffer
 * sits between two pages. The key (ClipboardPage,StringBuffer,ClipboardPage,boolean,ClipboardPage)
 * records this layout, which is not the shared generator one.
 */
public static final void pzGenerateControl(com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_thisCell, java.lang.StringBuffer aDocument, com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_Control, boolean bLocalize, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pg_thisCell, aDocument, pg_Control, bLocalize, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzGenerateControl--(ClipboardPage,StringBuffer,ClipboardPage,boolean,ClipboardPage)", actualArgs);
}


/**
 * One of two pzActionInvoke overloads, differing only in the first parameter type: String here,
 * ClipboardPage in the other. A call with a bare null first argument is ambiguous at compile time,
 * because neither type is more specific; the caller has to cast the null to pick one.
 */
public static final void pzActionInvoke(java.lang.String sBehaviorPage, boolean bIsGrid, boolean bIsRowAction, com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime pzAuto, boolean bLocalize) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {sBehaviorPage, bIsGrid, bIsRowAction, pzAuto, bLocalize};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionInvoke--(String,boolean,boolean,IAutoStreamRuntime,boolean)", actualArgs);
}


/**
 * The ClipboardPage overload of pzActionInvoke, with the rest of its parameters the same as the
 * String overload. Its key starts (ClipboardPage, so it resolves to a different implementing
 * class.
 */
public static final void pzActionInvoke(com.lanritec.belvarex.pub.clipboard.ClipboardPage UIAction, boolean bIsGrid, boolean bIsRowAction, com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime pzAuto, boolean bLocalize) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {UIAction, bIsGrid, bIsRowAction, pzAuto, bLocalize};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionInvoke--(ClipboardPage,boolean,boolean,IAutoStreamRuntime,boolean)", actualArgs);
}


/**
 * The only action wrapper that puts pzAuto first, ahead of pgActionAPI. The rest follows the
 * seven-parameter action layout, so the key begins
 * (IAutoStreamRuntime,ClipboardPage,ClipboardPage.
 */
public static final void pzActionOpenWorkByHandle(com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime pzAuto, com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, java.util.List propRefList, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pzAuto, pgActionAPI, cellPage, bIsRowAction, bIsGrid, bIsNavigationAction, propRefList, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionOpenWorkByHandle--(IAutoStreamRuntime,ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage)", actualArgs);
}


/**
 * Has no bIsRowAction. After the two pages come bIsGrid, bIsNavigationAction and the int uniqueID,
 * which is autoboxed: a uniqueID of 7 is stored as Integer.valueOf(7). The metadata lists
 * int.class for that slot.
 */
public static final void pzActionRunScript(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsGrid, boolean bIsNavigationAction, int uniqueID, java.util.List propRefList, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgActionAPI, cellPage, bIsGrid, bIsNavigationAction, uniqueID, propRefList, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionRunScript--(ClipboardPage,ClipboardPage,boolean,boolean,int,List,ClipboardPage)", actualArgs);
}


/**
 * Uses the shared generator layout under its own key; the caller's aDocument is passed by
 * reference.
 */
public static final void pzGenerateCheckbox(com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage modePage, java.lang.StringBuffer aDocument, boolean bLocalize, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {cellPage, modePage, aDocument, bLocalize, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzGenerateCheckbox--(ClipboardPage,ClipboardPage,StringBuffer,boolean,ClipboardPage)", actualArgs);
}


/**
 * The seven-parameter pzGenerateFormat overload, which adds cellPage, pyGenJava and the boxed
 * isVTableEnabled to the four-parameter form. cellPage and modePage are adjacent pages, so only
 * their order distinguishes them.
 */
public static final void pzGenerateFormat(java.lang.String value, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage modePage, java.lang.StringBuffer aDocument, boolean bLocalize, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava, boolean isVTableEnabled) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {value, cellPage, modePage, aDocument, bLocalize, pyGenJava, isVTableEnabled};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzGenerateFormat--(String,ClipboardPage,ClipboardPage,StringBuffer,boolean,ClipboardPage,boolean)", actualArgs);
}


/**
 * Follows the seven-parameter action layout with pzAuto appended last, as pzActionRunDataTransform
 * also does. The key ends in ClipboardPage,IAutoStreamRuntime).
 */
public static final void pzActionRefresh(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, java.util.List propRefList, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava, com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime pzAuto) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgActionAPI, cellPage, bIsRowAction, bIsGrid, bIsNavigationAction, propRefList, pyGenJava, pzAuto};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionRefresh--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage,IAutoStreamRuntime)", actualArgs);
}


/**
 * Sends pgActionAPI, the boxed bIsNavigationAction, pyGenJava, pzAuto and the caller's
 * conditionBuffer. The buffer is passed by reference.
 */
public static final void pzActionFinishAssignment(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, boolean bIsNavigationAction, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava, com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime pzAuto, java.lang.StringBuffer conditionBuffer) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgActionAPI, bIsNavigationAction, pyGenJava, pzAuto, conditionBuffer};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionFinishAssignment--(ClipboardPage,boolean,ClipboardPage,IAutoStreamRuntime,StringBuffer)", actualArgs);
}


/**
 * Same seven-parameter action layout and void flow as pzActionOpenRule, under its own key.
 */
public static final void pzActionOpenWizard(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, java.util.List propRefList, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgActionAPI, cellPage, bIsRowAction, bIsGrid, bIsNavigationAction, propRefList, pyGenJava};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionOpenWizard--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage)", actualArgs);
}


/**
 * The same types in the same order as pzActionRefresh, with pzAuto last. The two keys differ only
 * by function name.
 */
public static final void pzActionRunDataTransform(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage, boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, java.util.List propRefList, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava, com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime pzAuto) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgActionAPI, cellPage, bIsRowAction, bIsGrid, bIsNavigationAction, propRefList, pyGenJava, pzAuto};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionRunDataTransform--(ClipboardPage,ClipboardPage,boolean,boolean,boolean,List,ClipboardPage,IAutoStreamRuntime)", actualArgs);
}


/**
 * Like pzActionFinishAssignment without pzAuto: pgActionAPI, the boxed flag, pyGenJava and the
 * caller's conditionBuffer.
 */
public static final void pzActionSave(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, boolean bIsNavigationAction, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava, java.lang.StringBuffer conditionBuffer) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pgActionAPI, bIsNavigationAction, pyGenJava, conditionBuffer};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzActionSave--(ClipboardPage,boolean,ClipboardPage,StringBuffer)", actualArgs);
}


/**
 * Returns a StringBuffer by cast and takes one page and two boxed flags, bLocalize then bIsGrid.
 * The signature and cast spell java.lang.StringBuffer in full, which is the same type as
 * StringBuffer elsewhere.
 */
public static final java.lang.StringBuffer pzSetMenuNodeAttributesCtx(com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_element, boolean bLocalize, boolean bIsGrid) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pg_element, bLocalize, bIsGrid};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_pzcontrol", "pzSetMenuNodeAttributesCtx--(ClipboardPage,boolean,boolean)", actualArgs);
	// A null result passes through, and a result that is not a StringBuffer throws
	// ClassCastException.
	return (java.lang.StringBuffer) pzReturnValue;
}

}
