/*
 * Flags a step page whose OtherIOElapsed value both reaches a Double time threshold and exceeds a
 * percentage of TotalReqTime. Both limits are group values read from the D_Consts page, while the
 * two timings come from the step page. The constructor builds all four queries once, and evaluate
 * reuses them. Evaluate applies the threshold test first and the percentage test only inside it.
 */
package com.belvarex.generated.when;

import com.lanritec.ibm.icu.math.BigDecimal;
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
 * When Rule : PegaAES-Data-Alert isOtherIOExceedThreshold
 * Purpose   : Check if the Other IO has exceeded threshold value and the Percentage
 */
public class ra_when_pegaaes_data_alert_isotherioexceedthreshold__1418265702 extends AbstractWhen {
    private final ScalarValueQuery percentageQuery;
    private final ScalarValueQuery totalReqTimeQuery;
    private final ScalarValueQuery thresholdQuery;
    /**
     * Feeds both tests: as a double against the threshold and as a BigDecimal in the percentage
     * calculation.
     */
    private final ScalarValueQuery elapsedQuery;
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
            "RULE-OBJ-WHEN PEGAAES-DATA-ALERT ISOTHERIOEXCEEDTHRESHOLD #20190710T083121.241 GMT",
            "PegaAES-Data-Alert isOtherIOExceedThreshold",
            "PALAlerts_20190322T083543700",
            "02-01-01", "20190710T083121.241 GMT" );

    public ra_when_pegaaes_data_alert_isotherioexceedthreshold__1418265702 ( Loadtime loadtime  ) {
        super( ruleTracer );
        // Query construction happens once here rather than on each evaluate call.
        final QueryBuilderFactory queryBuilderFactory = loadtime .get( QueryBuilderFactory.class );

        this.elapsedQuery = queryBuilderFactory.create()
            	.allowMissingPropertyException()
                .scalarProperty( "OtherIOElapsed" )
                .buildScalarValueQuery();

         this.thresholdQuery = queryBuilderFactory.create()
         	.allowMissingPropertyException()
                .scalarGroup( "Double", "PALALERTS_SEC_TIME_THRESHOLD" )
                .buildScalarValueQuery();

        this.totalReqTimeQuery = queryBuilderFactory.create()
            	.allowMissingPropertyException()
                .scalarProperty( "TotalReqTime" )
                .buildScalarValueQuery();

         // Typed Integer, yet evaluate resolves it as a double to match the left-hand side of the
         // GT comparison.
         this.percentageQuery = queryBuilderFactory.create()
            	.allowMissingPropertyException()
                .scalarGroup( "Integer", "PALALERTS_PERCENTAGE_THRESHOLD" )
                .buildScalarValueQuery();
    }

    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params ) {
    	PegaAPI pega = runtime.getPega();
    	PublicAPI tools = runtime.getTools();

    	// D_Consts is looked up by name on each evaluation, once for this test and again for the
    	// percentage test.
    	if (FUAUtil.compareTwoValues(
    	    elapsedQuery.resolveToDouble( tools, myStepPage, 'R' ),
    	    FUAUtil.C2VOp.GE,
    	    thresholdQuery.resolveToDouble( tools, pega.findPageWithException( "D_Consts", "PegaAES-Consts-" ), 'E' ) ))
    	{
    	    // The multiply happens before the divide in BigDecimal. For example, elapsed 3 and
    	    // total 12 give 300 divided by 12, which is 25; against a percentage of 20 that is
    	    // true, and against 25 it is false under GT.
    	    if (FUAUtil.compareTwoValues(
    	    		FUAUtil.divide( elapsedQuery.resolveToBigDecimal( tools, myStepPage, 'R' ).multiply( BigDecimal.valueOf( 100L ) ),
    	        	totalReqTimeQuery.resolveToBigDecimal( tools, myStepPage, 'R' ) ).doubleValue(),
    	        FUAUtil.C2VOp.GT,
    	        percentageQuery.resolveToDouble( tools, pega.findPageWithException( "D_Consts", "PegaAES-Consts-" ), 'N' ) ))
    	    {
    	        return true;
    	    }
    	}
        // False when the threshold is not reached or the share is not strictly above the
        // percentage.
        return false;
    }
}
