/*
 * Copies eight values from the AlertCustomProperties group of the FirstAlertDetails page into two
 * embedded pages of the step page. Three values go into QueueProcessorRule: its name, ruleset name
 * and ruleset version. Five go into ConsumerActivity: its name, class name, ruleset name, ruleset
 * version and circumstance. The constructor builds one ScalarValueQuery per source key, and
 * evaluate reuses those queries on every call, pairing each with a target path string and the
 * matching pRef array. Each write is bracketed by actionProlog and actionEpilog as a numbered
 * trace step, and any exception is recorded on the one shared trace context before it is rethrown.
 */
package com.belvarex.generated.datatransform;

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
 * Every field is final and is set either statically or in the constructor, so evaluate only reads
 * them and keeps no per-call state on the instance.
 */
public class ra_model_pegaaes_work_action_queueprocessor__actionspecificsetup__1722537145 extends AbstractDataTransform {

	/**
	 * Each pRef array is the split form of the path string passed beside it to setViaPropRef, so
	 * the two must be changed together. The arrays are declared out of numeric order and are tied
	 * to their steps by name at each call site.
	 */
	private static final String[] pRef_9 = new String[] {"","","ConsumerActivity","","ClassName",""};
	private static final String[] pRef_11 = new String[] {"","","ConsumerActivity","","RulesetName",""};
	private static final String[] pRef_7 = new String[] {"","","ConsumerActivity","","pyName",""};
	private static final String[] pRef_13 = new String[] {"","","ConsumerActivity","","RulesetVersion",""};
	private static final String[] pRef_5 = new String[] {"","","QueueProcessorRule","","RulesetVersion",""};
	private static final String[] pRef_15 = new String[] {"","","ConsumerActivity","","Circumstance",""};
	private static final String[] pRef_3 = new String[] {"","","QueueProcessorRule","","RulesetName",""};
	private static final String[] pRef_1 = new String[] {"","","QueueProcessorRule","","pyName",""};

