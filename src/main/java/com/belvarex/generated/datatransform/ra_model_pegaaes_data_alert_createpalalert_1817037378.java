/*
 * Copies request and performance details from the primary clipboard page, one parameter and four
 * decision tables onto the PALAlert page. It also leaves a KPI percentage and two counts in
 * parameters. The constructor builds one scalar query per source property from the load-time
 * QueryBuilderFactory. evaluate then runs numbered steps in a fixed order, each wrapped in
 * actionProlog and actionEpilog with one shared trace context. Several steps read back values that
 * earlier steps wrote to PALAlert: KPIValue is set, used for the percentage, then rescaled, and
 * ExecutionCount is set before it is copied into a parameter.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

/**
 * Data transform CreatePALAlert: fills the PALAlert page (class PegaAES-Data-PALAlert) from the
 * current clipboard page and decision tables, and leaves KPI and counts in parameters. Each step
 * is bracketed by actionProlog/actionEpilog with the step number and label shown in the tracer.
 */
public class ra_model_pegaaes_data_alert_createpalalert_1817037378 extends AbstractDataTransform {

  /* rule record identifier */
  private final static RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-ALERT CREATEPALALERT #20210224T151842.875 GMT","PegaAES-Data-Alert CreatePALAlert", "PALAlerts_20190322T083543700","02-01-03","20210224T151842.875 GMT");
  /* property references */
  private final static String[] propRefUniqueInt = {"",
    "",
    "UniqueInt",
    ""};

  /**
   * Each property reference array holds the property name in the third of its four slots, with the
   * other slots empty. Each array is passed to setViaPropRef together with the dotted name of the
   * same property, such as ".IsStatelessApp" with this one.
   */
  private final static String[] propRefIsStatelessApp = {"",
    "",
    "IsStatelessApp",
    ""};

  private final static String[] propRefServerId = {"",
    "",
    "ServerID",
    ""};

  private final static String[] propRefPartitionId = {"",
    "",
    "PartitionID",
    ""};

  private final static String[] propRefClientRequestId = {"",
    "",
    "ClientRequestID",
    ""};

  private final static String[] propRefInteraction = {"",
    "",
    "Interaction",
    ""};

  private final static String[] propRefPyLabel = {"",
    "",
    "pyLabel",
    ""};

  private final static String[] propRefLine = {"",
    "",
    "Line",
    ""};

  private final static String[] propRefGeneratedDateTime = {"",
    "",
    "GeneratedDateTime",
    ""};

  private final static String[] propRefCorrelationId = {"",
    "",
    "CorrelationID",
    ""};

  /**
   * ExecutionCount is both a target and a source. Step 4 writes it on PALAlert, and step 5 reads
   * it back from there through executionCountQuery.
   */
  private final static String[] propRefExecutionCount = {"",
    "",
    "ExecutionCount",
    ""};

  /**
   * KPIValue is written twice on the same page: step 2 writes the decision table value, and step
   * 21 replaces it with that value times 1000.
   */
  private final static String[] propRefKpiValue = {"",
    "",
    "KPIValue",
    ""};

  private final static String[] propRefIsMaintenanceMode = {"",
    "",
    "IsMaintenanceMode",
    ""};

  private final static String[] propRefOperatorId = {"",
    "",
    "OperatorID",
    ""};

  private final static String[] propRefClusterName = {"",
    "",
    "ClusterName",
    ""};

  private final static String[] propRefRuleApplication = {"",
    "",
    "RuleApplication",
    ""};

  /**
   * MsgID is the only target filled from a parameter (PALType) rather than from a clipboard
   * property or decision table.
   */
  private final static String[] propRefMsgId = {"",
    "",
    "MsgID",
    ""};

  private final static String[] propRefRequestorId = {"",
    "",
    "RequestorID",
    ""};


