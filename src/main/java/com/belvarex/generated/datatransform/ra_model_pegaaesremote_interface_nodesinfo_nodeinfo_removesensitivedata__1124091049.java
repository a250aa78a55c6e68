/*
 * Masks a credential-like "key=value" string: it reads the parameter inString and leaves the
 * result in the parameter outString. The input is trimmed first. If it holds an '=' and the text
 * before the first '=' contains "pass" or "pwd" in any letter case, the key is kept and everything
 * after it becomes "[removed]"; otherwise the trimmed input is kept whole. Every outcome then has
 * each '=' rewritten as "<EQ>". Each step is bracketed by actionProlog/actionEpilog calls keyed by
 * a dotted step number, so the tracer can follow which branch ran.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaesremote_interface_nodesinfo_nodeinfo_removesensitivedata__1124091049 extends AbstractDataTransform
{

  /* Rule-OBJ-MODEL PegaAESRemote-Interface-NodesInfo-NodeInfo RemoveSensitiveData */

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAESREMOTE-INTERFACE-NODESINFO-NODEINFO REMOVESENSITIVEDATA #20180726T150408.575 GMT", "PegaAESRemote-Interface-NodesInfo-NodeInfo RemoveSensitiveData", "PegaAESRemote", "08-01-01", "20180726T150408.575 GMT");
  /**
   * Only hands the static rule trace info to the base class; the class keeps no instance fields,
   * so all per-call data lives in locals and parameters.
   */
  public ra_model_pegaaesremote_interface_nodesinfo_nodeinfo_removesensitivedata__1124091049(Loadtime loadtime)
  {
    // do NOT store any volatile information in the constructor
    super(ruleTracer, true);
  }

  @Override
  protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    // One trace context per call; every prolog, epilog and error handler below shares it, so
    // nested steps report into the same trace.
    RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);
    try
    {

      // : Action Primitive ActionPrimitiveSetProperty
      actionProlog(runtime, "2", "Set param.inString", null, null, runtimeTraceContext);
      // Trimming happens before the '=' test, so surrounding spaces never reach the key or the
      // copied output, e.g. "  pwd=x " becomes "pwd=x".
      tools.putParamValue("inString", 'T', (String)pega.resolveMethodCall("trim--(String)", "trim", null, "String",
      new Object[]{tools.getParamValue("inString")}));
      actionEpilog(runtime, "2", "Set param.inString", null, null, runtimeTraceContext);

      // : Begin if/elseIf/else construct
      if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
        public Boolean apply(ClipboardPage myStepPage)
        {
          // The test is wrapped in an EvaluateFunction and passed to evaluateExpression together
          // with its expression text, so the base class evaluates it and can record that text in
          // the trace.
          return ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null,
          new Object[]{tools.getParamValue("inString"), "="})).booleanValue();
        }
      }, "@contains(param.inString,=)"))
      {
        try
        {
          actionProlog(runtime, "3", "When @contains(param.inString,=)", null, null, runtimeTraceContext);

          // : Action Primitive ActionPrimitiveSetProperty
          actionProlog(runtime, "3.1", "Set param.outString", null, null, runtimeTraceContext);
          // Keeps only the key, e.g. "Password=abc" gives "Password"; for "pwd=a=b" it stops at
          // the first '=' and gives "pwd".
          tools.putParamValue("outString", 'T', (String)pega.resolveMethodCall(
          "whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, "String",
          new Object[]{tools.getParamValue("inString"), '='}));
          actionEpilog(runtime, "3.1", "Set param.outString", null, null, runtimeTraceContext);

          // : Begin if/elseIf/else construct
          if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
            public Boolean apply(ClipboardPage myStepPage)
            {
              // Both checks run on the lowercased key, so "PWD" and "Password" match; false comes
              // back only when neither "pass" nor "pwd" is found, which makes this an OR of the
              // two.
              if ( !((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null,
              new Object[]{pega.resolveMethodCall("toLowerCase--(String)", "toLowerCase", null, null,
              new Object[]{tools.getParamValue("outString")}), "pass"})) && !((Boolean)pega.resolveMethodCall(
              "contains--(String,String)", "contains", null, null, new Object[]{
              pega.resolveMethodCall("toLowerCase--(String)", "toLowerCase", null, null,
              new Object[]{tools.getParamValue("outString")}), "pwd"})))
              {
                return false;
              }
              return true;
            }
          }, "@contains(@toLowerCase(param.outString),pass)||@contains(@toLowerCase(param.outString),pwd)"))
          {
            try
            {
              actionProlog(runtime, "3.2",
              "When @contains(@toLowerCase(param.outString),pass)||@contains(@toLowerCase(param.outString),pwd)", null,
              null, runtimeTraceContext);

              // : Action Primitive ActionPrimitiveSetProperty
              actionProlog(runtime, "3.2.1", "Set param.outString", null, null, runtimeTraceContext);
              // Appends the marker to the key, so the original value is dropped: "Password"
              // becomes "Password=[removed]".
              tools.putParamValue("outString", 'T', tools.getParamValue("outString") + "=[removed]");
              actionEpilog(runtime, "3.2.1", "Set param.outString", null, null, runtimeTraceContext);
            }
            catch (Exception e)
            {
              // Records the error on the shared trace context and rethrows; the finally below
              // still closes step 3.2 in the trace.
              runtimeTraceContext.setError(e);
              throw e;
            }
            finally
            {
              actionEpilog(runtime, "3.2",
              "When @contains(@toLowerCase(param.outString),pass)||@contains(@toLowerCase(param.outString),pwd)", null,
              null, runtimeTraceContext);
            }
          }
          // :: Otherwise Clause
          else
          {
            try
            {
              actionProlog(runtime, "3.3", "Otherwise ", null, null, runtimeTraceContext);

              // : Action Primitive ActionPrimitiveSetProperty
              actionProlog(runtime, "3.3.1", "Set param.outString", null, null, runtimeTraceContext);
              // The key has no sensitive marker, so outString, which held only the key, is
              // overwritten with the full trimmed input, e.g. "host=abc" stays "host=abc".
              tools.putParamValue("outString", 'T', tools.getParamValue("inString"));
              actionEpilog(runtime, "3.3.1", "Set param.outString", null, null, runtimeTraceContext);
            }
            catch (Exception e)
            {
              runtimeTraceContext.setError(e);
              throw e;
            }
            finally
            {
              actionEpilog(runtime, "3.3", "Otherwise ", null, null, runtimeTraceContext);
            }
          }
        }
        catch (Exception e)
        {
          runtimeTraceContext.setError(e);
          throw e;
        }
        finally
        {
          actionEpilog(runtime, "3", "When @contains(param.inString,=)", null, null, runtimeTraceContext);
        }
      }
      // :: Otherwise Clause
      else
      {
        try
        {
          actionProlog(runtime, "4", "Otherwise ", null, null, runtimeTraceContext);

          // : Action Primitive ActionPrimitiveSetProperty
          actionProlog(runtime, "4.1", "Set param.outString", null, null, runtimeTraceContext);
          // With no '=' there is no key to check, so the trimmed input is copied as is, e.g.
          // "plain" stays "plain".
          tools.putParamValue("outString", 'T', tools.getParamValue("inString"));
          actionEpilog(runtime, "4.1", "Set param.outString", null, null, runtimeTraceContext);
        }
        catch (Exception e)
        {
          runtimeTraceContext.setError(e);
          throw e;
        }
        finally
        {
          actionEpilog(runtime, "4", "Otherwise ", null, null, runtimeTraceContext);
        }
      }

      // : Action Primitive ActionPrimitiveSetProperty
      actionProlog(runtime, "6", "Set param.outString", null, null, runtimeTraceContext);
      // Runs after whichever branch was taken, e.g. "Password=[removed]" becomes
      // "Password<EQ>[removed]" and "host=abc" becomes "host<EQ>abc".
      tools.putParamValue("outString", 'T', (String)pega.resolveMethodCall(
      "replaceAll--(String,String,String)", "replaceAll", null, "String", new Object[]{
      tools.getParamValue("outString"), "=", "<EQ>"}));
      actionEpilog(runtime, "6", "Set param.outString", null, null, runtimeTraceContext);
    }
    catch (Exception e)
    {
      // Only this outermost handler ends the action trace before rethrowing; the inner handlers
      // just set the error and let it reach here.
      runtimeTraceContext.setError(e);
      this.traceActionEnd(runtime, runtimeTraceContext);
      throw e;
    }

    // Nothing is returned; callers read the result from the outString parameter.
    return null;
  }
}
