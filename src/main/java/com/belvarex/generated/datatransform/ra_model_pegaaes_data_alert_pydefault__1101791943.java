/*
 * Resets forty-two numeric counter and timing properties on the step page to zero, one traced step
 * per property. The class's evaluate method is the entry point: it gets the engine API from the
 * runtime and opens a trace context. Then, for each property, it wraps a setViaPropRef call in
 * actionProlog and actionEpilog, numbered 1 to 42. Each property is addressed both by its dotted
 * name and by a static reference array declared once as a class field, so every invocation shares
 * those arrays. Any exception stops the sequence, is recorded on the trace context and rethrown,
 * and a normal run returns null.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

/**
 * Extends AbstractDataTransform, from which it inherits actionProlog, actionEpilog,
 * traceActionEnd, the nested RuntimeTraceContext type and the tracerInfo field used in evaluate;
 * this class adds only the fixed list of steps.
 */
public class ra_model_pegaaes_data_alert_pydefault__1101791943 extends AbstractDataTransform {

/**
 * Each reference array has four slots, and in every array declared here only the third slot (index
 * 2) carries text: the property name without its leading dot, matching the dotted string passed
 * with it to setViaPropRef. A new property needs a new array in the same shape, with both names
 * kept identical.
 */
private final static String[] ruleCountRef = {"","","RuleCount",""};
private final static String[] ruleFromCacheCountRef = {"","","RuleFromCacheCount",""};
private final static String[] dBInputBytesRef = {"","","DBInputBytes",""};
private final static String[] ruleCPURef = {"","","RuleCPU",""};
private final static String[] rulesProcessingElapsedRef = {"","","RulesProcessingElapsed",""};
private final static String[] javaAssembleCPURef = {"","","JavaAssembleCPU",""};
private final static String[] ruleIOElapsedRef = {"","","RuleIOElapsed",""};
private final static String[] indexCountRef = {"","","IndexCount",""};
private final static String[] serviceActivityElapsedRef = {"","","ServiceActivityElapsed",""};
private final static String[] javaAssembleHLElapsedRef = {"","","JavaAssembleHLElapsed",""};
private final static String[] rulesUsedRef = {"","","RulesUsed",""};
private final static String[] javaAssembleElapsedRef = {"","","JavaAssembleElapsed",""};
private final static String[] connectInMapReqElapsedRef = {"","","ConnectInMapReqElapsed",""};
private final static String[] connectOutMapReqElapsedRef = {"","","ConnectOutMapReqElapsed",""};
private final static String[] connectCountRef = {"","","ConnectCount",""};
private final static String[] connectElapsedRef = {"","","ConnectElapsed",""};
private final static String[] commitElapsedRef = {"","","CommitElapsed",""};
private final static String[] connectClientResponseElapsedRef = {"","","ConnectClientResponseElapsed",""};
private final static String[] otherIOCPURef = {"","","OtherIOCPU",""};
private final static String[] commitCountRef = {"","","CommitCount",""};
private final static String[] otherIOCountRef = {"","","OtherIOCount",""};
private final static String[] commitRowCountRef = {"","","CommitRowCount",""};
private final static String[] parseRuleTimeElapsedRef = {"","","ParseRuleTimeElapsed",""};
private final static String[] otherIOElapsedRef = {"","","OtherIOElapsed",""};
private final static String[] alertCountRef = {"","","AlertCount",""};
private final static String[] inferGeneratedJavaHLElapsedRef = {"","","InferGeneratedJavaHLElapsed",""};
private final static String[] totalReqTimeRef = {"","","TotalReqTime",""};
private final static String[] declarativeRulesInvokedCountRef = {"","","DeclarativeRulesInvokedCount",""};
private final static String[] inferGeneratedJavaCountRef = {"","","InferGeneratedJavaCount",""};
private final static String[] declarativeRulesInvokedElapsedRef = {"","","DeclarativeRulesInvokedElapsed",""};
private final static String[] kPIThresholdRef = {"","","KPIThreshold",""};
private final static String[] kPIOverThresholdRef = {"","","KPIOverThreshold",""};
private final static String[] executionCountRef = {"","","ExecutionCount",""};
private final static String[] kPIValueRef = {"","","KPIValue",""};
private final static String[] serviceOutMapReqElapsedRef = {"","","ServiceOutMapReqElapsed",""};
private final static String[] javaCompileElapsedRef = {"","","JavaCompileElapsed",""};
private final static String[] serviceInMapReqElapsedRef = {"","","ServiceInMapReqElapsed",""};
private final static String[] javaAssembleCountRef = {"","","JavaAssembleCount",""};
private final static String[] declarativePageLoadElapsedRef = {"","","DeclarativePageLoadElapsed",""};
private final static String[] totalReqCPURef = {"","","TotalReqCPU",""};
private final static String[] javaCompileCountRef = {"","","JavaCompileCount",""};
private final static String[] declarativePageLoadCountRef = {"","","DeclarativePageLoadCount",""};
/**
 * Static and final, so one trace descriptor is shared by every instance of the class; its
 * arguments give the text under which this transform's steps are traced.
 */
private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-ALERT PYDEFAULT #20210617T022644.187 GMT","PegaAES-Data-Alert pyDefault","PegaAES","09-01-01","20210617T022644.187 GMT");

public ra_model_pegaaes_data_alert_pydefault__1101791943(Loadtime loadtime)
{
  // Hands the shared tracer descriptor and the flag true to AbstractDataTransform; nothing else is
  // set up per instance, so the work depends only on the static fields and the trace context built
  // inside evaluate.
  super(ruleTracer, true);
}

/**
 * Runs the forty-two steps against myStepPage in a fixed order and returns null on success. No
 * step reads params, so the outcome depends only on the page. Each step writes the same constant
 * 0, so running the transform twice leaves the same values as running it once.
 */
protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
{
  // One PegaAPI handle from the runtime is reused for every setViaPropRef call below.
  PegaAPI pega = runtime.getPega();
  runtime.getTools();
  // The trace context is created before the try block so the catch handler can attach an error to
  // it; it carries the runtime and the inherited tracerInfo and is passed to every prolog and
  // epilog call.
  AbstractDataTransform.RuntimeTraceContext runtimeTraceContext = new AbstractDataTransform.RuntimeTraceContext(runtime, this.tracerInfo);
  try
  {
    // Each step follows the same three-call pattern: actionProlog with a step number and label,
    // the property write, then actionEpilog with the same number and label. Numbers are strings
    // counting up from 1, and each label names the property being set, so a new step needs a fresh
    // number and a matching label in both calls.
    actionProlog(runtime, "1", "Set .AlertCount", null, null, runtimeTraceContext);
    // Writes 0 to AlertCount on myStepPage; the trailing arguments (the value 0, a type code,
    // false and true) are the same in every step except for the type code.
    pega.setViaPropRef(".AlertCount", alertCountRef, myStepPage, 0, "sNN", false, true);
    actionEpilog(runtime, "1", "Set .AlertCount", null, null, runtimeTraceContext);
    actionProlog(runtime, "2", "Set .CommitCount", null, null, runtimeTraceContext);
    pega.setViaPropRef(".CommitCount", commitCountRef, myStepPage, 0, "sNN", false, true);
    actionEpilog(runtime, "2", "Set .CommitCount", null, null, runtimeTraceContext);
    actionProlog(runtime, "3", "Set .CommitRowCount", null, null, runtimeTraceContext);
    pega.setViaPropRef(".CommitRowCount", commitRowCountRef, myStepPage, 0, "sNN", false, true);
    actionEpilog(runtime, "3", "Set .CommitRowCount", null, null, runtimeTraceContext);
    actionProlog(runtime, "4", "Set .CommitElapsed", null, null, runtimeTraceContext);
    // First step using the type code sRN instead of sNN. CommitCount at step 2 uses sNN while
    // CommitElapsed here uses sRN, yet the value passed is 0 in both, so each property keeps the
    // code it is already paired with.
    pega.setViaPropRef(".CommitElapsed", commitElapsedRef, myStepPage, 0, "sRN", false, true);
    actionEpilog(runtime, "4", "Set .CommitElapsed", null, null, runtimeTraceContext);
    actionProlog(runtime, "5", "Set .ConnectClientResponseElapsed", null, null, runtimeTraceContext);
    pega.setViaPropRef(".ConnectClientResponseElapsed", connectClientResponseElapsedRef, myStepPage, 0, "sNN", false, true);
    actionEpilog(runtime, "5", "Set .ConnectClientResponseElapsed", null, null, runtimeTraceContext);
    actionProlog(runtime, "6", "Set .ConnectCount", null, null, runtimeTraceContext);
    pega.setViaPropRef(".ConnectCount", connectCountRef, myStepPage, 0, "sNN", false, true);
    actionEpilog(runtime, "6", "Set .ConnectCount", null, null, runtimeTraceContext);
    actionProlog(runtime, "7", "Set .ConnectElapsed", null, null, runtimeTraceContext);
    pega.setViaPropRef(".ConnectElapsed", connectElapsedRef, myStepPage, 0, "sRN", false, true);
    actionEpilog(runtime, "7", "Set .ConnectElapsed", null, null, runtimeTraceContext);
    actionProlog(runtime, "8", "Set .ConnectInMapReqElapsed", null, null, runtimeTraceContext);
    pega.setViaPropRef(".ConnectInMapReqElapsed", connectInMapReqElapsedRef, myStepPage, 0, "sNN", false, true);
    actionEpilog(runtime, "8", "Set .ConnectInMapReqElapsed", null, null, runtimeTraceContext);
    actionProlog(runtime, "9", "Set .ConnectOutMapReqElapsed", null, null, runtimeTraceContext);
    pega.setViaPropRef(".ConnectOutMapReqElapsed", connectOutMapReqElapsedRef, myStepPage, 0, "sNN", false, true);
    actionEpilog(runtime, "9", "Set .ConnectOutMapReqElapsed", null, null, runtimeTraceContext);
    actionProlog(runtime, "10", "Set .DBInputBytes", null, null, runtimeTraceContext);
    pega.setViaPropRef(".DBInputBytes", dBInputBytesRef, myStepPage, 0, "sNN", false, true);
    actionEpilog(runtime, "10", "Set .DBInputBytes", null, null, runtimeTraceContext);
    actionProlog(runtime, "11", "Set .IndexCount", null, null, runtimeTraceContext);
    pega.setViaPropRef(".IndexCount", indexCountRef, myStepPage, 0, "sNN", false, true);
    actionEpilog(runtime, "11", "Set .IndexCount", null, null, runtimeTraceContext);
    actionProlog(runtime, "12", "Set .JavaAssembleCPU", null, null, runtimeTraceContext);
    pega.setViaPropRef(".JavaAssembleCPU", javaAssembleCPURef, myStepPage, 0, "sRN", false, true);
    actionEpilog(runtime, "12", "Set .JavaAssembleCPU", null, null, runtimeTraceContext);
    actionProlog(runtime, "13", "Set .JavaAssembleElapsed", null, null, runtimeTraceContext);
    pega.setViaPropRef(".JavaAssembleElapsed", javaAssembleElapsedRef, myStepPage, 0, "sRN", false, true);
    actionEpilog(runtime, "13", "Set .JavaAssembleElapsed", null, null, runtimeTraceContext);
    actionProlog(runtime, "14", "Set .JavaAssembleHLElapsed", null, null, runtimeTraceContext);
    pega.setViaPropRef(".JavaAssembleHLElapsed", javaAssembleHLElapsedRef, myStepPage, 0, "sRN", false, true);
    actionEpilog(runtime, "14", "Set .JavaAssembleHLElapsed", null, null, runtimeTraceContext);
    actionProlog(runtime, "15", "Set .JavaAssembleCount", null, null, runtimeTraceContext);
    pega.setViaPropRef(".JavaAssembleCount", javaAssembleCountRef, myStepPage, 0, "sNN", false, true);
    actionEpilog(runtime, "15", "Set .JavaAssembleCount", null, null, runtimeTraceContext);
    actionProlog(runtime, "16", "Set .JavaCompileElapsed", null, null, runtimeTraceContext);
    pega.setViaPropRef(".JavaCompileElapsed", javaCompileElapsedRef, myStepPage, 0, "sRN", false, true);
    actionEpilog(runtime, "16", "Set .JavaCompileElapsed", null, null, runtimeTraceContext);
    actionProlog(runtime, "17", "Set .JavaCompileCount", null, null, runtimeTraceContext);
    pega.setViaPropRef(".JavaCompileCount", javaCompileCountRef, myStepPage, 0, "sNN", false, true);
    actionEpilog(runtime, "17", "Set .JavaCompileCount", null, null, runtimeTraceContext);
    actionProlog(runtime, "18", "Set .DeclarativePageLoadElapsed", null, null, runtimeTraceContext);
    pega.setViaPropRef(".DeclarativePageLoadElapsed", declarativePageLoadElapsedRef, myStepPage, 0, "sRN", false, true);
    actionEpilog(runtime, "18", "Set .DeclarativePageLoadElapsed", null, null, runtimeTraceContext);
    actionProlog(runtime, "19", "Set .DeclarativePageLoadCount", null, null, runtimeTraceContext);
    pega.setViaPropRef(".DeclarativePageLoadCount", declarativePageLoadCountRef, myStepPage, 0, "sNN", false, true);
    actionEpilog(runtime, "19", "Set .DeclarativePageLoadCount", null, null, runtimeTraceContext);
    actionProlog(runtime, "20", "Set .DeclarativeRulesInvokedElapsed", null, null, runtimeTraceContext);
    pega.setViaPropRef(".DeclarativeRulesInvokedElapsed", declarativeRulesInvokedElapsedRef, myStepPage, 0, "sRN", false, true);
    actionEpilog(runtime, "20", "Set .DeclarativeRulesInvokedElapsed", null, null, runtimeTraceContext);
    actionProlog(runtime, "21", "Set .DeclarativeRulesInvokedCount", null, null, runtimeTraceContext);
    pega.setViaPropRef(".DeclarativeRulesInvokedCount", declarativeRulesInvokedCountRef, myStepPage, 0, "sNN", false, true);
    actionEpilog(runtime, "21", "Set .DeclarativeRulesInvokedCount", null, null, runtimeTraceContext);
    // Steps 22 to 24 zero the three KPI properties, with KPIOverThreshold first; the order of
    // these calls, not the order in which the reference arrays are declared, decides the sequence
    // of writes.
    actionProlog(runtime, "22", "Set .KPIOverThreshold", null, null, runtimeTraceContext);
    pega.setViaPropRef(".KPIOverThreshold", kPIOverThresholdRef, myStepPage, 0, "sRN", false, true);
    actionEpilog(runtime, "22", "Set .KPIOverThreshold", null, null, runtimeTraceContext);
    actionProlog(runtime, "23", "Set .KPIThreshold", null, null, runtimeTraceContext);
    pega.setViaPropRef(".KPIThreshold", kPIThresholdRef, myStepPage, 0, "sRN", false, true);
    actionEpilog(runtime, "23", "Set .KPIThreshold", null, null, runtimeTraceContext);
    actionProlog(runtime, "24", "Set .KPIValue", null, null, runtimeTraceContext);
    pega.setViaPropRef(".KPIValue", kPIValueRef, myStepPage, 0, "sRN", false, true);
    actionEpilog(runtime, "24", "Set .KPIValue", null, null, runtimeTraceContext);
    actionProlog(runtime, "25", "Set .ExecutionCount", null, null, runtimeTraceContext);
    pega.setViaPropRef(".ExecutionCount", executionCountRef, myStepPage, 0, "sNN", false, true);
    actionEpilog(runtime, "25", "Set .ExecutionCount", null, null, runtimeTraceContext);
    actionProlog(runtime, "26", "Set .OtherIOCount", null, null, runtimeTraceContext);
    pega.setViaPropRef(".OtherIOCount", otherIOCountRef, myStepPage, 0, "sNN", false, true);
    actionEpilog(runtime, "26", "Set .OtherIOCount", null, null, runtimeTraceContext);
    actionProlog(runtime, "27", "Set .OtherIOCPU", null, null, runtimeTraceContext);
    pega.setViaPropRef(".OtherIOCPU", otherIOCPURef, myStepPage, 0, "sRN", false, true);
    actionEpilog(runtime, "27", "Set .OtherIOCPU", null, null, runtimeTraceContext);
    actionProlog(runtime, "28", "Set .OtherIOElapsed", null, null, runtimeTraceContext);
    pega.setViaPropRef(".OtherIOElapsed", otherIOElapsedRef, myStepPage, 0, "sRN", false, true);
    actionEpilog(runtime, "28", "Set .OtherIOElapsed", null, null, runtimeTraceContext);
    actionProlog(runtime, "29", "Set .ParseRuleTimeElapsed", null, null, runtimeTraceContext);
    pega.setViaPropRef(".ParseRuleTimeElapsed", parseRuleTimeElapsedRef, myStepPage, 0, "sNN", false, true);
    actionEpilog(runtime, "29", "Set .ParseRuleTimeElapsed", null, null, runtimeTraceContext);
    actionProlog(runtime, "30", "Set .RuleCount", null, null, runtimeTraceContext);
    // RuleCount is cleared at step 30 even though its reference array is the first one declared,
    // another case where declaration order has no effect on execution.
    pega.setViaPropRef(".RuleCount", ruleCountRef, myStepPage, 0, "sNN", false, true);
    actionEpilog(runtime, "30", "Set .RuleCount", null, null, runtimeTraceContext);
    actionProlog(runtime, "31", "Set .RuleCPU", null, null, runtimeTraceContext);
    pega.setViaPropRef(".RuleCPU", ruleCPURef, myStepPage, 0, "sRN", false, true);
    actionEpilog(runtime, "31", "Set .RuleCPU", null, null, runtimeTraceContext);
    actionProlog(runtime, "32", "Set .RuleFromCacheCount", null, null, runtimeTraceContext);
    pega.setViaPropRef(".RuleFromCacheCount", ruleFromCacheCountRef, myStepPage, 0, "sNN", false, true);
    actionEpilog(runtime, "32", "Set .RuleFromCacheCount", null, null, runtimeTraceContext);
    actionProlog(runtime, "33", "Set .RuleIOElapsed", null, null, runtimeTraceContext);
    pega.setViaPropRef(".RuleIOElapsed", ruleIOElapsedRef, myStepPage, 0, "sRN", false, true);
    actionEpilog(runtime, "33", "Set .RuleIOElapsed", null, null, runtimeTraceContext);
    actionProlog(runtime, "34", "Set .RulesProcessingElapsed", null, null, runtimeTraceContext);
    pega.setViaPropRef(".RulesProcessingElapsed", rulesProcessingElapsedRef, myStepPage, 0, "sRN", false, true);
    actionEpilog(runtime, "34", "Set .RulesProcessingElapsed", null, null, runtimeTraceContext);
    actionProlog(runtime, "35", "Set .RulesUsed", null, null, runtimeTraceContext);
    pega.setViaPropRef(".RulesUsed", rulesUsedRef, myStepPage, 0, "sNN", false, true);
    actionEpilog(runtime, "35", "Set .RulesUsed", null, null, runtimeTraceContext);
    actionProlog(runtime, "36", "Set .ServiceActivityElapsed", null, null, runtimeTraceContext);
    pega.setViaPropRef(".ServiceActivityElapsed", serviceActivityElapsedRef, myStepPage, 0, "sNN", false, true);
    actionEpilog(runtime, "36", "Set .ServiceActivityElapsed", null, null, runtimeTraceContext);
    actionProlog(runtime, "37", "Set .ServiceInMapReqElapsed", null, null, runtimeTraceContext);
    pega.setViaPropRef(".ServiceInMapReqElapsed", serviceInMapReqElapsedRef, myStepPage, 0, "sNN", false, true);
    actionEpilog(runtime, "37", "Set .ServiceInMapReqElapsed", null, null, runtimeTraceContext);
    actionProlog(runtime, "38", "Set .ServiceOutMapReqElapsed", null, null, runtimeTraceContext);
    pega.setViaPropRef(".ServiceOutMapReqElapsed", serviceOutMapReqElapsedRef, myStepPage, 0, "sNN", false, true);
    actionEpilog(runtime, "38", "Set .ServiceOutMapReqElapsed", null, null, runtimeTraceContext);
    actionProlog(runtime, "39", "Set .TotalReqCPU", null, null, runtimeTraceContext);
    // TotalReqCPU and TotalReqTime at steps 39 and 40 use sRN, as every CPU property in this list
    // does; several elapsed properties, such as ServiceActivityElapsed at step 36, use sNN
    // instead.
    pega.setViaPropRef(".TotalReqCPU", totalReqCPURef, myStepPage, 0, "sRN", false, true);
    actionEpilog(runtime, "39", "Set .TotalReqCPU", null, null, runtimeTraceContext);
    actionProlog(runtime, "40", "Set .TotalReqTime", null, null, runtimeTraceContext);
    pega.setViaPropRef(".TotalReqTime", totalReqTimeRef, myStepPage, 0, "sRN", false, true);
    actionEpilog(runtime, "40", "Set .TotalReqTime", null, null, runtimeTraceContext);
    actionProlog(runtime, "41", "Set .InferGeneratedJavaHLElapsed", null, null, runtimeTraceContext);
    pega.setViaPropRef(".InferGeneratedJavaHLElapsed", inferGeneratedJavaHLElapsedRef, myStepPage, 0, "sRN", false, true);
    actionEpilog(runtime, "41", "Set .InferGeneratedJavaHLElapsed", null, null, runtimeTraceContext);
    // Last step in the sequence; a property added after it would take the number 43 in both its
    // prolog and epilog labels.
    actionProlog(runtime, "42", "Set .InferGeneratedJavaCount", null, null, runtimeTraceContext);
    pega.setViaPropRef(".InferGeneratedJavaCount", inferGeneratedJavaCountRef, myStepPage, 0, "sNN", false, true);
    actionEpilog(runtime, "42", "Set .InferGeneratedJavaCount", null, null, runtimeTraceContext);
  }
  catch(Exception e)
  {
    // Reached when any step throws. The writes already done stay on the page, so a failure in step
    // 5 leaves AlertCount, CommitCount, CommitRowCount and CommitElapsed at 0 while the properties
    // of later steps are not written by this run.
    runtimeTraceContext.setError(e);
    // The failing step never reaches its actionEpilog, so traceActionEnd is called here instead,
    // with the context that now carries the error.
    traceActionEnd(runtime, runtimeTraceContext);
    // The caught exception is rethrown as it is, not wrapped, so callers see the same type the
    // failing step raised.
    throw e;
  }
// Null is the only value returned; the transform's effect lies wholly in the property writes on
// myStepPage.
return null;
}

}
