/*
 * Decides whether an operator qualifies using one boolean expression built from 37 equality tests
 * made with FUAUtil.compareTwoValues under EQ. Of these, 36 compare pyUserIdentifier against fixed
 * identifiers and one compares pyAccessGroup against AESServiceDeveloper. The constructor builds
 * one reusable scalar query per property. evaluate resolves the queries against the page that pega
 * finds under the name OperatorID with class Data-Admin-Operator-ID. Each test is negated, the
 * tests are joined with &&, and the whole chain is negated again, so by De Morgan's law the result
 * is the OR of the 37 tests and evaluation stops at the first test that matches.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * Holds no mutable state: the trace info is static and both queries are final, so evaluate reads
 * only what the runtime hands it on each call.
 */
public class ra_when_data_portal_isuserallowforbetafeatures_780983528  extends com.lanritec.platform.coreassemblers.when.AbstractWhen{
    /**
     * Query for pyAccessGroup, read by just one test in the chain, the one placed between the
     * user28 and user29 identifier checks.
     */
    private final com.lanritec.platform.clipboard.query.ScalarValueQuery accessGroupQuery;
    /**
     * Query for pyUserIdentifier, read by 36 of the 37 tests; each of those tests resolves it
     * again instead of reusing one value.
     */
    private final com.lanritec.platform.clipboard.query.ScalarValueQuery userIdentifierQuery;
    
    private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo ruleTracer =
        new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-WHEN DATA-PORTAL ISUSERALLOWFORBETAFEATURES #20210617T023610.365 GMT","Data-Portal IsUserAllowForBetaFeatures","PegaAESService","09-01-01","20210617T023610.365 GMT");
    
    /**
     * Both queries are built here and stored in final fields, so they exist before any evaluate
     * call. The two builds are independent of each other, so their order does not matter.
     */
    public ra_when_data_portal_isuserallowforbetafeatures_780983528(com.lanritec.platform.executionengine.runtime.Loadtime in_loadtime) 
    {
        // super must be the first statement; it receives the static trace info that all instances
        // of this class share.
        super(ruleTracer);
            // The factory is needed only while building the queries and is not kept in a field.
            com.lanritec.platform.clipboard.query.QueryBuilderFactory queryBuilderFactory = in_loadtime.get(com.lanritec.platform.clipboard.query.QueryBuilderFactory.class);
            this.userIdentifierQuery = queryBuilderFactory.create()
                    .allowMissingPropertyException()
                    .scalarProperty("pyUserIdentifier")
                    .buildScalarValueQuery();
            // Built with the same factory and options as the identifier query; only the property
            // name differs.
            this.accessGroupQuery = queryBuilderFactory.create()
                    .allowMissingPropertyException()
                    .scalarProperty("pyAccessGroup")
                    .buildScalarValueQuery();
            }
    
    /**
     * Each test repeats the page lookup and the property resolution, so an operator matching the
     * fifth test costs five lookups and five resolutions, and one matching none costs 37. To add
     * an identifier, add another && !compareTwoValues(...) term inside the outer parentheses. A
     * term placed outside those parentheses, or one without its own !, would change the meaning of
     * the whole expression.
     */
    @Override
    protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime in_runtime, final ClipboardPage in_myStepPage, final ParameterPage in_parameterPage) {
        // Both handles are fetched once per call and reused by all 37 tests.
        com.lanritec.belvarex.priv.PegaAPI pega = in_runtime.getPega();
        // tools goes to every resolveToString call, and pega supplies the OperatorID page for each
        // test.
        com.lanritec.belvarex.pub.runtime.PublicAPI tools = in_runtime.getTools();
        // True when the operator is one of the listed users or belongs to the developer access group
        final Object returnValue = 
        !(
        	!com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user01")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user02")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user03")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user04")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user05")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user06")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user07")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user08")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user09")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user10")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user11")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user12")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user13")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user14")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user15")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user16")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user17")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user18")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user19")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user20")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user21")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user22")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user23")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user24")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user25")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user26")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user27")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user28")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(accessGroupQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"AESServiceDeveloper")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user29")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user30")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user31")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user32")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user33")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user34")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user35")
    		&& !com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T'),com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,"user36")
        );
        // Worked trace for identifier user03: the first two tests fail, so their negations are
        // true. The third test matches, so its negation is false, && stops there and skips the
        // other 34 tests, and the outer ! turns false into true. For an identifier in no test and
        // an access group other than AESServiceDeveloper, all 37 negations are true, the chain is
        // true and the result is false. An operator matching only the access group reaches it as
        // the 29th test. The value is a boxed primitive boolean, so this unboxing cannot meet
        // null.
        return (boolean) returnValue;
    }
    
    
}
