/*
 * Answers true for a fixed set of operators or for one access group, reading both from the page
 * named OperatorID of class Data-Admin-Operator-ID. evaluate compares the operator's
 * pyUserIdentifier against twenty-seven literal IDs in a nested if/else chain and stops at the
 * first match. Only when none matches does it compare pyAccessGroup with a single group name. Both
 * scalar queries are built once in the constructor and reused, while the operator page is looked
 * up again before every comparison.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_data_portal_anomalydetectionvisible__1487485110 extends AbstractWhen {

    /**
     * Reads pyAccessGroup and is consulted only in the innermost branch, after all twenty-seven ID
     * comparisons have failed.
     */
    private final ScalarValueQuery accessGroupQuery;
    /**
     * Reads pyUserIdentifier and is resolved once for each ID comparison reached, so up to
     * twenty-seven times in one evaluation.
     */
    private final ScalarValueQuery operatorIdQuery;

    /**
     * The identity handed to AbstractWhen in the constructor; one static instance serves every
     * object of this class.
     */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
        "RULE-OBJ-WHEN DATA-PORTAL ANOMALYDETECTIONVISIBLE #20190710T082806.285 GMT",
        "Data-Portal AnomalyDetectionVisible",
        "AnomalyDetection_20190425T100421818",
        "02-01-01",
        "20190710T082806.285 GMT");


    public ra_when_data_portal_anomalydetectionvisible__1487485110(
            Loadtime loadtime) {
        super(ruleTracer);
        // The factory comes from the Loadtime, so construction needs a Loadtime that can supply a
        // QueryBuilderFactory.
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        // Each builder chain yields its own query, and the order of these two assignments has no
        // effect on evaluation.
        this.operatorIdQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyUserIdentifier").buildScalarValueQuery();
        this.accessGroupQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyAccessGroup").buildScalarValueQuery();
    }


    // true for any of the listed operators, otherwise only for the service developer access group
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        final PegaAPI pega = runtime.getPega();
        // tools goes to every query resolution below, while pega is used only for the page
        // lookups.
        final PublicAPI tools = runtime.getTools();

        // Stays false unless some branch reaches an assignment. There is no early return, so every
        // path ends at the single return.
        boolean result = false;
        
        // First check. For an operator whose pyUserIdentifier is "devuser01", this single lookup
        // and comparison set the result, and every else branch is skipped.
        if (FUAUtil.compareTwoValues(this.operatorIdQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "devuser01")) {
            
            // Assigning instead of returning lets control fall out through the closing braces to
            // the one return at the end.
            result = true;
        }
        else {
            
            // The page is fetched and the ID resolved afresh here instead of reusing the value
            // from the previous level, so reaching this level costs a second lookup and
            // resolution.
            if (FUAUtil.compareTwoValues(this.operatorIdQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "devuser02")) {
                
                result = true;
            }
            else {
                
                // An operator matching here has already failed two comparisons. In general, the
                // n-th listed ID needs n lookups before it matches.
                if (FUAUtil.compareTwoValues(this.operatorIdQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "devuser03")) {
                    
                    result = true;
                }
                else {
                    
                    // Nothing in this method catches exceptions. A failure in
                    // findPageWithException or resolveToString at any level therefore leaves
                    // evaluate by exception rather than producing false.
                    if (FUAUtil.compareTwoValues(this.operatorIdQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "devuser04")) {
                        
                        result = true;
                    }
                    else {
                        
                        // Worked count: an operator with ID "devuser05" passes four unmatched
                        // levels before this fifth comparison sets the result.
                        if (FUAUtil.compareTwoValues(this.operatorIdQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "devuser05")) {
                            
                            result = true;
                        }
                        else {
                            
                            // The order of the IDs affects only how many lookups are spent. Every
                            // match assigns the same true, so reordering them would not change the
                            // answer.
                            if (FUAUtil.compareTwoValues(this.operatorIdQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "devuser06")) {
                                
                                result = true;
                            }
                            else {
                                
                                // Each comparison uses EQ against one literal, so an identifier
                                // that differs from this value keeps descending into the else
                                // chain.
                                if (FUAUtil.compareTwoValues(this.operatorIdQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "devuser07")) {
                                    
                                    result = true;
                                }
                                else {
                                    
                                    // The myStepPage and params arguments play no part at any
                                    // level; only the OperatorID page is read.
                                    if (FUAUtil.compareTwoValues(this.operatorIdQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "devuser08")) {
                                        
                                        result = true;
                                    }
                                    else {
                                        
                                        if (FUAUtil.compareTwoValues(this.operatorIdQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "devuser09")) {
                                            
                                            result = true;
                                        }
                                        else {
                                            
                                            // Tenth ID. An operator matching here has caused ten
                                            // page lookups and ten resolutions during this
                                            // evaluation.
                                            if (FUAUtil.compareTwoValues(this.operatorIdQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "devuser10")) {
                                                
                                                result = true;
                                            }
                                            else {
                                                
                                                // To add an ID, nest one more if/else below the last
                                                // ID level. The access-group comparison must stay in
                                                // the innermost else so that it still runs only
                                                // after every ID has failed.
                                                if (FUAUtil.compareTwoValues(this.operatorIdQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "devuser11")) {
                                                    
                                                    result = true;
                                                }
                                                else {
                                                    
                                                    // An operator listed twelfth costs twelve lookups.
                                                    // One not listed at all costs twenty-eight: the
                                                    // twenty-seven ID checks plus the access-group
                                                    // check.
                                                    if (FUAUtil.compareTwoValues(this.operatorIdQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "devuser12")) {
                                                        
                                                        result = true;
                                                    }
                                                    else {
                                                        
                                                        if (FUAUtil.compareTwoValues(this.operatorIdQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "devuser13")) {
                                                            
                                                            result = true;
                                                        }
                                                        else {
                                                            
                                                            if (FUAUtil.compareTwoValues(this.operatorIdQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "devuser14")) {
                                                                
                                                                result = true;
                                                            }
                                                            else {
                                                                
                                                                // This is the fifteenth ID comparison; fourteen have
                                                                // already failed to match when it runs.
                                                                if (FUAUtil.compareTwoValues(this.operatorIdQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "devuser15")) {
                                                                    
                                                                    result = true;
                                                                }
                                                                else {
                                                                    
                                                                    if (FUAUtil.compareTwoValues(this.operatorIdQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "devuser16")) {
                                                                        
                                                                        result = true;
                                                                    }
                                                                    else {
                                                                        
                                                                        if (FUAUtil.compareTwoValues(this.operatorIdQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "devuser17")) {
                                                                            
                                                                            result = true;
                                                                        }
                                                                        else {
                                                                            
                                                                            if (FUAUtil.compareTwoValues(this.operatorIdQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "devuser18")) {
                                                                                
                                                                                result = true;
                                                                            }
                                                                            else {
                                                                                
                                                                                // The same query resolves pyUserIdentifier at every
                                                                                // level, so all levels read the same property and
                                                                                // differ only in the literal compared.
                                                                                if (FUAUtil.compareTwoValues(this.operatorIdQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "devuser19")) {
                                                                                    
                                                                                    result = true;
                                                                                }
                                                                                else {
                                                                                    
                                                                                    if (FUAUtil.compareTwoValues(this.operatorIdQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "devuser20")) {
                                                                                        
                                                                                        result = true;
                                                                                    }
                                                                                    else {
                                                                                        
                                                                                        if (FUAUtil.compareTwoValues(this.operatorIdQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "devuser21")) {
                                                                                            
                                                                                            result = true;
                                                                                        }
                                                                                        else {
                                                                                            
                                                                                            if (FUAUtil.compareTwoValues(this.operatorIdQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "devuser22")) {
                                                                                                
                                                                                                result = true;
                                                                                            }
                                                                                            else {
                                                                                                
                                                                                                // An empty identifier equals none of the literals,
                                                                                                // so such an operator is decided only by the
                                                                                                // access-group check at the bottom.
                                                                                                if (FUAUtil.compareTwoValues(this.operatorIdQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "devuser23")) {
                                                                                                    
                                                                                                    result = true;
                                                                                                }
                                                                                                else {
                                                                                                    
                                                                                                    if (FUAUtil.compareTwoValues(this.operatorIdQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "devuser24")) {
                                                                                                        
                                                                                                        result = true;
                                                                                                    }
                                                                                                    else {
                                                                                                        
                                                                                                        if (FUAUtil.compareTwoValues(this.operatorIdQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "devuser25")) {
                                                                                                            
                                                                                                            result = true;
                                                                                                        }
                                                                                                        else {
                                                                                                            
                                                                                                            // Twenty-sixth check. Only one ID level and the
                                                                                                            // access-group level remain below it.
                                                                                                            if (FUAUtil.compareTwoValues(this.operatorIdQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "devuser26")) {
                                                                                                                
                                                                                                                result = true;
                                                                                                            }
                                                                                                            else {
                                                                                                                
                                                                                                                // Last ID check, the twenty-seventh. Failing it
                                                                                                                // falls through to the access-group comparison.
                                                                                                                if (FUAUtil.compareTwoValues(this.operatorIdQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "devuser27")) {
                                                                                                                    
                                                                                                                    result = true;
                                                                                                                }
                                                                                                                else {
                                                                                                                    
                                                                                                                    // Reached only after all twenty-seven ID comparisons
                                                                                                                    // fail, this makes the twenty-eighth page lookup.
                                                                                                                    // Example: an unlisted operator whose pyAccessGroup
                                                                                                                    // is "AESServiceDeveloper" yields true, and the same
                                                                                                                    // operator in any other group leaves result false.
                                                                                                                    if (FUAUtil.compareTwoValues(this.accessGroupQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "AESServiceDeveloper")) {
                                                                                                                        
                                                                                                                        result = true;
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Every path reaches this one return. With no match in all twenty-eight checks, the value
        // is still the initial false.
        return result;
    }

}
