/*
 * Exposes the FLOWFUA function library as static methods whose bodies sit in the implementation
 * classes named in pzMetadata. Class initialization builds that table and then registers it
 * through LibrarySupport.registerLibrary. Afterwards, each wrapper boxes its arguments into an
 * Object array in declaration order and calls LibrarySupport.resolveAndInvokeFunctionViaReflection
 * with this class's name and a key that must equal one entry's first string. Most wrappers are
 * void; AreAllOtherIncomingConnectorsAccountedFor unboxes a Boolean result and getTaskType casts
 * to String. AddFlowAction and LogTraceEvent also exist in pega_processengine_flowactionfua, and
 * only the class-name argument separates their lookups.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import java.util.Vector;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;

/**
 * Library class of the function library Pega-ProcessEngine FLOWFUA. Each function of the library is a class of its
 * own that extends this one; the static methods here carry the plain function names and dispatch
 * at run time, through LibrarySupport, to the version that rule resolution picks.
 */
public class pega_processengine_flowfua {
private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);

/**
 * Uses the same constructor layout as the other library, but not every return class is Void.class.
 * AreAllOtherIncomingConnectorsAccountedFor records boolean.class with return name "boolean", and
 * getTaskType records String.class with "String". Keys use simple type names even when the Class
 * array is fully qualified: java.util.Vector.class appears as "Vector" in
 * "BuildNavigationPath--(FirstUseAssembler,String,Vector)". The name pairs copy each wrapper's own
 * parameter names, odd ones included, such as "tools" for BuildNavigationPath's FirstUseAssembler.
 * Task_Decision's triplet ends in "Yes", where every other entry has "Final".
 */
