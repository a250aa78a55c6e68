/*
 * Builds a list of alert codes on the step page by running eleven when rules in a fixed order and,
 * for each rule that returns true, setting one code (PAL0001 through PAL0011) through the property
 * reference .PALAlertList(<append>). The constructor resolves one rule handle per check at load
 * time, and evaluate reuses those handles on every run. The checks are independent ifs with no
 * else, so one run can add anywhere from zero to eleven codes, always in ascending code order.
 * Each step is wrapped in trace prolog and epilog calls that share one RuntimeTraceContext, and
 * the method returns null because its result is the change to the page.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;

public class ra_model_pegaaes_data_alert_getpalalertlist_1742090837 extends AbstractDataTransform
{

  /**
   * Each handle is assigned once in the constructor and then only read by evaluate. The fields are
   * declared in the reverse of the order evaluate tests them: ioExceedRule is checked first for
   * PAL0001 and inferGeneratedJavaExceedRule last for PAL0011.
   */
  private final RuleHandle inferGeneratedJavaExceedRule;
  private final RuleHandle commitExceedRule;
  private final RuleHandle javaCompileExceedRule;
  private final RuleHandle javaAssembleExceedRule;
  private final RuleHandle connectExceedRule;
  private final RuleHandle drInvokedExceedRule;
  private final RuleHandle rdbIoExceedRule;
  private final RuleHandle cpuExceedRule;
  private final RuleHandle otherIoExceedRule;
  private final RuleHandle dpLoadExceedRule;
  private final RuleHandle ioExceedRule;
  /**
   * One static array is shared by all eleven setViaPropRef calls, in every instance, alongside the
   * same reference string ".PALAlertList(<append>)".
   */
  private static final String[] propertyRefs = { "", "", "PALAlertList", "<append>" };

  /**
   * The same trace info is handed to the superclass constructor and to every evaluateExpression
   * call, so all steps are traced under this one rule identity.
   */
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-ALERT GETPALALERTLIST #20190710T083120.970 GMT", "PegaAES-Data-Alert GetPALAlertList", "PALAlerts_20190322T083543700", "02-01-01", "20190710T083120.970 GMT");

  /**
   * Resolving the handles here keeps rule lookup out of evaluate; each create call receives the
   * rule type "Rule-Obj-When", a key and a rule name.
   */
  public ra_model_pegaaes_data_alert_getpalalertlist_1742090837(Loadtime loadtime)
  {
    super(ruleTracer, true);
    // The factory comes from the Loadtime passed in, so handles can only be built while the
    // transform is being loaded.
    RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);
    // Each key is written as the rule name in upper case with a leading "!", and the third
    // argument repeats the name in its original case.
    this.ioExceedRule = ruleHandleFactory.create("Rule-Obj-When", "!ISRULEIOEXCEEDTHRESHOLD", "isRuleIOExceedThreshold");
    this.dpLoadExceedRule = ruleHandleFactory.create("Rule-Obj-When", "!ISDPLOADEXCEEDTHRESHOLD", "isDPloadExceedThreshold");
    this.otherIoExceedRule = ruleHandleFactory.create("Rule-Obj-When", "!ISOTHERIOEXCEEDTHRESHOLD", "isOtherIOExceedThreshold");
    this.cpuExceedRule = ruleHandleFactory.create("Rule-Obj-When", "!ISCPUEXCEEDTHRESHOLD", "isCPUExceedThreshold");
    this.rdbIoExceedRule = ruleHandleFactory.create("Rule-Obj-When", "!ISRDBIOEXCEEDTHRESHOLD", "isRDBIOExceedThreshold");
    this.drInvokedExceedRule = ruleHandleFactory.create("Rule-Obj-When", "!ISDRINVOKEDEXCEEDTHRESHOLD", "isDRInvokedExceedThreshold");
    this.connectExceedRule = ruleHandleFactory.create("Rule-Obj-When", "!ISCONNECTEXCEEDTHRESHOLD", "isConnectExceedThreshold");
    this.javaAssembleExceedRule = ruleHandleFactory.create("Rule-Obj-When", "!ISJAVAASSEMBLEEXCEEDTHRESHOLD", "isJavaAssembleExceedThreshold");
    this.javaCompileExceedRule = ruleHandleFactory.create("Rule-Obj-When", "!ISJAVACOMPILEEXCEEDTHRESHOLD", "isJavaCompileExceedThreshold");
    this.commitExceedRule = ruleHandleFactory.create("Rule-Obj-When", "!ISCOMMITEXCEEDTHRESHOLD", "isCommitExceedThreshold");
    this.inferGeneratedJavaExceedRule = ruleHandleFactory.create("Rule-Obj-When", "!ISINFERGENERATEDJAVAEXCEEDTHRESHOLD", "isInferGeneratedJavaExceedThreshold");
  }

  @Override
  protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    // These locals are effectively final, so the anonymous EvaluateFunction classes below can
    // capture them along with runtime and params.
    RuleDispatcher ruleDispatcher = runtime.get(RuleDispatcher.class);
    PegaAPI pega = runtime.getPega();
    runtime.getTools();
    // One trace context is shared by every step and by the outer catch, so an error recorded by an
    // inner step is still on it when the outer handler runs.
    AbstractDataTransform.RuntimeTraceContext runtimeTraceContext = new AbstractDataTransform.RuntimeTraceContext(runtime, this.tracerInfo);
    try
    {
      // The when rule runs inside evaluateExpression, outside the step's try block, so an
      // exception thrown by the rule skips the step's prolog and epilog and goes straight to the
      // outer catch.
      if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
        @Override
        public Boolean apply(ClipboardPage myStepPage) {
          // The rule is dispatched with the When aspect, the STEP_AND_PRIMARY stack behaviour and
          // the class "PegaAES-Data-Alert", against the page that evaluateExpression passes to
          // apply. That parameter shadows the outer myStepPage.
          return ruleDispatcher.invokeBoolean(runtime, 
            ra_model_pegaaes_data_alert_getpalalertlist_1742090837.this.ioExceedRule, myStepPage, params, Aspect.When, 
            RuleDispatcher.StackBehavior.STEP_AND_PRIMARY, "PegaAES-Data-Alert");
        }
      }
      , ""))
      {
        try {
          // Step "1" is opened before its child "1.1", and the child is closed inside the try, so
          // the trace shows the set action nested within its condition.
          actionProlog(runtime, "1", "When isRuleIOExceedThreshold", null, null, runtimeTraceContext);
          actionProlog(runtime, "1.1", "Set .PALAlertList(<APPEND>)", null, null, runtimeTraceContext);
          // Sets "PAL0001" for a true ioExceedRule result. The value and the reference string
          // change from step to step, and the remaining arguments stay the same in all eleven
          // steps.
          pega.setViaPropRef(".PALAlertList(<append>)", propertyRefs, myStepPage, "PAL0001", "sTN", false, true);
          actionEpilog(runtime, "1.1", "Set .PALAlertList(<APPEND>)", null, null, runtimeTraceContext);
        } catch (Exception e) {
          runtimeTraceContext.setError(e);
          throw e;
        } finally {
          // Closing the condition step in finally keeps each step "N" paired with an epilog on
          // success and on failure. After a failure, step "N.1" gets no epilog.
          actionEpilog(runtime, "1", "When isRuleIOExceedThreshold", null, null, runtimeTraceContext);
        }
      }
      // Step 2 follows the same pattern with dpLoadExceedRule and adds "PAL0002". It runs whatever
      // step 1 decided, so both codes can be present after one call.
      if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
        @Override
        public Boolean apply(ClipboardPage myStepPage) {
          return ruleDispatcher.invokeBoolean(runtime, 
            ra_model_pegaaes_data_alert_getpalalertlist_1742090837.this.dpLoadExceedRule, myStepPage, params, Aspect.When, 
            RuleDispatcher.StackBehavior.STEP_AND_PRIMARY, "PegaAES-Data-Alert");
        }
      }
      , ""))
      {
        try {
          actionProlog(runtime, "2", "When isDPloadExceedThreshold", null, null, runtimeTraceContext);
          actionProlog(runtime, "2.1", "Set .PALAlertList(<APPEND>)", null, null, runtimeTraceContext);
          pega.setViaPropRef(".PALAlertList(<append>)", propertyRefs, myStepPage, "PAL0002", "sTN", false, true);
          actionEpilog(runtime, "2.1", "Set .PALAlertList(<APPEND>)", null, null, runtimeTraceContext);
        } catch (Exception e) {
          runtimeTraceContext.setError(e);
          throw e;
        } finally {
          actionEpilog(runtime, "2", "When isDPloadExceedThreshold", null, null, runtimeTraceContext);
        }
      }
      // Step 3 checks otherIoExceedRule and adds "PAL0003".
      if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
        @Override
        public Boolean apply(ClipboardPage myStepPage) {
          return ruleDispatcher.invokeBoolean(runtime, 
            ra_model_pegaaes_data_alert_getpalalertlist_1742090837.this.otherIoExceedRule, myStepPage, params, Aspect.When, 
            RuleDispatcher.StackBehavior.STEP_AND_PRIMARY, "PegaAES-Data-Alert");
        }
      }
      , ""))
      {
        try {
          actionProlog(runtime, "3", "When isOtherIOExceedThreshold", null, null, runtimeTraceContext);
          actionProlog(runtime, "3.1", "Set .PALAlertList(<APPEND>)", null, null, runtimeTraceContext);
          pega.setViaPropRef(".PALAlertList(<append>)", propertyRefs, myStepPage, "PAL0003", "sTN", false, true);
          actionEpilog(runtime, "3.1", "Set .PALAlertList(<APPEND>)", null, null, runtimeTraceContext);
        } catch (Exception e) {
          runtimeTraceContext.setError(e);
          throw e;
        } finally {
          actionEpilog(runtime, "3", "When isOtherIOExceedThreshold", null, null, runtimeTraceContext);
        }
      }
      // Step 4 checks cpuExceedRule and adds "PAL0004".
      if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
        @Override
        public Boolean apply(ClipboardPage myStepPage) {
          return ruleDispatcher.invokeBoolean(runtime, 
            ra_model_pegaaes_data_alert_getpalalertlist_1742090837.this.cpuExceedRule, myStepPage, params, Aspect.When, 
            RuleDispatcher.StackBehavior.STEP_AND_PRIMARY, "PegaAES-Data-Alert");
        }
      }
      , ""))
      {
        try {
          actionProlog(runtime, "4", "When isCPUExceedThreshold", null, null, runtimeTraceContext);
          actionProlog(runtime, "4.1", "Set .PALAlertList(<APPEND>)", null, null, runtimeTraceContext);
          pega.setViaPropRef(".PALAlertList(<append>)", propertyRefs, myStepPage, "PAL0004", "sTN", false, true);
          actionEpilog(runtime, "4.1", "Set .PALAlertList(<APPEND>)", null, null, runtimeTraceContext);
        } catch (Exception e) {
          runtimeTraceContext.setError(e);
          throw e;
        } finally {
          actionEpilog(runtime, "4", "When isCPUExceedThreshold", null, null, runtimeTraceContext);
        }
      }
      // Step 5 checks rdbIoExceedRule and adds "PAL0005".
      if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
        @Override
        public Boolean apply(ClipboardPage myStepPage) {
          return ruleDispatcher.invokeBoolean(runtime, 
            ra_model_pegaaes_data_alert_getpalalertlist_1742090837.this.rdbIoExceedRule, myStepPage, params, Aspect.When, 
            RuleDispatcher.StackBehavior.STEP_AND_PRIMARY, "PegaAES-Data-Alert");
        }
      }
      , ""))
      {
        try {
          actionProlog(runtime, "5", "When isRDBIOExceedThreshold", null, null, runtimeTraceContext);
          actionProlog(runtime, "5.1", "Set .PALAlertList(<APPEND>)", null, null, runtimeTraceContext);
          pega.setViaPropRef(".PALAlertList(<append>)", propertyRefs, myStepPage, "PAL0005", "sTN", false, true);
          actionEpilog(runtime, "5.1", "Set .PALAlertList(<APPEND>)", null, null, runtimeTraceContext);
        } catch (Exception e) {
          runtimeTraceContext.setError(e);
          throw e;
        } finally {
          actionEpilog(runtime, "5", "When isRDBIOExceedThreshold", null, null, runtimeTraceContext);
        }
      }
      // Step 6 checks drInvokedExceedRule and adds "PAL0006".
      if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
        @Override
        public Boolean apply(ClipboardPage myStepPage) {
          return ruleDispatcher.invokeBoolean(runtime, 
            ra_model_pegaaes_data_alert_getpalalertlist_1742090837.this.drInvokedExceedRule, myStepPage, params, Aspect.When, 
            RuleDispatcher.StackBehavior.STEP_AND_PRIMARY, "PegaAES-Data-Alert");
        }
      }
      , ""))
      {
        try {
          actionProlog(runtime, "6", "When isDRInvokedExceedThreshold", null, null, runtimeTraceContext);
          actionProlog(runtime, "6.1", "Set .PALAlertList(<APPEND>)", null, null, runtimeTraceContext);
          pega.setViaPropRef(".PALAlertList(<append>)", propertyRefs, myStepPage, "PAL0006", "sTN", false, true);
          actionEpilog(runtime, "6.1", "Set .PALAlertList(<APPEND>)", null, null, runtimeTraceContext);
        } catch (Exception e) {
          runtimeTraceContext.setError(e);
          throw e;
        } finally {
          actionEpilog(runtime, "6", "When isDRInvokedExceedThreshold", null, null, runtimeTraceContext);
        }
      }
      // Step 7 checks connectExceedRule and adds "PAL0007".
      if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
        @Override
        public Boolean apply(ClipboardPage myStepPage) {
          return ruleDispatcher.invokeBoolean(runtime, 
            ra_model_pegaaes_data_alert_getpalalertlist_1742090837.this.connectExceedRule, myStepPage, params, Aspect.When, 
            RuleDispatcher.StackBehavior.STEP_AND_PRIMARY, "PegaAES-Data-Alert");
        }
      }
      , ""))
      {
        try {
          actionProlog(runtime, "7", "When isConnectExceedThreshold", null, null, runtimeTraceContext);
          actionProlog(runtime, "7.1", "Set .PALAlertList(<APPEND>)", null, null, runtimeTraceContext);
          pega.setViaPropRef(".PALAlertList(<append>)", propertyRefs, myStepPage, "PAL0007", "sTN", false, true);
          actionEpilog(runtime, "7.1", "Set .PALAlertList(<APPEND>)", null, null, runtimeTraceContext);
        } catch (Exception e) {
          runtimeTraceContext.setError(e);
          throw e;
        } finally {
          actionEpilog(runtime, "7", "When isConnectExceedThreshold", null, null, runtimeTraceContext);
        }
      }
      // Step 8 checks javaAssembleExceedRule and adds "PAL0008".
      if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
        @Override
        public Boolean apply(ClipboardPage myStepPage) {
          return ruleDispatcher.invokeBoolean(runtime, 
            ra_model_pegaaes_data_alert_getpalalertlist_1742090837.this.javaAssembleExceedRule, myStepPage, params, Aspect.When, 
            RuleDispatcher.StackBehavior.STEP_AND_PRIMARY, "PegaAES-Data-Alert");
        }
      }
      , ""))
      {
        try {
          actionProlog(runtime, "8", "When isJavaAssembleExceedThreshold", null, null, runtimeTraceContext);
          actionProlog(runtime, "8.1", "Set .PALAlertList(<APPEND>)", null, null, runtimeTraceContext);
          pega.setViaPropRef(".PALAlertList(<append>)", propertyRefs, myStepPage, "PAL0008", "sTN", false, true);
          actionEpilog(runtime, "8.1", "Set .PALAlertList(<APPEND>)", null, null, runtimeTraceContext);
        } catch (Exception e) {
          runtimeTraceContext.setError(e);
          throw e;
        } finally {
          actionEpilog(runtime, "8", "When isJavaAssembleExceedThreshold", null, null, runtimeTraceContext);
        }
      }
      // Step 9 checks javaCompileExceedRule and adds "PAL0009".
      if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
        @Override
        public Boolean apply(ClipboardPage myStepPage) {
          return ruleDispatcher.invokeBoolean(runtime, 
            ra_model_pegaaes_data_alert_getpalalertlist_1742090837.this.javaCompileExceedRule, myStepPage, params, Aspect.When, 
            RuleDispatcher.StackBehavior.STEP_AND_PRIMARY, "PegaAES-Data-Alert");
        }
      }
      , ""))
      {
        try {
          actionProlog(runtime, "9", "When isJavaCompileExceedThreshold", null, null, runtimeTraceContext);
          actionProlog(runtime, "9.1", "Set .PALAlertList(<APPEND>)", null, null, runtimeTraceContext);
          pega.setViaPropRef(".PALAlertList(<append>)", propertyRefs, myStepPage, "PAL0009", "sTN", false, true);
          actionEpilog(runtime, "9.1", "Set .PALAlertList(<APPEND>)", null, null, runtimeTraceContext);
        } catch (Exception e) {
          runtimeTraceContext.setError(e);
          throw e;
        } finally {
          actionEpilog(runtime, "9", "When isJavaCompileExceedThreshold", null, null, runtimeTraceContext);
        }
      }
      // Step 10 checks commitExceedRule and adds "PAL0010".
      if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
        @Override
        public Boolean apply(ClipboardPage myStepPage) {
          return ruleDispatcher.invokeBoolean(runtime, 
            ra_model_pegaaes_data_alert_getpalalertlist_1742090837.this.commitExceedRule, myStepPage, params, Aspect.When, 
            RuleDispatcher.StackBehavior.STEP_AND_PRIMARY, "PegaAES-Data-Alert");
        }
      }
      , ""))
      {
        try {
          actionProlog(runtime, "10", "When isCommitExceedThreshold", null, null, runtimeTraceContext);
          actionProlog(runtime, "10.1", "Set .PALAlertList(<APPEND>)", null, null, runtimeTraceContext);
          pega.setViaPropRef(".PALAlertList(<append>)", propertyRefs, myStepPage, "PAL0010", "sTN", false, true);
          actionEpilog(runtime, "10.1", "Set .PALAlertList(<APPEND>)", null, null, runtimeTraceContext);
        } catch (Exception e) {
          runtimeTraceContext.setError(e);
          throw e;
        } finally {
          actionEpilog(runtime, "10", "When isCommitExceedThreshold", null, null, runtimeTraceContext);
        }
      }
      // Step 11 checks inferGeneratedJavaExceedRule and adds "PAL0011". It is the last check, so a
      // failure here leaves steps 1 through 10 already applied.
      if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
        @Override
        public Boolean apply(ClipboardPage myStepPage) {
          return ruleDispatcher.invokeBoolean(runtime, 
            ra_model_pegaaes_data_alert_getpalalertlist_1742090837.this.inferGeneratedJavaExceedRule, myStepPage, params, Aspect.When, 
            RuleDispatcher.StackBehavior.STEP_AND_PRIMARY, "PegaAES-Data-Alert");
        }
      }
      , ""))
      {
        try {
          actionProlog(runtime, "11", "When isInferGeneratedJavaExceedThreshold", null, null, runtimeTraceContext);
          actionProlog(runtime, "11.1", "Set .PALAlertList(<APPEND>)", null, null, runtimeTraceContext);
          pega.setViaPropRef(".PALAlertList(<append>)", propertyRefs, myStepPage, "PAL0011", "sTN", false, true);
          actionEpilog(runtime, "11.1", "Set .PALAlertList(<APPEND>)", null, null, runtimeTraceContext);
        } catch (Exception e) {
          runtimeTraceContext.setError(e);
          throw e;
        } finally {
          actionEpilog(runtime, "11", "When isInferGeneratedJavaExceedThreshold", null, null, runtimeTraceContext);
        }
      }
      // Callers get nothing back from this method. The result is whatever the steps set on
      // myStepPage.
      return null;
    }
    catch (Exception e)
    {
      // This handler catches failures from the when-rule calls and rethrows from the step blocks.
      // A failure stops all later steps, and nothing here undoes sets made by earlier steps.
      runtimeTraceContext.setError(e);
      // Ending the trace action here closes the rule's trace entry on the failure path before the
      // exception propagates to the caller.
      traceActionEnd(runtime, runtimeTraceContext);
      throw e;
    }
  }
}
