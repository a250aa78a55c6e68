/*
 * Supplies a collection rule as an ordered list of twelve step entries, each naming an activity by
 * object class, applies-to class and activity name for the runtime to run against the current step
 * page. Every entry hands its stop check and its preset work to two shared outer methods, so all
 * twelve steps share one stop check that returns null and one forward-chaining call. Some entries
 * guard their step with a precondition that reads two properties of the work page or evaluates a
 * when condition by name, returning null to allow the step and a message to refuse it. The PegaAPI
 * context passed to the constructor or to cleanForReuse is stored in the inherited tools and pega
 * fields, which the entries read only when their methods run, so a context must be bound before
 * any entry is used. Static tables list the rules this collection depends on and the trace
 * identity it reports.
 */
package com.belvarex.generated.collection;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.runtime.CollectionRule;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.RuleDeclareCollection;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One instance holds a bound context and the list of step entries; cleanForReuse rebinds it to
 * another context and empties the list, so the same object can serve again after getRules has been
 * called.
 */
public class ra_collection_potentialsqlproblems_7ab99eb356d1f7a96adad4c5c1b17153 extends AbstractFUASupport implements RuleDeclareCollection, FUASupport, FUAReusable {
    /**
     * Logger tagged with the rule's identity string; it is static, so every instance shares it.
     */
    private static final LogHelper oLog = new LogHelper("Rule_Declare_Collection.PotentialSQLProblems.PegaAES_Data_Query.Collection");
    
    /**
     * Runs the same reset used for reuse, so a new instance and a reused one start from the same
     * state. The mRules initializer runs before this constructor body, so the list already exists
     * when cleanForReuse clears it.
     */
    public ra_collection_potentialsqlproblems_7ab99eb356d1f7a96adad4c5c1b17153(PegaAPI aContext) {
        cleanForReuse(aContext);
    }