private static final LibraryMetadata pzMetadata = new LibraryMetadata(
	"Pega-ProcessEngine",
	"FLOWFUA",
	"pega_processengine_flowfua",
	new String[] {},
	new String[] {},
	new LibraryMetadata.LibStatics[] {},
	new LibraryMetadata.FunctionMetadata[] {
		new LibraryMetadata.FunctionMetadata("AddFlowAction--(FirstUseAssembler)",
			"AddFlowAction",
			"AddFlowAction",
			new Class[] {FirstUseAssembler.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.AddFlowAction_080101_5580785307990171751", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "FirstUseAssembler"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("AddTaskCost--(FirstUseAssembler)",
			"AddTaskCost",
			"AddTaskCost",
			new Class[] {FirstUseAssembler.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.AddTaskCost_080101__6278501059444683679", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "FirstUseAssembler"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("AddTaskToFlowPath--(FirstUseAssembler)",
			"AddTaskToFlowPath",
			"AddTaskToFlowPath",
			new Class[] {FirstUseAssembler.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.AddTaskToFlowPath_080101__5606837638877636061", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "FirstUseAssembler"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("AreAllOtherIncomingConnectorsAccountedFor--(ClipboardPage,String,FirstUseAssembler,Vector)",
			"AreAllOtherIncomingConnectorsAccountedFor",
			"AreAllOtherIncomingConnectorsAccountedFor",
			new Class[] {ClipboardPage.class, String.class, FirstUseAssembler.class, Vector.class},
			boolean.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.AreAllOtherIncomingConnectorsAccou_080101__4336551076846628793", "Final")},
			new String[] {"boolean"},
			new String[][] {{"flowDefinitionPage", "ClipboardPage"}, {"taskName", "String"}, {"fua", "FirstUseAssembler"}, {"connectorsExamined", "Vector"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("CheckFlowSecurity--(PublicAPI,ClipboardPage)",
			"CheckFlowSecurity",
			"CheckFlowSecurity",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.CheckFlowSecurity_080101__2186296437051344996", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"assemblerContext", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("CheckIfFlowHasEnded--(FirstUseAssembler)",
			"CheckIfFlowHasEnded",
			"CheckIfFlowHasEnded",
			new Class[] {com.lanritec.belvarex.pub.generator.FirstUseAssembler.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.CheckIfFlowHasEnded_080101__5972166937280326216", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "com.lanritec.belvarex.pub.generator.FirstUseAssembler"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("CreateNewParamsPage--(FirstUseAssembler)",
			"CreateNewParamsPage",
			"CreateNewParamsPage",
			new Class[] {FirstUseAssembler.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.CreateNewParamsPage_080101_8763833668169979444", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "FirstUseAssembler"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("EvaluateConnector--(FirstUseAssembler)",
			"EvaluateConnector",
			"EvaluateConnector",
			new Class[] {FirstUseAssembler.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.EvaluateConnector_080101__2920144313714981969", "Final")},
			new String[] {"void"},
			new String[][] {{"oFUA", "FirstUseAssembler"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("LogTraceEvent--(FirstUseAssembler)",
			"LogTraceEvent",
			"LogTraceEvent",
			new Class[] {com.lanritec.belvarex.pub.generator.FirstUseAssembler.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.LogTraceEvent_080101_3616234629108779197", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "com.lanritec.belvarex.pub.generator.FirstUseAssembler"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("ProblemFlow--(FirstUseAssembler)",
			"ProblemFlow",
			"ProblemFlow",
			new Class[] {FirstUseAssembler.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_02_01", "com.belvarex.generated.ProblemFlow_080201__7624634123436736277", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "FirstUseAssembler"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("RestartIssuingFlow--(FirstUseAssembler)",
			"RestartIssuingFlow",
			"RestartIssuingFlow",
			new Class[] {FirstUseAssembler.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.RestartIssuingFlow_080101_2029344165980076518", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "FirstUseAssembler"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("RunTaskActivity--(FirstUseAssembler)",
			"RunTaskActivity",
			"RunTaskActivity",
			new Class[] {FirstUseAssembler.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_03_01", "com.belvarex.generated.RunTaskActivity_080301__4470243881906230566", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "FirstUseAssembler"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("StuckFlow--(FirstUseAssembler)",
			"StuckFlow",
			"StuckFlow",
			new Class[] {com.lanritec.belvarex.pub.generator.FirstUseAssembler.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.StuckFlow_080101_6759856791389406099", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "com.lanritec.belvarex.pub.generator.FirstUseAssembler"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("flowMethodAbsent--(PublicAPI,ClipboardPage)",
			"flowMethodAbsent",
			"flowMethodAbsent",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.flowMethodAbsent_080101_1404066842746367014", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.runtime.PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("flowMethodCallVersion--(PublicAPI,ClipboardPage)",
			"flowMethodCallVersion",
			"flowMethodCallVersion",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.flowMethodCallVersion_080101_9106545406928956072", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("flowMethodClose--(PublicAPI,ClipboardPage)",
			"flowMethodClose",
			"flowMethodClose",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.flowMethodClose_080101__8991688956985264010", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("flowMethodHeader--(PublicAPI,ClipboardPage)",
			"flowMethodHeader",
			"flowMethodHeader",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.flowMethodHeader_080101__7394291672122578197", "Final")},
			new String[] {"void"},
			new String[][] {{"param", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("flowMethodInit--(PublicAPI,ClipboardPage)",
			"flowMethodInit",
			"flowMethodInit",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.flowMethodInit_080101__233446914912311411", "Final")},
			new String[] {"void"},
			new String[][] {{"param", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("flowMethodVersionFinish--(PublicAPI,ClipboardPage)",
			"flowMethodVersionFinish",
			"flowMethodVersionFinish",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.flowMethodVersionFinish_080101_3332572131685412037", "Final")},
			new String[] {"void"},
			new String[][] {{"param", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("flowMethodVersionHeader--(PublicAPI,ClipboardPage)",
			"flowMethodVersionHeader",
			"flowMethodVersionHeader",
			new Class[] {PublicAPI.class, ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.flowMethodVersionHeader_080101__2269940984068294141", "Final")},
			new String[] {"void"},
			new String[][] {{"param", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzLaunchCompanionFlow--(FirstUseAssembler)",
			"pzLaunchCompanionFlow",
			"pzLaunchCompanionFlow",
			new Class[] {com.lanritec.belvarex.pub.generator.FirstUseAssembler.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.pzLaunchCompanionFlow_080101__1307084317825819004", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "com.lanritec.belvarex.pub.generator.FirstUseAssembler"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzPopulateCaseTypeFlowActions--(FirstUseAssembler)",
			"pzPopulateCaseTypeFlowActions",
			"pzPopulateCaseTypeFlowActions",
			new Class[] {com.lanritec.belvarex.pub.generator.FirstUseAssembler.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.pzPopulateCaseTypeFlowActions_080101__5803492593136104297", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "com.lanritec.belvarex.pub.generator.FirstUseAssembler"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("GetCoordinates--(PublicAPI,ClipboardPage)",
			"GetCoordinates",
			"GetCoordinates",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.GetCoordinates_080101_8347259353754592562", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("PopulateFlowActions--(PublicAPI,ClipboardPage)",
			"PopulateFlowActions",
			"PopulateFlowActions",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_05_01", "com.belvarex.generated.PopulateFlowActions_080501_215904486134507871", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("flowMethodAccess--(PublicAPI,ClipboardPage)",
			"flowMethodAccess",
			"flowMethodAccess",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.flowMethodAccess_080101_6258799455366839870", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("flowMethodCall--(PublicAPI,ClipboardPage)",
			"flowMethodCall",
			"flowMethodCall",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.flowMethodCall_080101_6710880371459082597", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("getTaskType--(ClipboardPage)",
			"getTaskType",
			"getTaskType",
			new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			String.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.getTaskType_080101_6452009754702149403", "Final")},
			new String[] {"String"},
			new String[][] {{"pyShapeInfo", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzGetOrderedSteps--(PublicAPI,ClipboardPage)",
			"pzGetOrderedSteps",
			"pzGetOrderedSteps",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.pzGetOrderedSteps_080101_219624709617930169", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("ConnectorMethod--(FirstUseAssembler,int,String)",
			"ConnectorMethod",
			"ConnectorMethod",
			new Class[] {com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, int.class, String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_02_01", "com.belvarex.generated.ConnectorMethod_080201__8881308291546265980", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "FirstUseAssembler"}, {"aCircumstanceCount", "int"}, {"taskName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("GetNavigationPath--(PublicAPI,ClipboardPage)",
			"GetNavigationPath",
			"GetNavigationPath",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.GetNavigationPath_080101__7779957302768716515", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("PassParameters--(FirstUseAssembler,ClipboardProperty)",
			"PassParameters",
			"PassParameters",
			new Class[] {com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.PassParameters_080101__8104040942334114924", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "FirstUseAssembler"}, {"cpParams", "ClipboardProperty"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("TaskEndSettings--(FirstUseAssembler,ClipboardPage)",
			"TaskEndSettings",
			"TaskEndSettings",
			new Class[] {com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_02_01", "com.belvarex.generated.TaskEndSettings_080201__7828813843716979772", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "FirstUseAssembler"}, {"pyShapeInfo", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("Task_Assignment--(FirstUseAssembler,String,int)",
			"Task_Assignment",
			"Task_Assignment",
			new Class[] {com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, String.class, int.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_05_04", "com.belvarex.generated.Task_Assignment_080504__4544000333440006281", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "FirstUseAssembler"}, {"taskName", "String"}, {"circumstanceCount", "int"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("Task_Decision--(FirstUseAssembler,String,int)",
			"Task_Decision",
			"Task_Decision",
			new Class[] {com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, String.class, int.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.Task_Decision_080101_6363657096148369446", "Yes")},
			new String[] {"void"},
			new String[][] {{"fua", "FirstUseAssembler"}, {"taskName", "String"}, {"circumstanceCount", "int"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("Task_FlowStart--(FirstUseAssembler,String,int)",
			"Task_FlowStart",
			"Task_FlowStart",
			new Class[] {com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, String.class, int.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_04_01", "com.belvarex.generated.Task_FlowStart_080401__5641593845024955818", "Final")},
			new String[] {"void"},
			new String[][] {{"oFUA", "FirstUseAssembler"}, {"strTaskName", "String"}, {"iCircum", "int"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("flowMethodFinish--(PublicAPI,ClipboardPage)",
			"flowMethodFinish",
			"flowMethodFinish",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_02_01", "com.belvarex.generated.flowMethodFinish_080201_5969948628824144205", "Final")},
			new String[] {"void"},
			new String[][] {{"param", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("ProcessConnector--(FirstUseAssembler,ClipboardPage,String)",
			"ProcessConnector",
			"ProcessConnector",
			new Class[] {com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_03_01", "com.belvarex.generated.ProcessConnector_080301__4159712196914629285", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "FirstUseAssembler"}, {"toTaskPage", "ClipboardPage"}, {"taskName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("TaskMethod--(FirstUseAssembler,int,String)",
			"TaskMethod",
			"TaskMethod",
			new Class[] {com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, int.class, java.lang.String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.TaskMethod_080101__7805530307806993497", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "FirstUseAssembler"}, {"aCircumstanceCount", "int"}, {"taskName", "String"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("flowMethodBody--(PublicAPI,ClipboardPage)",
			"flowMethodBody",
			"flowMethodBody",
			new Class[] {com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_05_04", "com.belvarex.generated.flowMethodBody_080504__7326192520312622516", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("FlowActionMethods--(FirstUseAssembler,PublicAPI,ClipboardPage)",
			"FlowActionMethods",
			"FlowActionMethods",
			new Class[] {com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_05_01", "com.belvarex.generated.FlowActionMethods_080501__149342129526516175", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "FirstUseAssembler"}, {"tools", "PublicAPI"}, {"aAssemblerContext", "ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("Task_Flow--(FirstUseAssembler,String,int)",
			"Task_Flow",
			"Task_Flow",
			new Class[] {com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, java.lang.String.class, int.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.Task_Flow_080101_1702052216247368512", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "FirstUseAssembler"}, {"taskName", "String"}, {"aCircumstanceCount", "int"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("Task_Fork--(FirstUseAssembler,String,int)",
			"Task_Fork",
			"Task_Fork",
			new Class[] {com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, java.lang.String.class, int.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.Task_Fork_080101_7455452501739113552", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "FirstUseAssembler"}, {"taskName", "String"}, {"aCircumstanceCount", "int"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("TaskMethodHeader--(FirstUseAssembler,String,int)",
			"TaskMethodHeader",
			"TaskMethodHeader",
			new Class[] {com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, java.lang.String.class, int.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.TaskMethodHeader_080101__1426543491927385021", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "com.lanritec.belvarex.pub.generator.FirstUseAssembler"}, {"name", "java.lang.String"}, {"circumstanceIndex", "int"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("BuildNavigationPath--(FirstUseAssembler,String,Vector)",
			"BuildNavigationPath",
			"BuildNavigationPath",
			new Class[] {com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, java.lang.String.class, java.util.Vector.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.BuildNavigationPath_080101__876324286520117179", "Final")},
			new String[] {"void"},
			new String[][] {{"tools", "com.lanritec.belvarex.pub.generator.FirstUseAssembler"}, {"currentShape", "java.lang.String"}, {"connectorsExamined", "java.util.Vector"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("TaskHistory--(FirstUseAssembler,ClipboardPage)",
			"TaskHistory",
			"TaskHistory",
			new Class[] {com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_02_01", "com.belvarex.generated.TaskHistory_080201__566572156105460584", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "com.lanritec.belvarex.pub.generator.FirstUseAssembler"}, {"pyShapeInfo", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("pzPassParameters--(FirstUseAssembler,ClipboardPage)",
			"pzPassParameters",
			"pzPassParameters",
			new Class[] {com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.pzPassParameters_080101__6578371048180268050", "Final")},
			new String[] {"void"},
			new String[][] {{"fua", "com.lanritec.belvarex.pub.generator.FirstUseAssembler"}, {"cpUtilityShape", "com.lanritec.belvarex.pub.clipboard.ClipboardPage"}},
			null, 0,
			new String[] {}),
		new LibraryMetadata.FunctionMetadata("Task_FlowEnd--(FirstUseAssembler,String)",
			"Task_FlowEnd",
			"Task_FlowEnd",
			new Class[] {com.lanritec.belvarex.pub.generator.FirstUseAssembler.class, java.lang.String.class},
			Void.class,
			new LibraryMetadata.TripletMetadata[] {
				new LibraryMetadata.TripletMetadata("Pega-ProcessEngine", "08_01_01", "com.belvarex.generated.Task_FlowEnd_080101__8314583477963696589", "Final")},
			new String[] {"void"},
			new String[][] {{"oFUA", "com.lanritec.belvarex.pub.generator.FirstUseAssembler"}, {"sStep", "java.lang.String"}},
			null, 0,
			new String[] {})
	});

static {
	// Runs once, during class initialization, after pzMetadata above has been assigned, since
	// static initializers run in textual order. Only functions listed in that array literal are
	// part of the registered table.
	LibrarySupport.registerLibrary(pzMetadata);
}

/**
 * Returns the name of the Rule-Utility-Library.
 */
public static final String pxGetLibraryName() {
	// Must stay equal to "FLOWFUA", the second constructor argument of pzMetadata; the literal is
	// duplicated rather than read from the metadata.
	return "FLOWFUA";
}

public static final LibraryMetadata pzGetLibraryMetaData() {
	// Returns the registered instance itself, not a copy.
	return pzMetadata;
}

/**
 * Takes only a FirstUseAssembler, so its key "AddFlowAction--(FirstUseAssembler)" differs from the
 * (PublicAPI,ClipboardPage) AddFlowAction of pega_processengine_flowactionfua. Even with identical
 * keys, the library name passed first would keep the two lookups apart.
 */
public static final void AddFlowAction(FirstUseAssembler fua) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// No null check happens here: a null fua is stored in actualArgs and passed on as is, so the
	// implementation decides what null means.
	Object[] actualArgs = new Object[] {fua};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "AddFlowAction--(FirstUseAssembler)", actualArgs);
}

/**
 * Single-argument wrapper whose entry is at 08_01_01. Adding a parameter means changing the
 * signature, this array, the key and the metadata entry together, or the key stops matching.
 */
public static final void AddTaskCost(FirstUseAssembler fua) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "AddTaskCost--(FirstUseAssembler)", actualArgs);
}

/**
 * Same FirstUseAssembler-only shape as AddTaskCost; the name before "--(" is the only difference
 * between the two lookups.
 */
public static final void AddTaskToFlowPath(FirstUseAssembler fua) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "AddTaskToFlowPath--(FirstUseAssembler)", actualArgs);
}

/**
 * The only wrapper here with a primitive result. The order flowDefinitionPage, taskName, fua,
 * connectorsExamined must match the Class array {ClipboardPage, String, FirstUseAssembler,
 * Vector}, because the key spells out exactly that order.
 */
public static final boolean AreAllOtherIncomingConnectorsAccountedFor(ClipboardPage flowDefinitionPage, String taskName, FirstUseAssembler fua, Vector connectorsExamined) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// connectorsExamined is placed in the array as the caller's own Vector reference; the wrapper
	// makes no copy of it.
	Object[] actualArgs = new Object[] {flowDefinitionPage, taskName, fua, connectorsExamined};
	// The implementation class in this entry is written "AreAllOtherIncomingConnectorsAccou"
	// before its version, shorter than the function name. The class therefore cannot be derived
	// from the name; only the triplet string identifies it.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "AreAllOtherIncomingConnectorsAccountedFor--(ClipboardPage,String,FirstUseAssembler,Vector)", actualArgs);
	// The invocation result comes back as Object, is cast to Boolean and then unboxed. A null
	// result throws NullPointerException here and a non-Boolean value throws ClassCastException,
	// so the implementation must always yield a Boolean.
	return ((Boolean) pzReturnValue).booleanValue();
}

/**
 * The second parameter is named assemblerContext, without the leading "a" used elsewhere, and the
 * entry records it the same way. The key carries only types, so this name does not appear in it.
 */
public static final void CheckFlowSecurity(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage assemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, assemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "CheckFlowSecurity--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * The signature and the entry's Class array both name FirstUseAssembler in full, yet the key still
 * reads "CheckIfFlowHasEnded--(FirstUseAssembler)".
 */
public static final void CheckIfFlowHasEnded(com.lanritec.belvarex.pub.generator.FirstUseAssembler fua) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "CheckIfFlowHasEnded--(FirstUseAssembler)", actualArgs);
}

/**
 * Key "CreateNewParamsPage--(FirstUseAssembler)"; its entry is at 08_01_01.
 */
public static final void CreateNewParamsPage(FirstUseAssembler fua) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "CreateNewParamsPage--(FirstUseAssembler)", actualArgs);
}

/**
 * The parameter is named oFUA, here and in the entry's name pair {"oFUA", "FirstUseAssembler"}.
 * The key "EvaluateConnector--(FirstUseAssembler)" does not depend on it.
 */
public static final void EvaluateConnector(FirstUseAssembler oFUA) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {oFUA};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "EvaluateConnector--(FirstUseAssembler)", actualArgs);
}

/**
 * Same key as LogTraceEvent in pega_processengine_flowactionfua, but this entry names a different
 * implementation class, so calls through the two classes can reach different code.
 */
public static final void LogTraceEvent(com.lanritec.belvarex.pub.generator.FirstUseAssembler fua) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "LogTraceEvent--(FirstUseAssembler)", actualArgs);
}

/**
 * Its entry is at version 08_02_01, echoed as "080201" in the implementation class name; the
 * wrapper itself is the same for any version.
 */
public static final void ProblemFlow(FirstUseAssembler fua) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "ProblemFlow--(FirstUseAssembler)", actualArgs);
}

/**
 * Key "RestartIssuingFlow--(FirstUseAssembler)"; its entry is at 08_01_01.
 */
public static final void RestartIssuingFlow(FirstUseAssembler fua) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "RestartIssuingFlow--(FirstUseAssembler)", actualArgs);
}

/**
 * Its entry is at version 08_03_01, so the class it resolves to is RunTaskActivity_080301_...
 * rather than an 08_01_01 one.
 */
public static final void RunTaskActivity(FirstUseAssembler fua) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "RunTaskActivity--(FirstUseAssembler)", actualArgs);
}

/**
 * The parameter type is fully qualified, but the key is "StuckFlow--(FirstUseAssembler)".
 */
public static final void StuckFlow(com.lanritec.belvarex.pub.generator.FirstUseAssembler fua) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "StuckFlow--(FirstUseAssembler)", actualArgs);
}

/**
 * First of the flowMethod wrappers, which all take a PublicAPI followed by a ClipboardPage.
 * Writing PublicAPI qualified and ClipboardPage simple still yields the key
 * "flowMethodAbsent--(PublicAPI,ClipboardPage)".
 */
public static final void flowMethodAbsent(com.lanritec.belvarex.pub.runtime.PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "flowMethodAbsent--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * tools then aAssemblerContext, in the order of the entry's Class array {PublicAPI.class,
 * ClipboardPage.class}.
 */
public static final void flowMethodCallVersion(PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "flowMethodCallVersion--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Key "flowMethodClose--(PublicAPI,ClipboardPage)"; its entry is at 08_01_01.
 */
public static final void flowMethodClose(PublicAPI tools, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "flowMethodClose--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * From here on, the PublicAPI parameter is called param, matching the entry's name pair {"param",
 * "PublicAPI"}. flowMethodInit, flowMethodVersionFinish, flowMethodVersionHeader and
 * flowMethodFinish use the same name.
 */
public static final void flowMethodHeader(PublicAPI param, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {param, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "flowMethodHeader--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Same (param, aAssemblerContext) order and key shape as flowMethodHeader.
 */
public static final void flowMethodInit(PublicAPI param, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {param, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "flowMethodInit--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Key "flowMethodVersionFinish--(PublicAPI,ClipboardPage)"; its entry is at 08_01_01.
 */
public static final void flowMethodVersionFinish(PublicAPI param, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {param, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "flowMethodVersionFinish--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Key "flowMethodVersionHeader--(PublicAPI,ClipboardPage)"; param is passed first.
 */
public static final void flowMethodVersionHeader(PublicAPI param, ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {param, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "flowMethodVersionHeader--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * The pz prefix stays as written, in both the method name and the key
 * "pzLaunchCompanionFlow--(FirstUseAssembler)".
 */
public static final void pzLaunchCompanionFlow(com.lanritec.belvarex.pub.generator.FirstUseAssembler fua) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "pzLaunchCompanionFlow--(FirstUseAssembler)", actualArgs);
}

/**
 * Key "pzPopulateCaseTypeFlowActions--(FirstUseAssembler)"; its single argument is a
 * FirstUseAssembler, unlike PopulateFlowActions, which takes tools and a page.
 */
public static final void pzPopulateCaseTypeFlowActions(com.lanritec.belvarex.pub.generator.FirstUseAssembler fua) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "pzPopulateCaseTypeFlowActions--(FirstUseAssembler)", actualArgs);
}


/**
 * Key "GetCoordinates--(PublicAPI,ClipboardPage)"; its entry is at 08_01_01.
 */
public static final void GetCoordinates(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "GetCoordinates--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Its entry is at version 08_05_01, one of the few not at 08_01_01.
 */
public static final void PopulateFlowActions(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "PopulateFlowActions--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Key "flowMethodAccess--(PublicAPI,ClipboardPage)"; tools is passed first.
 */
public static final void flowMethodAccess(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "flowMethodAccess--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Key "flowMethodCall--(PublicAPI,ClipboardPage)", separate from flowMethodCallVersion by name
 * alone.
 */
public static final void flowMethodCall(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "flowMethodCall--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * The pz-prefixed name is kept in the key "pzGetOrderedSteps--(PublicAPI,ClipboardPage)".
 */
public static final void pzGetOrderedSteps(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "pzGetOrderedSteps--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * The int comes before the String; the entry's Class array uses int.class, and the key writes
 * "int" between "FirstUseAssembler" and "String". Its entry is at 08_02_01.
 */
public static final void ConnectorMethod(com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, int aCircumstanceCount, String taskName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	// aCircumstanceCount is autoboxed to fit the Object array, so ConnectorMethod(fua, 2, "T")
	// builds {fua, Integer.valueOf(2), "T"}.
	Object[] actualArgs = new Object[] {fua, aCircumstanceCount, taskName};
	// TaskMethod has exactly the same parameter types in the same order, so only the name before
	// "--(" separates the two keys.
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "ConnectorMethod--(FirstUseAssembler,int,String)", actualArgs);
}

/**
 * Key "GetNavigationPath--(PublicAPI,ClipboardPage)", distinct from BuildNavigationPath, which
 * takes (FirstUseAssembler,String,Vector).
 */
public static final void GetNavigationPath(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "GetNavigationPath--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * The only function taking a ClipboardProperty. That type is not imported, so the signature names
 * it in full while the key uses "ClipboardProperty". pzPassParameters takes a ClipboardPage
 * instead, and the different names keep the keys distinct.
 */
public static final void PassParameters(com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpParams) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua, cpParams};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "PassParameters--(FirstUseAssembler,ClipboardProperty)", actualArgs);
}

/**
 * fua then the pyShapeInfo page; its entry is at version 08_02_01.
 */
public static final void TaskEndSettings(com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyShapeInfo) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua, pyShapeInfo};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "TaskEndSettings--(FirstUseAssembler,ClipboardPage)", actualArgs);
}

/**
 * The Task_ wrappers put the String before the int, the reverse of TaskMethod and ConnectorMethod.
 * Task_Assignment(fua, "T1", 3) yields actualArgs {fua, "T1", Integer 3} and the key
 * "Task_Assignment--(FirstUseAssembler,String,int)". Its entry is at version 08_05_04.
 */
public static final void Task_Assignment(com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, String taskName, int circumstanceCount) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua, taskName, circumstanceCount};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "Task_Assignment--(FirstUseAssembler,String,int)", actualArgs);
}

/**
 * Its triplet's last field is "Yes" rather than "Final"; the wrapper passes nothing that depends
 * on that field.
 */
public static final void Task_Decision(com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, String taskName, int circumstanceCount) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua, taskName, circumstanceCount};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "Task_Decision--(FirstUseAssembler,String,int)", actualArgs);
}

/**
 * The parameter names oFUA, strTaskName and iCircum differ from the other Task_ wrappers, but the
 * types and order are the same. Its entry is at version 08_04_01.
 */
public static final void Task_FlowStart(com.lanritec.belvarex.pub.generator.FirstUseAssembler oFUA, String strTaskName, int iCircum) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {oFUA, strTaskName, iCircum};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "Task_FlowStart--(FirstUseAssembler,String,int)", actualArgs);
}

/**
 * Its entry is at 08_02_01, unlike the flowMethod entries at 08_01_01.
 */
public static final void flowMethodFinish(com.lanritec.belvarex.pub.runtime.PublicAPI param, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {param, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "flowMethodFinish--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * The Class array writes java.lang.String.class, while the key uses "String". Arguments go fua,
 * toTaskPage, taskName, and the entry is at 08_03_01.
 */
public static final void ProcessConnector(com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, com.lanritec.belvarex.pub.clipboard.ClipboardPage toTaskPage, java.lang.String taskName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua, toTaskPage, taskName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "ProcessConnector--(FirstUseAssembler,ClipboardPage,String)", actualArgs);
}

/**
 * Same (FirstUseAssembler,int,String) order as ConnectorMethod; swapping taskName and
 * aCircumstanceCount would not match this key.
 */
public static final void TaskMethod(com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, int aCircumstanceCount, java.lang.String taskName) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua, aCircumstanceCount, taskName};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "TaskMethod--(FirstUseAssembler,int,String)", actualArgs);
}

/**
 * Its entry is at version 08_05_04, the same as Task_Assignment.
 */
public static final void flowMethodBody(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "flowMethodBody--(PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * The only wrapper combining a FirstUseAssembler with the PublicAPI and ClipboardPage pair, in
 * that order, which gives the three-part key
 * "FlowActionMethods--(FirstUseAssembler,PublicAPI,ClipboardPage)". Its entry is at 08_05_01.
 */
public static final void FlowActionMethods(com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua, tools, aAssemblerContext};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "FlowActionMethods--(FirstUseAssembler,PublicAPI,ClipboardPage)", actualArgs);
}

/**
 * Here the int is named aCircumstanceCount rather than circumstanceCount as in Task_Assignment;
 * the key is "Task_Flow--(FirstUseAssembler,String,int)".
 */
public static final void Task_Flow(com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, java.lang.String taskName, int aCircumstanceCount) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua, taskName, aCircumstanceCount};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "Task_Flow--(FirstUseAssembler,String,int)", actualArgs);
}

/**
 * Same types and order as Task_Flow; its entry is at 08_01_01.
 */
public static final void Task_Fork(com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, java.lang.String taskName, int aCircumstanceCount) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua, taskName, aCircumstanceCount};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "Task_Fork--(FirstUseAssembler,String,int)", actualArgs);
}

/**
 * The String is named name and the int circumstanceIndex, and the entry records both with fully
 * qualified type names.
 */
public static final void TaskMethodHeader(com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, java.lang.String name, int circumstanceIndex) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua, name, circumstanceIndex};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "TaskMethodHeader--(FirstUseAssembler,String,int)", actualArgs);
}


/**
 * The FirstUseAssembler parameter is named tools here and in the entry. connectorsExamined is
 * passed as the caller's Vector reference, without a copy in this wrapper.
 */
public static final void BuildNavigationPath(com.lanritec.belvarex.pub.generator.FirstUseAssembler tools, java.lang.String currentShape, java.util.Vector connectorsExamined) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {tools, currentShape, connectorsExamined};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "BuildNavigationPath--(FirstUseAssembler,String,Vector)", actualArgs);
}


/**
 * fua then pyShapeInfo; its entry is at version 08_02_01.
 */
public static final void TaskHistory(com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyShapeInfo) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua, pyShapeInfo};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "TaskHistory--(FirstUseAssembler,ClipboardPage)", actualArgs);
}


/**
 * Takes a ClipboardPage named cpUtilityShape, so its key ends in "ClipboardPage)" and never
 * collides with PassParameters' "ClipboardProperty)".
 */
public static final void pzPassParameters(com.lanritec.belvarex.pub.generator.FirstUseAssembler fua, com.lanritec.belvarex.pub.clipboard.ClipboardPage cpUtilityShape) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {fua, cpUtilityShape};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "pzPassParameters--(FirstUseAssembler,ClipboardPage)", actualArgs);
}


/**
 * Its entry records String.class as the return class and "String" as the return type name.
 */
public static final java.lang.String getTaskType(com.lanritec.belvarex.pub.clipboard.ClipboardPage pyShapeInfo) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {pyShapeInfo};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "getTaskType--(ClipboardPage)", actualArgs);
	// A plain cast: a null invocation result comes back as null, while a non-String result throws
	// ClassCastException here.
	return (java.lang.String) pzReturnValue;
}


/**
 * The only Task_ wrapper without an int: two arguments, oFUA and sStep, under the key
 * "Task_FlowEnd--(FirstUseAssembler,String)".
 */
public static final void Task_FlowEnd(com.lanritec.belvarex.pub.generator.FirstUseAssembler oFUA, java.lang.String sStep) throws LibraryFunctionNotFoundException {
	Object pzReturnValue = null;
	Object[] actualArgs = new Object[] {oFUA, sStep};
	pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_processengine_flowfua", "Task_FlowEnd--(FirstUseAssembler,String)", actualArgs);
}

}