    /**
     * Each query reads one key of AlertCustomProperties on FirstAlertDetails. The eight queries
     * differ only in that key.
     */
    private final ScalarValueQuery circumstanceQuery;
    private final ScalarValueQuery consActivityRulesetVersionQuery;
    private final ScalarValueQuery consActivityRulesetQuery;
    private final ScalarValueQuery consActivityClassNameQuery;
    private final ScalarValueQuery consActivityNameQuery;
    private final ScalarValueQuery qpRulesetVersionQuery;
    private final ScalarValueQuery qpRulesetQuery;
    private final ScalarValueQuery qpNameQuery;
    /**
     * A static trace descriptor passed to the superclass constructor. evaluate later reaches it
     * through the inherited tracerInfo when it opens its trace context.
     */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION-QUEUEPROCESSOR- ACTIONSPECIFICSETUP #20210617T025330.182 GMT",
                                                                      "PegaAES-Work-Action-QueueProcessor- ActionSpecificSetup",
                                                                      "ActionItems_20180413T134857116",
                                                                      "03-01-01",
                                                                      "20210617T025330.182 GMT");

    /**
     * Takes the QueryBuilderFactory from the load-time context and compiles each lookup once. For
     * example, the QP_NAME key feeds qpNameQuery, which step 1 writes to
     * .QueueProcessorRule.pyName.
     */
    public ra_model_pegaaes_work_action_queueprocessor__actionspecificsetup__1722537145(Loadtime loadtime) {
        super(ruleTracer, true);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(com.lanritec.platform.clipboard.query.QueryBuilderFactory.class);
        this.qpNameQuery = queryBuilderFactory.create().page("FirstAlertDetails").scalarGroup("AlertCustomProperties", "QP_NAME").buildScalarValueQuery();
        this.qpRulesetQuery = queryBuilderFactory.create().page("FirstAlertDetails").scalarGroup("AlertCustomProperties", "QP_RULESET").buildScalarValueQuery();
        this.qpRulesetVersionQuery = queryBuilderFactory.create().page("FirstAlertDetails").scalarGroup("AlertCustomProperties", "QP_RULESET_VERSION").buildScalarValueQuery();
        this.consActivityNameQuery = queryBuilderFactory.create().page("FirstAlertDetails").scalarGroup("AlertCustomProperties", "CONS_ACTIVITY_NAME").buildScalarValueQuery();
        this.consActivityClassNameQuery = queryBuilderFactory.create().page("FirstAlertDetails").scalarGroup("AlertCustomProperties", "CONS_ACTIVITY_CLASS_NAME").buildScalarValueQuery();
        this.consActivityRulesetQuery = queryBuilderFactory.create().page("FirstAlertDetails").scalarGroup("AlertCustomProperties", "CONS_ACTIVITY_RULESET").buildScalarValueQuery();
        this.consActivityRulesetVersionQuery = queryBuilderFactory.create().page("FirstAlertDetails").scalarGroup("AlertCustomProperties", "CONS_ACTIVITY_RULESET_VERSION").buildScalarValueQuery();
        this.circumstanceQuery = queryBuilderFactory.create().page("FirstAlertDetails").scalarGroup("AlertCustomProperties", "CONS_ACTIVITY_CIRCUMSTANCE").buildScalarValueQuery();
    }

    @Override
    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {

		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();

        // One trace context spans every step, so the catch below attaches a failure to the same
        // run that the prologs opened.
        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);

        try {

            // The step number and label are passed only to the tracer. The value actually written
            // comes from the setViaPropRef call that follows.
            actionProlog(runtime, "1", "Set .QueueProcessorRule.pyName", null, null, runtimeTraceContext);
            // resolveToString reads AlertCustomProperties(QP_NAME) under myStepPage. The result is
            // stored at the path given both as text and as pRef_1.
            pega.setViaPropRef(".QueueProcessorRule.pyName",
            		pRef_1,
            		myStepPage,
            		this.qpNameQuery.resolveToString(tools, myStepPage, 'T'),
		"sTN",
            		false,
            		true);
            actionEpilog(runtime, "1", "Set .QueueProcessorRule.pyName", null, null, runtimeTraceContext);
            
            actionProlog(runtime, "2", "Set .QueueProcessorRule.RulesetName", null, null, runtimeTraceContext);
            pega.setViaPropRef(".QueueProcessorRule.RulesetName",
            		pRef_3,
            		myStepPage,
            		this.qpRulesetQuery.resolveToString(tools, myStepPage, 'T'),
		"sTN",
            		false,
            		true);
            actionEpilog(runtime, "2", "Set .QueueProcessorRule.RulesetName", null, null, runtimeTraceContext);
            
            actionProlog(runtime, "3", "Set .QueueProcessorRule.RulesetVersion", null, null, runtimeTraceContext);
            pega.setViaPropRef(".QueueProcessorRule.RulesetVersion",
            		pRef_5,
            		myStepPage,
            		this.qpRulesetVersionQuery.resolveToString(tools, myStepPage, 'T'),
		"sTN",
            		false,
            		true);
            actionEpilog(runtime, "3", "Set .QueueProcessorRule.RulesetVersion", null, null, runtimeTraceContext);
            
            // The writes are independent of one another. Each reads a key under FirstAlertDetails
            // and writes under QueueProcessorRule or ConsumerActivity, so no step reads a value
            // that another step wrote.
            actionProlog(runtime, "5", "Set .ConsumerActivity.pyName", null, null, runtimeTraceContext);
            pega.setViaPropRef(".ConsumerActivity.pyName",
            		pRef_7,
            		myStepPage,
            		this.consActivityNameQuery.resolveToString(tools, myStepPage, 'T'),
		"sTN",
            		false,
            		true);
            actionEpilog(runtime, "5", "Set .ConsumerActivity.pyName", null, null, runtimeTraceContext);
            
            actionProlog(runtime, "6", "Set .ConsumerActivity.ClassName", null, null, runtimeTraceContext);
            pega.setViaPropRef(".ConsumerActivity.ClassName",
            		pRef_9,
            		myStepPage,
            		this.consActivityClassNameQuery.resolveToString(tools, myStepPage, 'T'),
		"sTN",
            		false,
            		true);
            actionEpilog(runtime, "6", "Set .ConsumerActivity.ClassName", null, null, runtimeTraceContext);
            
            actionProlog(runtime, "7", "Set .ConsumerActivity.RulesetName", null, null, runtimeTraceContext);
            pega.setViaPropRef(".ConsumerActivity.RulesetName",
            		pRef_11,
            		myStepPage,
            		this.consActivityRulesetQuery.resolveToString(tools, myStepPage, 'T'),
		"sTN",
            		false,
            		true);
            actionEpilog(runtime, "7", "Set .ConsumerActivity.RulesetName", null, null, runtimeTraceContext);
            
            actionProlog(runtime, "8", "Set .ConsumerActivity.RulesetVersion", null, null, runtimeTraceContext);
            pega.setViaPropRef(".ConsumerActivity.RulesetVersion",
            		pRef_13,
            		myStepPage,
            		this.consActivityRulesetVersionQuery.resolveToString(tools, myStepPage, 'T'),
		"sTN",
            		false,
            		true);
            actionEpilog(runtime, "8", "Set .ConsumerActivity.RulesetVersion", null, null, runtimeTraceContext);
            
            actionProlog(runtime, "9", "Set .ConsumerActivity.Circumstance", null, null, runtimeTraceContext);
            // Circumstance is read from the CONS_ACTIVITY_CIRCUMSTANCE key through
            // circumstanceQuery, the one ConsumerActivity query whose field name lacks the
            // consActivity prefix.
            pega.setViaPropRef(".ConsumerActivity.Circumstance",
            		pRef_15,
            		myStepPage,
            		this.circumstanceQuery.resolveToString(tools, myStepPage, 'T'),
		"sTN",
            		false,
            		true);
            actionEpilog(runtime, "9", "Set .ConsumerActivity.Circumstance", null, null, runtimeTraceContext);

        } catch (Exception e) {
            // Records the failure and closes the action trace before rethrowing the same
            // exception, so the caller receives the original error.
            runtimeTraceContext.setError(e);
            traceActionEnd(runtime, runtimeTraceContext);
            throw e;
        }
        // Reached only when every step succeeded. The transform's whole effect is the set of
        // properties written on myStepPage.
        return null;
        
    }

}