    /**
     * Ordered list of step entries; the order of the add calls in getRules is the order of the
     * steps. getRules appends without clearing, so the list holds exactly twelve entries only when
     * getRules has run once since the last cleanForReuse.
     */
    final List<CollectionRule> mRules = new ArrayList<CollectionRule>();
    /**
     * Builds twelve anonymous CollectionRule entries and returns mRules itself rather than a copy,
     * so a caller holding the result sees it emptied by a later cleanForReuse.
     */
    @Override
    public List getRules() {
        // Step one runs SymptomFunctionInWhereClause with no precondition; it is the only entry
        // whose step passes a parameter.
        mRules.add(new CollectionRule() {
            @Override
            public String getRuleSetName() {
                return "PegaAES";
            }
            @Override
            public String checkStopConditions() {
                // Every entry calls the same outer method here, so changing checkStopConditions_1
                // changes the stop check of all twelve steps at once.
                return ra_collection_potentialsqlproblems_7ab99eb356d1f7a96adad4c5c1b17153.this.checkStopConditions_1();
            }
            @Override
            public void performPresets() {
                // Likewise every entry shares performPresets_1, so forward chaining runs before
                // each of the twelve steps in the same way.
                ra_collection_potentialsqlproblems_7ab99eb356d1f7a96adad4c5c1b17153.this.performPresets_1();
            }

            // The applies-to class comes from the step page at the moment the keys are asked for,
            // not when the entry was built, so the same entry resolves against whatever page is
            // then the step page.
            @Override
            public StringMap getRuleKeys() {
                StringMap keys = new HashStringMap();
                tools.getStepPage();
                keys.putString("pxObjClass", "Rule-Obj-Activity");
                keys.putString("pyClassName", tools.getStepPage().getClassName());
                keys.putString("pyActivityName", "SymptomFunctionInWhereClause");
                return keys;
            }

            // A fresh ParameterPage is made on each call, so changes a caller makes to it never
            // reach the next call.
            @Override
            public ParameterPage getStepParams() {
                tools.getStepPage();
                ParameterPage newParamsPage = new ParameterPage();
                // Sets the single parameter pyTempPlaceHolder; every other entry returns an empty
                // parameter page.
                newParamsPage.putParamValue("pyTempPlaceHolder", 'T', "TempPlaceHolder");
                return newParamsPage;
            }

            // A null result means the precondition holds; this step has none, so it is never
            // refused here.
            @Override
            public String checkPrecondition() {
                tools.getStepPage();
                return null;
            }

            // These three override getters return null in every entry, so no step asks for a
            // circumstance or date override of its own.
            @Override
            public String getCircumstanceOverride() {
                return null;
            }
            @Override
            public Date getCircumstanceDateOverride() {
                return null;
            }
            @Override
            public Date getDateOverride() {
                return null;
            }
        });

        // Step two runs SymptomIndexIssues only when the work-page guard below allows it.
        mRules.add(new CollectionRule() {
            @Override
            public String getRuleSetName() {
                return "PegaAES";
            }
            @Override
            public String checkStopConditions() {
                return ra_collection_potentialsqlproblems_7ab99eb356d1f7a96adad4c5c1b17153.this.checkStopConditions_1();
            }
            @Override
            public void performPresets() {
                ra_collection_potentialsqlproblems_7ab99eb356d1f7a96adad4c5c1b17153.this.performPresets_1();
            }

            @Override
            public StringMap getRuleKeys() {
                StringMap keys = new HashStringMap();
                tools.getStepPage();
                keys.putString("pxObjClass", "Rule-Obj-Activity");
                keys.putString("pyClassName", tools.getStepPage().getClassName());
                keys.putString("pyActivityName", "SymptomIndexIssues");
                return keys;
            }

            @Override
            public ParameterPage getStepParams() {
                tools.getStepPage();
                ParameterPage newParamsPage = new ParameterPage();

                return newParamsPage;
            }

            @Override
            public String checkPrecondition() {
                tools.getStepPage();
                String sErrorMsg;
                // Allows the step only when OfflineAdvice resolves to false and IndexInfoRetrieved
                // resolves to true on pyWorkPage of class PegaAES-Work-Action-QueryPerformance.
                // Because of the short-circuit &&, a true OfflineAdvice skips the second page
                // lookup and query entirely. Example: false and true gives null; false and false,
                // or true with anything, gives the failure message.
                if (!offlineAdviceQuery.resolveToBoolean(tools, pega.findPageWithException("pyWorkPage",
                    "PegaAES-Work-Action-QueryPerformance"), 'S') &&
                   indexInfoQuery.resolveToBoolean(tools, pega.findPageWithException("pyWorkPage",
                       "PegaAES-Work-Action-QueryPerformance"), 'S')) {
                    // Null tells the caller the step may run.
                    sErrorMsg = null;
                }
                else
                {
                // Precondition failed
                sErrorMsg = "Precondition pyWorkPage.OfflineAdvice==false  && pyWorkPage.IndexInfoRetrieved==true failed";
                }

                // Returns either null or the fixed message; nothing here reads the message text,
                // it only marks the step as refused.
                return sErrorMsg;
            }

            @Override
            public String getCircumstanceOverride() {
                return null;
            }
            @Override
            public Date getCircumstanceDateOverride() {
                return null;
            }
            @Override
            public Date getDateOverride() {
                return null;
            }
        });

        // Step three runs SymptomJoinIndexIssues behind the same two-property guard as step two;
        // only the spacing of its message differs.
        mRules.add(new CollectionRule() {
            @Override
            public String getRuleSetName() {
                return "PegaAES";
            }
            @Override
            public String checkStopConditions() {
                return ra_collection_potentialsqlproblems_7ab99eb356d1f7a96adad4c5c1b17153.this.checkStopConditions_1();
            }
            @Override
            public void performPresets() {
                ra_collection_potentialsqlproblems_7ab99eb356d1f7a96adad4c5c1b17153.this.performPresets_1();
            }

            @Override
            public StringMap getRuleKeys() {
                StringMap keys = new HashStringMap();
                tools.getStepPage();
                keys.putString("pxObjClass", "Rule-Obj-Activity");
                keys.putString("pyClassName", tools.getStepPage().getClassName());
                keys.putString("pyActivityName", "SymptomJoinIndexIssues");
                return keys;
            }

            @Override
            public ParameterPage getStepParams() {
                tools.getStepPage();
                ParameterPage newParamsPage = new ParameterPage();

                return newParamsPage;
            }

            @Override
            public String checkPrecondition() {
                tools.getStepPage();
                String sErrorMsg;
                // Each operand calls findPageWithException on its own, so pyWorkPage is looked up
                // twice whenever the first test passes.
                if (!offlineAdviceQuery.resolveToBoolean(tools, pega.findPageWithException("pyWorkPage",
                    "PegaAES-Work-Action-QueryPerformance"), 'S') &&
                   indexInfoQuery.resolveToBoolean(tools, pega.findPageWithException("pyWorkPage",
                       "PegaAES-Work-Action-QueryPerformance"), 'S')) {
                    sErrorMsg = null;
                }
                else
                {
                // Precondition failed
                sErrorMsg = "Precondition pyWorkPage.OfflineAdvice==false  &&  pyWorkPage.IndexInfoRetrieved==true failed";
                }

                return sErrorMsg;
            }

            @Override
            public String getCircumstanceOverride() {
                return null;
            }
            @Override
            public Date getCircumstanceDateOverride() {
                return null;
            }
            @Override
            public Date getDateOverride() {
                return null;
            }
        });

        // Step four runs SymptomDistinctClause with no precondition.
        mRules.add(new CollectionRule() {
            @Override
            public String getRuleSetName() {
                return "PegaAES";
            }
            @Override
            public String checkStopConditions() {
                return ra_collection_potentialsqlproblems_7ab99eb356d1f7a96adad4c5c1b17153.this.checkStopConditions_1();
            }
            @Override
            public void performPresets() {
                ra_collection_potentialsqlproblems_7ab99eb356d1f7a96adad4c5c1b17153.this.performPresets_1();
            }

            @Override
            public StringMap getRuleKeys() {
                StringMap keys = new HashStringMap();
                tools.getStepPage();
                keys.putString("pxObjClass", "Rule-Obj-Activity");
                keys.putString("pyClassName", tools.getStepPage().getClassName());
                keys.putString("pyActivityName", "SymptomDistinctClause");
                return keys;
            }

            @Override
            public ParameterPage getStepParams() {
                tools.getStepPage();
                ParameterPage newParamsPage = new ParameterPage();

                return newParamsPage;
            }

            @Override
            public String checkPrecondition() {
                tools.getStepPage();
                return null;
            }

            @Override
            public String getCircumstanceOverride() {
                return null;
            }
            @Override
            public Date getCircumstanceDateOverride() {
                return null;
            }
            @Override
            public Date getDateOverride() {
                return null;
            }
        });

        // Step five runs SymptomMultipleVerbs with no precondition.
        mRules.add(new CollectionRule() {
            @Override
            public String getRuleSetName() {
                return "PegaAES";
            }
            @Override
            public String checkStopConditions() {
                return ra_collection_potentialsqlproblems_7ab99eb356d1f7a96adad4c5c1b17153.this.checkStopConditions_1();
            }
            @Override
            public void performPresets() {
                ra_collection_potentialsqlproblems_7ab99eb356d1f7a96adad4c5c1b17153.this.performPresets_1();
            }

            @Override
            public StringMap getRuleKeys() {
                StringMap keys = new HashStringMap();
                tools.getStepPage();
                keys.putString("pxObjClass", "Rule-Obj-Activity");
                keys.putString("pyClassName", tools.getStepPage().getClassName());
                keys.putString("pyActivityName", "SymptomMultipleVerbs");
                return keys;
            }

            @Override
            public ParameterPage getStepParams() {
                tools.getStepPage();
                ParameterPage newParamsPage = new ParameterPage();

                return newParamsPage;
            }

            @Override
            public String checkPrecondition() {
                tools.getStepPage();
                return null;
            }

            @Override
            public String getCircumstanceOverride() {
                return null;
            }
            @Override
            public Date getCircumstanceDateOverride() {
                return null;
            }
            @Override
            public Date getDateOverride() {
                return null;
            }
        });

        // Step six runs SymptomNoWhereClause with no precondition.
        mRules.add(new CollectionRule() {
            @Override
            public String getRuleSetName() {
                return "PegaAES";
            }
            @Override
            public String checkStopConditions() {
                return ra_collection_potentialsqlproblems_7ab99eb356d1f7a96adad4c5c1b17153.this.checkStopConditions_1();
            }
            @Override
            public void performPresets() {
                ra_collection_potentialsqlproblems_7ab99eb356d1f7a96adad4c5c1b17153.this.performPresets_1();
            }

            @Override
            public StringMap getRuleKeys() {
                StringMap keys = new HashStringMap();
                tools.getStepPage();
                keys.putString("pxObjClass", "Rule-Obj-Activity");
                keys.putString("pyClassName", tools.getStepPage().getClassName());
                keys.putString("pyActivityName", "SymptomNoWhereClause");
                return keys;
            }

            @Override
            public ParameterPage getStepParams() {
                tools.getStepPage();
                ParameterPage newParamsPage = new ParameterPage();

                return newParamsPage;
            }

            @Override
            public String checkPrecondition() {
                tools.getStepPage();
                return null;
            }

            @Override
            public String getCircumstanceOverride() {
                return null;
            }
            @Override
            public Date getCircumstanceDateOverride() {
                return null;
            }
            @Override
            public Date getDateOverride() {
                return null;
            }
        });

        // Step seven runs SymptomNonOptimalNegation behind the same OfflineAdvice and
        // IndexInfoRetrieved guard as steps two and three.
        mRules.add(new CollectionRule() {
            @Override
            public String getRuleSetName() {
                return "PegaAES";
            }
            @Override
            public String checkStopConditions() {
                return ra_collection_potentialsqlproblems_7ab99eb356d1f7a96adad4c5c1b17153.this.checkStopConditions_1();
            }
            @Override
            public void performPresets() {
                ra_collection_potentialsqlproblems_7ab99eb356d1f7a96adad4c5c1b17153.this.performPresets_1();
            }

            @Override
            public StringMap getRuleKeys() {
                StringMap keys = new HashStringMap();
                tools.getStepPage();
                keys.putString("pxObjClass", "Rule-Obj-Activity");
                keys.putString("pyClassName", tools.getStepPage().getClassName());
                keys.putString("pyActivityName", "SymptomNonOptimalNegation");
                return keys;
            }

            @Override
            public ParameterPage getStepParams() {
                tools.getStepPage();
                ParameterPage newParamsPage = new ParameterPage();

                return newParamsPage;
            }

            @Override
            public String checkPrecondition() {
                tools.getStepPage();
                String sErrorMsg;
                if (!offlineAdviceQuery.resolveToBoolean(tools, pega.findPageWithException("pyWorkPage",
                    "PegaAES-Work-Action-QueryPerformance"), 'S') &&
                   indexInfoQuery.resolveToBoolean(tools, pega.findPageWithException("pyWorkPage",
                       "PegaAES-Work-Action-QueryPerformance"), 'S')) {
                    sErrorMsg = null;
                }
                else
                {
                // Precondition failed
                sErrorMsg = "Precondition pyWorkPage.OfflineAdvice==false  && pyWorkPage.IndexInfoRetrieved==true failed";
                }

                return sErrorMsg;
            }

            @Override
            public String getCircumstanceOverride() {
                return null;
            }
            @Override
            public Date getCircumstanceDateOverride() {
                return null;
            }
            @Override
            public Date getDateOverride() {
                return null;
            }
        });

        // Step eight runs SymptomOrderBy only when the when condition IsGenerateID holds.
        mRules.add(new CollectionRule() {
            @Override
            public String getRuleSetName() {
                return "PegaAES";
            }
            @Override
            public String checkStopConditions() {
                return ra_collection_potentialsqlproblems_7ab99eb356d1f7a96adad4c5c1b17153.this.checkStopConditions_1();
            }
            @Override
            public void performPresets() {
                ra_collection_potentialsqlproblems_7ab99eb356d1f7a96adad4c5c1b17153.this.performPresets_1();
            }

            @Override
            public StringMap getRuleKeys() {
                StringMap keys = new HashStringMap();
                tools.getStepPage();
                keys.putString("pxObjClass", "Rule-Obj-Activity");
                keys.putString("pyClassName", tools.getStepPage().getClassName());
                keys.putString("pyActivityName", "SymptomOrderBy");
                return keys;
            }

            @Override
            public ParameterPage getStepParams() {
                tools.getStepPage();
                ParameterPage newParamsPage = new ParameterPage();

                return newParamsPage;
            }

            @Override
            public String checkPrecondition() {
                tools.getStepPage();
                String sErrorMsg;
                // Calls evaluateWhen by name through resolveMethodCall with the single argument
                // IsGenerateID. The Object result is cast to Boolean and unboxed, so a null or
                // non-Boolean result ends in an exception rather than in the failure message.
                // Example: true gives null, false gives "Precondition IsGenerateID failed".
                if ((Boolean) pega.resolveMethodCall("evaluateWhen--(String)", "evaluateWhen", "Pega-RULES", "ExpressionEvaluators",
                                        new Object[]{"IsGenerateID"}))
                {
                    sErrorMsg = null;
                }
                else
                {
                // Precondition failed
                sErrorMsg = "Precondition IsGenerateID failed";
                }

                return sErrorMsg;
            }

            @Override
            public String getCircumstanceOverride() {
                return null;
            }
            @Override
            public Date getCircumstanceDateOverride() {
                return null;
            }
            @Override
            public Date getDateOverride() {
                return null;
            }
        });

        // Step nine runs SymptomPROTHER with no precondition.
        mRules.add(new CollectionRule() {
            @Override
            public String getRuleSetName() {
                return "PegaAES";
            }
            @Override
            public String checkStopConditions() {
                return ra_collection_potentialsqlproblems_7ab99eb356d1f7a96adad4c5c1b17153.this.checkStopConditions_1();
            }
            @Override
            public void performPresets() {
                ra_collection_potentialsqlproblems_7ab99eb356d1f7a96adad4c5c1b17153.this.performPresets_1();
            }

            @Override
            public StringMap getRuleKeys() {
                StringMap keys = new HashStringMap();
                tools.getStepPage();
                keys.putString("pxObjClass", "Rule-Obj-Activity");
                keys.putString("pyClassName", tools.getStepPage().getClassName());
                keys.putString("pyActivityName", "SymptomPROTHER");
                return keys;
            }

            @Override
            public ParameterPage getStepParams() {
                tools.getStepPage();
                ParameterPage newParamsPage = new ParameterPage();

                return newParamsPage;
            }

            @Override
            public String checkPrecondition() {
                tools.getStepPage();
                return null;
            }

            @Override
            public String getCircumstanceOverride() {
                return null;
            }
            @Override
            public Date getCircumstanceDateOverride() {
                return null;
            }
            @Override
            public Date getDateOverride() {
                return null;
            }
        });

        // Step ten runs SymptomHavingCriteria with no precondition.
        mRules.add(new CollectionRule() {
            @Override
            public String getRuleSetName() {
                return "PegaAES";
            }
            @Override
            public String checkStopConditions() {
                return ra_collection_potentialsqlproblems_7ab99eb356d1f7a96adad4c5c1b17153.this.checkStopConditions_1();
            }
            @Override
            public void performPresets() {
                ra_collection_potentialsqlproblems_7ab99eb356d1f7a96adad4c5c1b17153.this.performPresets_1();
            }

            @Override
            public StringMap getRuleKeys() {
                StringMap keys = new HashStringMap();
                tools.getStepPage();
                keys.putString("pxObjClass", "Rule-Obj-Activity");
                keys.putString("pyClassName", tools.getStepPage().getClassName());
                keys.putString("pyActivityName", "SymptomHavingCriteria");
                return keys;
            }

            @Override
            public ParameterPage getStepParams() {
                tools.getStepPage();
                ParameterPage newParamsPage = new ParameterPage();

                return newParamsPage;
            }

            @Override
            public String checkPrecondition() {
                tools.getStepPage();
                return null;
            }

            @Override
            public String getCircumstanceOverride() {
                return null;
            }
            @Override
            public Date getCircumstanceDateOverride() {
                return null;
            }
            @Override
            public Date getDateOverride() {
                return null;
            }
        });

        // Step eleven runs SymptomDBObjectTypeIssues behind the same work-page guard as steps two,
        // three and seven.
        mRules.add(new CollectionRule() {
            @Override
            public String getRuleSetName() {
                return "PegaAES";
            }
            @Override
            public String checkStopConditions() {
                return ra_collection_potentialsqlproblems_7ab99eb356d1f7a96adad4c5c1b17153.this.checkStopConditions_1();
            }
            @Override
            public void performPresets() {
                ra_collection_potentialsqlproblems_7ab99eb356d1f7a96adad4c5c1b17153.this.performPresets_1();
            }

            @Override
            public StringMap getRuleKeys() {
                StringMap keys = new HashStringMap();
                tools.getStepPage();
                keys.putString("pxObjClass", "Rule-Obj-Activity");
                keys.putString("pyClassName", tools.getStepPage().getClassName());
                keys.putString("pyActivityName", "SymptomDBObjectTypeIssues");
                return keys;
            }

            @Override
            public ParameterPage getStepParams() {
                tools.getStepPage();
                ParameterPage newParamsPage = new ParameterPage();

                return newParamsPage;
            }

            @Override
            public String checkPrecondition() {
                tools.getStepPage();
                String sErrorMsg;
                // As in the other guarded steps, both properties are read through the static
                // queries, which take the page at resolve time, so one query object serves every
                // entry.
                if (!offlineAdviceQuery.resolveToBoolean(tools, pega.findPageWithException("pyWorkPage",
                    "PegaAES-Work-Action-QueryPerformance"), 'S') &&
                   indexInfoQuery.resolveToBoolean(tools, pega.findPageWithException("pyWorkPage",
                       "PegaAES-Work-Action-QueryPerformance"), 'S')) {
                    sErrorMsg = null;
                }
                else
                {
                // Precondition failed
                sErrorMsg = "Precondition pyWorkPage.OfflineAdvice==false  && pyWorkPage.IndexInfoRetrieved==true failed";
                }

                return sErrorMsg;
            }

            @Override
            public String getCircumstanceOverride() {
                return null;
            }
            @Override
            public Date getCircumstanceDateOverride() {
                return null;
            }
            @Override
            public Date getDateOverride() {
                return null;
            }
        });

        // Step twelve runs SymptomGenerateID behind the IsGenerateID condition; it calls
        // evaluateWhen again instead of reusing step eight's answer, and forward chaining runs in
        // the presets before each of those steps.
        mRules.add(new CollectionRule() {
            @Override
            public String getRuleSetName() {
                return "PegaAES";
            }
            @Override
            public String checkStopConditions() {
                return ra_collection_potentialsqlproblems_7ab99eb356d1f7a96adad4c5c1b17153.this.checkStopConditions_1();
            }
            @Override
            public void performPresets() {
                ra_collection_potentialsqlproblems_7ab99eb356d1f7a96adad4c5c1b17153.this.performPresets_1();
            }

            @Override
            public StringMap getRuleKeys() {
                StringMap keys = new HashStringMap();
                tools.getStepPage();
                keys.putString("pxObjClass", "Rule-Obj-Activity");
                keys.putString("pyClassName", tools.getStepPage().getClassName());
                keys.putString("pyActivityName", "SymptomGenerateID");
                return keys;
            }

            @Override
            public ParameterPage getStepParams() {
                tools.getStepPage();
                ParameterPage newParamsPage = new ParameterPage();

                return newParamsPage;
            }

            @Override
            public String checkPrecondition() {
                tools.getStepPage();
                String sErrorMsg;
                if ((Boolean) pega.resolveMethodCall("evaluateWhen--(String)", "evaluateWhen", "Pega-RULES", "ExpressionEvaluators",
                                        new Object[]{"IsGenerateID"}))
                {
                    sErrorMsg = null;
                }
                else
                {
                // Precondition failed
                sErrorMsg = "Precondition IsGenerateID failed";
                }

                return sErrorMsg;
            }

            @Override
            public String getCircumstanceOverride() {
                return null;
            }
            @Override
            public Date getCircumstanceDateOverride() {
                return null;
            }
            @Override
            public Date getDateOverride() {
                return null;
            }
        });
        // Returns the live list, now twelve entries longer than it was before this call.
        return mRules;
    }

