/*
 * Decides whether SLA reporting is visible by checking the TenantName held on the D_TenantInfo
 * page of class Data-Portal. It returns true only for the tenants TenantAlpha and PDC. The
 * constructor builds the TenantName query once, and evaluate resolves it against that named page
 * rather than against the step page.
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
 * The single query field is shared by both comparisons in evaluate; myStepPage and params are
 * never read, so the result depends only on the D_TenantInfo page.
 */
public class ra_when_pegaaes__slareportingvisible__768326405 extends AbstractWhen {

    // Declare scalar value query objects.
    private final ScalarValueQuery tenantNameQuery;

    // The rule tracer.
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES- SLAREPORTINGVISIBLE #20190710T082747.871 GMT",
            "PegaAES- SLAReportingVisible","ALBLogs_20180801T140554179", "02-01-01", "20190710T082747.871 GMT");

    /**
     * Obtains the QueryBuilderFactory from Loadtime and builds the TenantName query once, so each
     * evaluate call only resolves it.
     */
    public ra_when_pegaaes__slareportingvisible__768326405(Loadtime loadtime) {
        // The tracer is handed to AbstractWhen first, as the language requires the superclass call
        // before field assignment.
        super(ruleTracer);

        // Obtain the QueryBuilderFactory.
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);

        // Create the query objects.
        this.tenantNameQuery = queryBuilderFactory.create()
                .allowMissingPropertyException()
                .scalarProperty("TenantName")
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
        // Both || operands fetch D_TenantInfo and resolve TenantName separately, and the second
        // runs only if the first is false. For example, with TenantName PDC the TenantAlpha
        // comparison fails and the PDC comparison returns true. A name such as tenantalpha would
        // be compared as given against each exact literal under EQ.
        PublicAPI tools = runtime.getTools();

        // True if the tenant name matches one of the listed tenants.
        return (FUAUtil.compareTwoValues(tenantNameQuery.resolveToString(tools, pega.findPageWithException("D_TenantInfo", "Data-Portal"), 'T'), FUAUtil.C2VOp.EQ, "TenantAlpha") || FUAUtil.compareTwoValues(tenantNameQuery.resolveToString(tools, pega.findPageWithException("D_TenantInfo", "Data-Portal"), 'T'), FUAUtil.C2VOp.EQ, "PDC"));
    }
}