  /* query preparations */
  private final ScalarValueQuery clientRequestIdQuery;
  private final ScalarValueQuery isStatelessAppQuery;
  private final ScalarValueQuery uniqueIntQuery;
  private final ScalarValueQuery clusterNameQuery;
  private final ScalarValueQuery isMaintenanceModeQuery;
  private final ScalarValueQuery interactionQuery;
  private final ScalarValueQuery serverIdQuery;
  private final ScalarValueQuery requestorIdQuery;
  private final ScalarValueQuery ruleApplicationQuery;
  private final ScalarValueQuery operatorIdQuery;
  private final ScalarValueQuery generatedDateTimeQuery;
  private final ScalarValueQuery partitionIdQuery;
  private final ScalarValueQuery correlationIdQuery;
  /**
   * CommitRowCount and TotalReqTime have queries but no reference array. They are only read from
   * the primary page, as the source of Param.ExtraCount and as the KPI divisor, and are never
   * written to PALAlert.
   */
  private final ScalarValueQuery commitRowCountQuery;
  private final ScalarValueQuery executionCountQuery;
  private final ScalarValueQuery totalReqTimeQuery;
  /**
   * Most queries are resolved against the primary page. kpiValueQuery and executionCountQuery are
   * instead resolved against the PALAlert page, so they see values set earlier in the same
   * evaluate call.
   */
  private final ScalarValueQuery kpiValueQuery;



  /**
   * Builds one scalar query per source property once, at load time, so evaluate only resolves
   * values and does not rebuild queries on every call.
   */
  public ra_model_pegaaes_data_alert_createpalalert_1817037378(Loadtime loadtime) {
    // Hands the rule identifier to AbstractDataTransform, which the tracing calls in evaluate rely
    // on.
    super(ruleTracer,true);

    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);

    // Each query names one scalar property but no page. The page is chosen only when evaluate
    // resolves it, which is how kpiValueQuery can read PALAlert while the other queries read the
    // primary page.
    kpiValueQuery = queryBuilderFactory.create().scalarProperty("KPIValue").buildScalarValueQuery();

    totalReqTimeQuery =
        queryBuilderFactory.create().scalarProperty("TotalReqTime").buildScalarValueQuery();

    executionCountQuery =
        queryBuilderFactory.create().scalarProperty("ExecutionCount").buildScalarValueQuery();

    commitRowCountQuery =
        queryBuilderFactory.create().scalarProperty("CommitRowCount").buildScalarValueQuery();

    correlationIdQuery =
        queryBuilderFactory.create().scalarProperty("CorrelationID").buildScalarValueQuery();

    partitionIdQuery =
        queryBuilderFactory.create().scalarProperty("PartitionID").buildScalarValueQuery();

    generatedDateTimeQuery =
        queryBuilderFactory.create().scalarProperty("GeneratedDateTime").buildScalarValueQuery();

    operatorIdQuery =
        queryBuilderFactory.create().scalarProperty("OperatorID").buildScalarValueQuery();

    ruleApplicationQuery =
        queryBuilderFactory.create().scalarProperty("RuleApplication").buildScalarValueQuery();

    requestorIdQuery =
        queryBuilderFactory.create().scalarProperty("RequestorID").buildScalarValueQuery();

    serverIdQuery =
        queryBuilderFactory.create().scalarProperty("ServerID").buildScalarValueQuery();

    interactionQuery =
        queryBuilderFactory.create().scalarProperty("Interaction").buildScalarValueQuery();

    isMaintenanceModeQuery =
        queryBuilderFactory.create().scalarProperty("IsMaintenanceMode").buildScalarValueQuery();

    clusterNameQuery =
        queryBuilderFactory.create().scalarProperty("ClusterName").buildScalarValueQuery();

    uniqueIntQuery =
        queryBuilderFactory.create().scalarProperty("UniqueInt").buildScalarValueQuery();

    isStatelessAppQuery =
        queryBuilderFactory.create().scalarProperty("IsStatelessApp").buildScalarValueQuery();