    /**
     * fuaInit and fuaDestroy do nothing; all setup happens in the constructor and cleanForReuse.
     */
    @Override
    public void fuaInit() {}

    @Override
    public void fuaDestroy() {}

    /**
     * Keys of the three rules this collection relies on: the collection itself and the two
     * properties its preconditions read. They follow the same order as oDependentRuleInfos.
     */
    private static final String[] oDependencies = {"Rule-Declare-Collection:POTENTIALSQLPROBLEMS","Rule-Obj-Property:INDEXINFORETRIEVED","Rule-Obj-Property:OFFLINEADVICE"};
    /**
     * Returns the static array itself, so every caller shares one array.
     */
    public String[] getUsedRules() {
        return oDependencies;
    }

    /**
     * One descriptor per dependency, in the same order as oDependencies; the two property entries
     * name PegaAES-Work-Action-QueryPerformance, the class of the page the preconditions look up.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = {
        new DependentRuleInfo("POTENTIALSQLPROBLEMS", "Rule-Declare-Collection", "PEGAAES-DATA-QUERY", false, "", "PegaAES", "09-01-01", "RULE-DECLARE-COLLECTION PEGAAES-DATA-QUERY POTENTIALSQLPROBLEMS #20210617T022253.536 GMT", "!POTENTIALSQLPROBLEMS", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -890987780),
        new DependentRuleInfo("INDEXINFORETRIEVED", "Rule-Obj-Property", "PEGAAES-WORK-ACTION-QUERYPERFORMANCE", true, "PegaAES-Work-Action-QueryPerformance", "PegaAES", "09-01-01", "RULE-OBJ-PROPERTY PEGAAES-WORK-ACTION-QUERYPERFORMANCE INDEXINFORETRIEVED #20210617T022222.634 GMT", "!INDEXINFORETRIEVED", true, false, "ABSOLUTE_IS_NOT_PRIMARY", 0),
        new DependentRuleInfo("OFFLINEADVICE", "Rule-Obj-Property", "PEGAAES-WORK-", true, "PegaAES-Work-Action-QueryPerformance", "PegaAES", "09-01-01", "RULE-OBJ-PROPERTY PEGAAES-WORK- OFFLINEADVICE #20210617T022231.120 GMT", "!OFFLINEADVICE", true, false, "ABSOLUTE_IS_NOT_PRIMARY", 0)
    };
    @Override
    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }
    /**
     * Static and fixed, so the same string comes back on every call and from every instance.
     */
    public static String getFUAContentHash() {
        return "b863494442af4501726d94c327781794";
    }

