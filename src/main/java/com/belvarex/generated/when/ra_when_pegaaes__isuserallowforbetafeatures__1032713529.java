/*
 * Decides whether the current operator may see beta features by reading the operator page
 * OperatorID (class Data-Admin-Operator-ID) from the clipboard. The result is true when the
 * pyUserIdentifier on that page equals any of a fixed list of identifiers, or when its
 * pyAccessGroup equals AESServiceDeveloper. The constructor builds two reusable scalar queries
 * once from the QueryBuilderFactory supplied by Loadtime. evaluate then resolves those queries
 * against the operator page on every call. The step page and parameters passed to evaluate play no
 * part in the outcome.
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

/**
 * A When rule whose evaluate result is the only output; AbstractWhen is constructed with the
 * shared static tracer record, so every instance reports under the same rule identity.
 */
public class ra_when_pegaaes__isuserallowforbetafeatures__1032713529 extends AbstractWhen {

    // Declare scalar value query objects.
    private final ScalarValueQuery accessGroupQuery;

    /**
     * Reads the pyUserIdentifier scalar from whatever page it is resolved against; in evaluate it
     * is always resolved against the OperatorID page, never against myStepPage.
     */
    private final ScalarValueQuery userIdentifierQuery;

    // The rule tracer.
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES- ISUSERALLOWFORBETAFEATURES #20210617T022737.513 GMT",
            "PegaAES- IsUserAllowForBetaFeatures", "PegaAES", "09-01-01", "20210617T022737.513 GMT");

    /**
     * Builds both queries once per instance so evaluate does not rebuild them per call; the fields
     * are final, so the Loadtime passed here must already supply a QueryBuilderFactory or
     * construction fails.
     */
    public ra_when_pegaaes__isuserallowforbetafeatures__1032713529(Loadtime loadtime) {
        // Passes the static tracer before any field is set, as Java requires the superclass
        // constructor call to come first.
        super(ruleTracer);

        // Obtain the QueryBuilderFactory.
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);

        // Create the query objects.
        this.userIdentifierQuery = queryBuilderFactory.create()
                .allowMissingPropertyException()
                .scalarProperty("pyUserIdentifier")
                .buildScalarValueQuery();

        // Built the same way as the identifier query but for pyAccessGroup, and used by exactly
        // one operand of the chain in evaluate; an exact EQ match against AESServiceDeveloper is
        // needed, so a differently spelled group name does not qualify.
        this.accessGroupQuery = queryBuilderFactory.create()
                .allowMissingPropertyException()
                .scalarProperty("pyAccessGroup")
                .buildScalarValueQuery();
    }

    /**
     * Logic method for the <b>When</b> rule instance.
     */
    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage,
            ParameterPage params) {
        // Declare the Java utility object references.
        PegaAPI pega = runtime.getPega();
        // The return expression is a chain of 36 comparisons joined by short-circuit ||: 35
        // identifier checks, operator01 to operator35, plus one access-group check placed between
        // operator28 and operator29. Each operand looks up the OperatorID page and resolves its
        // query again, and evaluation stops at the first true operand. For example, an operator
        // whose identifier is operator03 returns true after three comparisons. An operator with a
        // non-matching identifier but the AESServiceDeveloper group returns true after 29
        // comparisons. An operator matching nothing runs all 36 comparisons and returns false.
        PublicAPI tools = runtime.getTools();

        // True if the current operator is one of the listed users or has the developer access group.
        return (FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                FUAUtil.C2VOp.EQ, "operator01")
                || FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                        pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                        FUAUtil.C2VOp.EQ, "operator02")
                || FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                        pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                        FUAUtil.C2VOp.EQ, "operator03")
                || FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                        pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                        FUAUtil.C2VOp.EQ, "operator04")
                || FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                        pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                        FUAUtil.C2VOp.EQ, "operator05")
                || FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                        pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                        FUAUtil.C2VOp.EQ, "operator06")
                || FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                        pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                        FUAUtil.C2VOp.EQ, "operator07")
                || FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                        pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                        FUAUtil.C2VOp.EQ, "operator08")
                || FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                        pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                        FUAUtil.C2VOp.EQ, "operator09")
                || FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                        pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                        FUAUtil.C2VOp.EQ, "operator10")
                || FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                        pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                        FUAUtil.C2VOp.EQ, "operator11")
                || FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                        pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                        FUAUtil.C2VOp.EQ, "operator12")
                || FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                        pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                        FUAUtil.C2VOp.EQ, "operator13")
                || FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                        pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                        FUAUtil.C2VOp.EQ, "operator14")
				|| FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                FUAUtil.C2VOp.EQ, "operator15")
				|| FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                FUAUtil.C2VOp.EQ, "operator16")
				|| FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                FUAUtil.C2VOp.EQ, "operator17")
				|| FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                FUAUtil.C2VOp.EQ, "operator18")
				|| FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                FUAUtil.C2VOp.EQ, "operator19")
				|| FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                FUAUtil.C2VOp.EQ, "operator20")
                || FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                        pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                        FUAUtil.C2VOp.EQ, "operator21")
                || FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                        pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                        FUAUtil.C2VOp.EQ, "operator22")
				|| FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                FUAUtil.C2VOp.EQ, "operator23")
				|| FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                FUAUtil.C2VOp.EQ, "operator24")
				|| FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                FUAUtil.C2VOp.EQ, "operator25")
                || FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                        pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                        FUAUtil.C2VOp.EQ, "operator26")
				|| FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                FUAUtil.C2VOp.EQ, "operator27")
				|| FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                FUAUtil.C2VOp.EQ, "operator28")
				|| FUAUtil.compareTwoValues(accessGroupQuery.resolveToString(tools, 
                pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                FUAUtil.C2VOp.EQ, "AESServiceDeveloper")
                || FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                		pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                        FUAUtil.C2VOp.EQ, "operator29")
				|| FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                FUAUtil.C2VOp.EQ, "operator30")
				|| FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                FUAUtil.C2VOp.EQ, "operator31")
                || FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                        pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                        FUAUtil.C2VOp.EQ, "operator32")
				|| FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                FUAUtil.C2VOp.EQ, "operator33")
				|| FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                FUAUtil.C2VOp.EQ, "operator34")
				|| FUAUtil.compareTwoValues(userIdentifierQuery.resolveToString(tools, 
                pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
                FUAUtil.C2VOp.EQ, "operator35")
				);
    }
}