    clientRequestIdQuery =
        queryBuilderFactory.create().scalarProperty("ClientRequestID").buildScalarValueQuery();
  }

  @Override
  protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage clipboardPage, ParameterPage parameterPage) {
    // pega supplies page lookup, property assignment and decision table calls. tools supplies
    // parameter reads and writes.
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    // Every step looks up the PALAlert page with findPageWithException, so a missing page fails at
    // the first step, before any property is set.
    RuntimeTraceContext traceContext = new RuntimeTraceContext(runtime, tracerInfo);
    // All steps run in sequence inside one try. A failure stops every later step, while
    // assignments already made to PALAlert and to parameters stay in place.
    try {
      actionProlog(runtime, "1", "Set PALAlert.MsgID", null, null, traceContext);
        // MsgID is taken from parameter PALType rather than from the primary page, so callers must
        // supply PALType.
        pega.setViaPropRef(".MsgID",
                propRefMsgId,
                pega.findPageWithException("PALAlert", "PegaAES-Data-PALAlert"),
                tools.getParamValue("PALType"),
                "sIN",
                false,
                true);
    actionEpilog(runtime, "1", "Set PALAlert.MsgID", null, null, traceContext);
      // The decision table result is cast to String before parsing. A table returning any other
      // type throws ClassCastException here, which the catch block records and rethrows.
      actionProlog(runtime, "2", "Set PALAlert.KPIValue", null, null, traceContext);
        // KPIValue comes from decision table setKPIForPALAlert, returned as a string and parsed as
        // a decimal before it is stored. A result that does not parse as a number surfaces through
        // the catch block below.
        pega.setViaPropRef(".KPIValue",
                propRefKpiValue,
                pega.findPageWithException("PALAlert", "PegaAES-Data-PALAlert"),
                FUAUtil.parseBigDecimal((String) pega.resolveMethodCall("ObtainValue--(PublicAPI,ClipboardPage,String,boolean)","ObtainValue",null,"DecisionTable",new Object[]{ tools,clipboardPage,"setKPIForPALAlert",true})),
                "sRN",
                false,
                true);
    actionEpilog(runtime, "2", "Set PALAlert.KPIValue", null, null, traceContext);
      // The quotient goes through the resolved round method before it is formatted, so a
      // fractional percentage is rounded first. For example, KPIValue 3 and TotalReqTime 8 give
      // 300 / 8 = 37.5 before rounding.
      actionProlog(runtime, "3", "Set Param.KPI", null, null, traceContext);
        // Param.KPI is KPIValue as a percentage of TotalReqTime: KPIValue * 100 / TotalReqTime,
        // rounded, then formatted as text. Example: KPIValue 3 and TotalReqTime 12 give 300 / 12 =
        // 25. KPIValue is read back from the PALAlert page, so step 2 must run first; TotalReqTime
        // comes from the primary page.
        tools.putParamValue("KPI",'T',((BigDecimal) pega.resolveMethodCall("round--(BigDecimal)","round",null,null,new Object[]{ FUAUtil.divide(kpiValueQuery.resolveToBigDecimal(tools, pega.findPageWithException("PALAlert", "PegaAES-Data-PALAlert"),'R').multiply(BigDecimal.valueOf(100L)),totalReqTimeQuery.resolveToBigDecimal(tools, clipboardPage,'R'))})).format(-1,-1));
    actionEpilog(runtime, "3", "Set Param.KPI", null, null, traceContext);
      // As in step 2, the result from the decision table is cast to String before parseInt. The
      // same cast failure applies.
      actionProlog(runtime, "4", "Set PALAlert.ExecutionCount", null, null, traceContext);
        // ExecutionCount comes from decision table setExecutionCountForPALAlert and is parsed as
        // an integer. Step 5 reads it back from the PALAlert page into a parameter, so this step
        // must come first.
        pega.setViaPropRef(".ExecutionCount",
                propRefExecutionCount,
                pega.findPageWithException("PALAlert", "PegaAES-Data-PALAlert"),
                FUAUtil.parseInt((String) pega.resolveMethodCall("ObtainValue--(PublicAPI,ClipboardPage,String,boolean)","ObtainValue",null,"DecisionTable",new Object[]{ tools,clipboardPage,"setExecutionCountForPALAlert",true})),
                "sNN",
                false,
                true);
    actionEpilog(runtime, "4", "Set PALAlert.ExecutionCount", null, null, traceContext);
      actionProlog(runtime, "5", "Set Param.ExecutionCount", null, null, traceContext);
        // Param.ExecutionCount is copied from the PALAlert page, not the primary page, so it
        // reflects the value just set in step 4.
        tools.putParamValue("ExecutionCount",'T',executionCountQuery.resolveToString(tools, pega.findPageWithException("PALAlert", "PegaAES-Data-PALAlert"),'N'));
    actionEpilog(runtime, "5", "Set Param.ExecutionCount", null, null, traceContext);
      actionProlog(runtime, "6", "Set Param.ExtraCount", null, null, traceContext);
        // ExtraCount takes CommitRowCount from the primary page; no PALAlert property receives it.
        tools.putParamValue("ExtraCount",'T',commitRowCountQuery.resolveToString(tools, clipboardPage,'N'));
    actionEpilog(runtime, "6", "Set Param.ExtraCount", null, null, traceContext);
      // Steps 7, 8, 11, 12, 13, 18 and 23 each resolve the same-named primary-page property with
      // 'T' and store it with an "sTN" code. None of them reads anything written earlier in this
      // method.
      actionProlog(runtime, "7", "Set PALAlert.CorrelationID", null, null, traceContext);
        pega.setViaPropRef(".CorrelationID",
                propRefCorrelationId,
                pega.findPageWithException("PALAlert", "PegaAES-Data-PALAlert"),
                correlationIdQuery.resolveToString(tools, clipboardPage,'T'),
                "sTN",
                false,
                true);
    actionEpilog(runtime, "7", "Set PALAlert.CorrelationID", null, null, traceContext);
      actionProlog(runtime, "8", "Set PALAlert.PartitionID", null, null, traceContext);
        pega.setViaPropRef(".PartitionID",
                propRefPartitionId,
                pega.findPageWithException("PALAlert", "PegaAES-Data-PALAlert"),
                partitionIdQuery.resolveToString(tools, clipboardPage,'T'),
                "sTN",
                false,
                true);
    actionEpilog(runtime, "8", "Set PALAlert.PartitionID", null, null, traceContext);
      // The result is passed as Object with no cast, unlike steps 2 and 4, so a non-String value
      // is not rejected at this point.
      actionProlog(runtime, "9", "Set PALAlert.pyLabel", null, null, traceContext);
        // pyLabel and Line (step 16) come from decision tables setNameForPALAlert and
        // setDescriptionForPALAlert; they are passed on without parsing.
        pega.setViaPropRef(".pyLabel",
                propRefPyLabel,
                pega.findPageWithException("PALAlert", "PegaAES-Data-PALAlert"),
                pega.<Object>resolveMethodCall("ObtainValue--(PublicAPI,ClipboardPage,String,boolean)","ObtainValue",null,"DecisionTable",new Object[]{ tools,clipboardPage,"setNameForPALAlert",true}),
                "sTN64",
                false,
                true);
    actionEpilog(runtime, "9", "Set PALAlert.pyLabel", null, null, traceContext);
      actionProlog(runtime, "10", "Set PALAlert.GeneratedDateTime", null, null, traceContext);
        // GeneratedDateTime is read with mode 'M' and stored as an "sIN" value, so the source form
        // decides what lands on the alert.
        pega.setViaPropRef(".GeneratedDateTime",
                propRefGeneratedDateTime,
                pega.findPageWithException("PALAlert", "PegaAES-Data-PALAlert"),
                generatedDateTimeQuery.resolveToString(tools, clipboardPage,'M'),
                "sIN",
                false,
                true);
    actionEpilog(runtime, "10", "Set PALAlert.GeneratedDateTime", null, null, traceContext);
      // OperatorID is copied from the primary page unchanged, in the same way as CorrelationID and
      // PartitionID.
      actionProlog(runtime, "11", "Set PALAlert.OperatorID", null, null, traceContext);
        pega.setViaPropRef(".OperatorID",
                propRefOperatorId,
                pega.findPageWithException("PALAlert", "PegaAES-Data-PALAlert"),
                operatorIdQuery.resolveToString(tools, clipboardPage,'T'),
                "sTN",
                false,
                true);
    actionEpilog(runtime, "11", "Set PALAlert.OperatorID", null, null, traceContext);
      actionProlog(runtime, "12", "Set PALAlert.RuleApplication", null, null, traceContext);
        pega.setViaPropRef(".RuleApplication",
                propRefRuleApplication,
                pega.findPageWithException("PALAlert", "PegaAES-Data-PALAlert"),
                ruleApplicationQuery.resolveToString(tools, clipboardPage,'T'),
                "sTN",
                false,
                true);
    actionEpilog(runtime, "12", "Set PALAlert.RuleApplication", null, null, traceContext);
      actionProlog(runtime, "13", "Set PALAlert.RequestorID", null, null, traceContext);
        pega.setViaPropRef(".RequestorID",
                propRefRequestorId,
                pega.findPageWithException("PALAlert", "PegaAES-Data-PALAlert"),
                requestorIdQuery.resolveToString(tools, clipboardPage,'T'),
                "sTN",
                false,
                true);
    actionEpilog(runtime, "13", "Set PALAlert.RequestorID", null, null, traceContext);
      // ServerID is resolved with 'T' but stored with "sIN". MsgID, GeneratedDateTime and
      // UniqueInt use the same storage code.
      actionProlog(runtime, "14", "Set PALAlert.ServerID", null, null, traceContext);
        pega.setViaPropRef(".ServerID",
                propRefServerId,
                pega.findPageWithException("PALAlert", "PegaAES-Data-PALAlert"),
                serverIdQuery.resolveToString(tools, clipboardPage,'T'),
                "sIN",
                false,
                true);
    actionEpilog(runtime, "14", "Set PALAlert.ServerID", null, null, traceContext);
      // Interaction is both resolved and stored with the 'N' pairing that ExecutionCount uses.
      actionProlog(runtime, "15", "Set PALAlert.Interaction", null, null, traceContext);
        pega.setViaPropRef(".Interaction",
                propRefInteraction,
                pega.findPageWithException("PALAlert", "PegaAES-Data-PALAlert"),
                interactionQuery.resolveToString(tools, clipboardPage,'N'),
                "sNN",
                false,
                true);
    actionEpilog(runtime, "15", "Set PALAlert.Interaction", null, null, traceContext);
      // This is the last of the four decision table calls. All of them receive clipboardPage, not
      // the PALAlert page, as their page argument.
      actionProlog(runtime, "16", "Set PALAlert.Line", null, null, traceContext);
        pega.setViaPropRef(".Line",
                propRefLine,
                pega.findPageWithException("PALAlert", "PegaAES-Data-PALAlert"),
                pega.<Object>resolveMethodCall("ObtainValue--(PublicAPI,ClipboardPage,String,boolean)","ObtainValue",null,"DecisionTable",new Object[]{ tools,clipboardPage,"setDescriptionForPALAlert",true}),
                "sTN",
                false,
                true);
    actionEpilog(runtime, "16", "Set PALAlert.Line", null, null, traceContext);
      // IsMaintenanceMode here and IsStatelessApp in step 22 are the only values resolved with 'S'
      // and stored with "sSN".
      actionProlog(runtime, "17", "Set PALAlert.IsMaintenanceMode", null, null, traceContext);
        pega.setViaPropRef(".IsMaintenanceMode",
                propRefIsMaintenanceMode,
                pega.findPageWithException("PALAlert", "PegaAES-Data-PALAlert"),
                isMaintenanceModeQuery.resolveToString(tools, clipboardPage,'S'),
                "sSN",
                false,
                true);
    actionEpilog(runtime, "17", "Set PALAlert.IsMaintenanceMode", null, null, traceContext);
      // ClusterName uses "sTN128", while pyLabel uses "sTN64" and ClientRequestID uses "sTN255".
      // These are the only targets whose codes carry a trailing number.
      actionProlog(runtime, "18", "Set PALAlert.ClusterName", null, null, traceContext);
        pega.setViaPropRef(".ClusterName",
                propRefClusterName,
                pega.findPageWithException("PALAlert", "PegaAES-Data-PALAlert"),
                clusterNameQuery.resolveToString(tools, clipboardPage,'T'),
                "sTN128",
                false,
                true);
    actionEpilog(runtime, "18", "Set PALAlert.ClusterName", null, null, traceContext);
      // UniqueInt is resolved as 'T' from the primary page and stored with "sIN", like ServerID.
      actionProlog(runtime, "19", "Set PALAlert.UniqueInt", null, null, traceContext);
        pega.setViaPropRef(".UniqueInt",
                propRefUniqueInt,
                pega.findPageWithException("PALAlert", "PegaAES-Data-PALAlert"),
                uniqueIntQuery.resolveToString(tools, clipboardPage,'T'),
                "sIN",
                false,
                true);
    actionEpilog(runtime, "19", "Set PALAlert.UniqueInt", null, null, traceContext);
      // KPIValue is rescaled here by multiplying the stored value by 1000. This must stay after
      // step 3, which computes Param.KPI from the unscaled value; swapping them would make the
      // percentage a thousand times too large. Example: KPIValue 2.5 and TotalReqTime 10 give KPI
      // 25 at step 3, then KPIValue becomes 2500.
      actionProlog(runtime, "21", "Set PALAlert.KPIValue", null, null, traceContext);
        // PALAlert is looked up twice here, once as the target and once as the query source, and
        // both lookups yield the same page. The value read is the one step 2 stored, so running
        // this step again would multiply it by 1000 a second time.
        pega.setViaPropRef(".KPIValue",
                propRefKpiValue,
                pega.findPageWithException("PALAlert", "PegaAES-Data-PALAlert"),
                kpiValueQuery.resolveToBigDecimal(tools, pega.findPageWithException("PALAlert", "PegaAES-Data-PALAlert"),'R').multiply(BigDecimal.valueOf(1000L)),
                "sRN",
                false,
                true);
    actionEpilog(runtime, "21", "Set PALAlert.KPIValue", null, null, traceContext);
      actionProlog(runtime, "22", "Set PALAlert.IsStatelessApp", null, null, traceContext);
        pega.setViaPropRef(".IsStatelessApp",
                propRefIsStatelessApp,
                pega.findPageWithException("PALAlert", "PegaAES-Data-PALAlert"),
                isStatelessAppQuery.resolveToString(tools, clipboardPage,'S'),
                "sSN",
                false,
                true);
    actionEpilog(runtime, "22", "Set PALAlert.IsStatelessApp", null, null, traceContext);
      // ClientRequestID is the final assignment. Every PALAlert property above is set before it,
      // in step order.
      actionProlog(runtime, "23", "Set PALAlert.ClientRequestID", null, null, traceContext);
        pega.setViaPropRef(".ClientRequestID",
                propRefClientRequestId,
                pega.findPageWithException("PALAlert", "PegaAES-Data-PALAlert"),
                clientRequestIdQuery.resolveToString(tools, clipboardPage,'T'),
                "sTN255",
                false,
                true);
    actionEpilog(runtime, "23", "Set PALAlert.ClientRequestID", null, null, traceContext);
    // Returns nothing. The results of the transform are the PALAlert page and the parameters
    // written through tools.
    return null;
    } catch (Exception e) {
      // The failing step's actionEpilog never runs. The error is therefore stored on traceContext,
      // and traceActionEnd is called before the exception leaves the method.
      traceContext.setError(e);
      traceActionEnd(runtime, traceContext);
      // The original exception is rethrown unchanged, so callers see the actual cause. Nothing
      // here undoes assignments made by earlier steps.
      throw e;
    }
  }
}
