/*
 * Fills the runtime design settings on the step page from the Application page's edit branch. If
 * that branch resolves to a non-empty string, the branch is copied into pyRuntimeDesignBranch and
 * the access group's current work pool is copied into pyRuntimeDesignDefaultClass. Otherwise the
 * design branch, app ruleset, ruleset version and default class are all set to empty strings. Each
 * step is wrapped in actionProlog and actionEpilog calls with a step label, so the tracer shows
 * "1", "1.1" and so on. Any exception is recorded on the trace context and rethrown.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_data_runtimedesignsettings_pzsetruntimedesignsettings__1301171111 extends AbstractDataTransform
{
  /**
   * Built once in the constructor and reused by every evaluation; each one only names a property,
   * and the page it is read from is supplied when it is resolved.
   */
  private final ScalarValueQuery editBranchQuery, workPoolQuery;

  /**
   * Only the third slot holds the property name; the array goes to setViaPropRef together with the
   * dotted property name.
   */
  private static final String[] appRuleSetVersionRef = { "", "", "pyRuntimeDesignAppRuleSetVersion",
    ""
  };
  private static final String[] appRuleSetRef = { "", "", "pyRuntimeDesignAppRuleSet",
    ""
  };
  private static final String[] designBranchRef = { "", "", "pyRuntimeDesignBranch",
    ""
  };
  private static final String[] defaultClassRef = { "", "", "pyRuntimeDesignDefaultClass",
    ""
  };

 private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
	  "RULE-OBJ-MODEL DATA-RUNTIMEDESIGNSETTINGS PZSETRUNTIMEDESIGNSETTINGS #20180713T133324.776 GMT",
	  "Data-RuntimeDesignSettings pzSetRuntimeDesignSettings",
	  "Pega-UIEngine",
	  "08-01-01",
	  "20180713T133324.776 GMT");

  public ra_model_data_runtimedesignsettings_pzsetruntimedesignsettings__1301171111(final Loadtime loadtime)
  {
    super(ruleTracer, true);
    final QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    // Reads pyRuntimeEditBranch from whatever page is passed at resolve time, here the Application
    // page.
    editBranchQuery = queryBuilderFactory.create().scalarProperty("pyRuntimeEditBranch").buildScalarValueQuery();
    workPoolQuery = queryBuilderFactory.create().scalarProperty("pyCurrentWorkPool").buildScalarValueQuery();
  }

  @Override
  protected Object evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime, final ClipboardPage myStepPage, final ParameterPage params )  {
    final PegaAPI pega = runtime.getPega();
    final PublicAPI tools = runtime.getTools();
    AbstractDataTransform.RuntimeTraceContext runtimeTraceContext = new AbstractDataTransform.RuntimeTraceContext(runtime, tracerInfo);
    // The lambda supplies the condition value, and the string literal is the label the tracer
    // shows for it.
    try { if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>(){ 

								@Override
								public Boolean apply(ClipboardPage myStepPage) { 
									// For example, an edit branch of "B1" makes this true and
									// takes step 1, while an empty value takes the Otherwise step.
									return !ra_model_data_runtimedesignsettings_pzsetruntimedesignsettings__1301171111.this.editBranchQuery.resolveToString(tools, pega.findPageWithException("Application", "Rule-Application"), 'T').equals(""); } } , "Application.pyRuntimeEditBranch != ")
 ) {  try { actionProlog(runtime,"1",""+
					"When Application.pyRuntimeEditBranch != "
				,null,null,runtimeTraceContext);

				actionProlog(runtime,"1.1",""+
					"Set .pyRuntimeDesignBranch"
				,null,null,runtimeTraceContext);
// The edit branch is resolved and the Application page looked up a second time here, instead of
// reusing the value the condition tested.
pega.setViaPropRef( ".pyRuntimeDesignBranch",
             designBranchRef , myStepPage ,
             editBranchQuery.resolveToString(tools,pega.findPageWithException("Application", "Rule-Application") ,'T'), "sTN",false,true);
				actionEpilog(runtime,"1.1",""+
					"Set .pyRuntimeDesignBranch"
				,null,null,runtimeTraceContext);

				actionProlog(runtime,"1.2",""+
					"Set .pyRuntimeDesignDefaultClass"
				,null,null,runtimeTraceContext);
// The default class comes from pyCurrentWorkPool on the AccessGroup page;
// pyRuntimeDesignAppRuleSet and pyRuntimeDesignAppRuleSetVersion are not touched on this path.
pega.setViaPropRef( ".pyRuntimeDesignDefaultClass",
             defaultClassRef , myStepPage ,
             workPoolQuery.resolveToString(tools,pega.findPageWithException("AccessGroup", "Data-Admin-Operator-AccessGroup") ,'T'), "sTN",false,true);
				actionEpilog(runtime,"1.2",""+
					"Set .pyRuntimeDesignDefaultClass"
				,null,null,runtimeTraceContext);

			} catch (Exception thenException) {
				// The error is recorded and rethrown, so the outer catch also sees it and ends the
				// trace.
				runtimeTraceContext.setError(thenException);
				throw thenException;
			} finally {
				actionEpilog(runtime,"1",""+
					"When Application.pyRuntimeEditBranch != "
				,null,null,runtimeTraceContext);
			}

/* closing brace for if */
 } else {  try { actionProlog(runtime,"2",""+
					"Otherwise "
				,null,null,runtimeTraceContext);

				actionProlog(runtime,"2.1",""+
					"Set .pyRuntimeDesignBranch"
				,null,null,runtimeTraceContext);
// On this path all four design properties are reset to empty strings, so values from an earlier
// run do not remain.
pega.setViaPropRef( ".pyRuntimeDesignBranch",
             designBranchRef , myStepPage ,
             "", "sTN",false,true);
				actionEpilog(runtime,"2.1",""+
					"Set .pyRuntimeDesignBranch"
				,null,null,runtimeTraceContext);

				actionProlog(runtime,"2.2",""+
					"Set .pyRuntimeDesignAppRuleSet"
				,null,null,runtimeTraceContext);
pega.setViaPropRef( ".pyRuntimeDesignAppRuleSet",
             appRuleSetRef , myStepPage ,
             "", "sTN",false,true);
				actionEpilog(runtime,"2.2",""+
					"Set .pyRuntimeDesignAppRuleSet"
				,null,null,runtimeTraceContext);

				actionProlog(runtime,"2.3",""+
					"Set .pyRuntimeDesignAppRuleSetVersion"
				,null,null,runtimeTraceContext);
pega.setViaPropRef( ".pyRuntimeDesignAppRuleSetVersion",
             appRuleSetVersionRef , myStepPage ,
             "", "sTN",false,true);
				actionEpilog(runtime,"2.3",""+
					"Set .pyRuntimeDesignAppRuleSetVersion"
				,null,null,runtimeTraceContext);

				actionProlog(runtime,"2.4",""+
					"Set .pyRuntimeDesignDefaultClass"
				,null,null,runtimeTraceContext);
pega.setViaPropRef( ".pyRuntimeDesignDefaultClass",
             defaultClassRef , myStepPage ,
             "", "sTN",false,true);
				actionEpilog(runtime,"2.4",""+
					"Set .pyRuntimeDesignDefaultClass"
				,null,null,runtimeTraceContext);

			} catch (Exception elseException) {
				runtimeTraceContext.setError(elseException);
				throw elseException;
			} finally {
				actionEpilog(runtime,"2",""+
					"Otherwise "
				,null,null,runtimeTraceContext);
			}

/* else case for if */
 };

 // Both paths return null; the work is done only through the property sets on the step page.
 return null;

} catch (Exception e) {
	runtimeTraceContext.setError(e);
	// The trace is ended explicitly here only on failure, after the error has been stored.
	traceActionEnd(runtime, runtimeTraceContext);
	throw e;
 	}
  }
}