    /**
     * Class the collection is defined on; it matches the applies-to class in the first dependency
     * descriptor.
     */
    @Override
    public String getDefinitionAppliesToClass() {
        return "PegaAES-Data-Query";
    }
    /**
     * Fixed aspect label returned for every instance.
     */
    @Override
    public String getAspect() {
        return "Collection";
    }

    /**
     * Shared stop check for all twelve entries; it returns null on every path, so no step reports
     * a stop condition from here.
     */
    public String checkStopConditions_1() {
        tools.getStepPage();
        String sErrorMsg;
        sErrorMsg = null;
        return sErrorMsg;
    }

    /**
     * Runs forward chaining through the context's inference utilities; each entry's performPresets
     * calls this, so it runs once per step before that step.
     */
    public void performPresets_1() {
        tools.getStepPage();
        pega.getInfEngUtils().forwardChain(pega);
    }

    /**
     * Returns the static trace record, shared by every instance.
     */
    @Override
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return oTraceInfo;
    }

    /**
     * Builds a new two-element array on each call: ruleset name first, ruleset version second,
     * both read from oTraceInfo.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
      return new String[] {oTraceInfo.getRuleSetName(),oTraceInfo.getRuleSetVersion()};
    }

    /**
     * Binds both inherited context fields to the same object and empties the list. Entries read
     * tools and pega when their methods run, so any entry a caller still holds would use the new
     * context after this call.
     */
    @Override
    public void cleanForReuse(PegaAPI aContext) {
        tools = aContext;
        pega = aContext;
        mRules.clear();
    }

    /**
     * Scalar property queries built once when the class loads and shared by every instance; each
     * reads one named property from whatever page it is given at resolve time.
     */
    private static final ScalarValueQuery indexInfoQuery = FUAUtil.createQueryBuilder().scalarProperty("IndexInfoRetrieved").buildScalarValueQuery();
    private static final ScalarValueQuery offlineAdviceQuery = FUAUtil.createQueryBuilder().scalarProperty("OfflineAdvice").buildScalarValueQuery();
    /**
     * Trace identity of this collection; static fields initialize in textual order, and it is only
     * read from methods, so it is set before any instance can use it.
     */
    private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-DECLARE-COLLECTION PEGAAES-DATA-QUERY POTENTIALSQLPROBLEMS #20210617T022253.536 GMT", "PegaAES-Data-Query PotentialSQLProblems", "PegaAES", "09-01-01", "20210617T022253.536 GMT");
}
