/*
 * Flags a step page whose JavaCompileElapsed value reaches a Double threshold and also takes more
 * than a set percentage of TotalReqTime. The constructor prepares four reusable scalar queries:
 * two read properties from the step page and two read group values that evaluate resolves against
 * the D_Consts page. Evaluate nests the two tests, so the percentage is computed only when the
 * threshold test has already passed.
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
 * When Rule : PegaAES-Data-Alert isJavaCompileExceedThreshold
 * Purpose   : Check if the java compile time exceeds the threshold value and the Percentage
 */
public class ra_when_pegaaes_data_alert_isjavacompileexceedthreshold_170304774 extends AbstractWhen {
    private final ScalarValueQuery percentageQuery;
    private final ScalarValueQuery totalReqTimeQuery;
    private final ScalarValueQuery thresholdQuery;
    /**
     * Resolved once as a double for the threshold comparison and again as a BigDecimal for the
     * multiply-and-divide step.
     */
    private final ScalarValueQuery elapsedQuery;
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
            "RULE-OBJ-WHEN PEGAAES-DATA-ALERT ISJAVACOMPILEEXCEEDTHRESHOLD #20190710T083121.228 GMT",
            "PegaAES-Data-Alert isJavaCompileExceedThreshold",
            "PALAlerts_20190322T083543700",
            "02-01-01", "20190710T083121.228 GMT" );

    public ra_when_pegaaes_data_alert_isjavacompileexceedthreshold_170304774 ( Loadtime loadtime  ) {
        super( ruleTracer );
        // The factory comes from the Loadtime passed in. Building the queries here means each
        // instance carries its own fixed set of four.
        final QueryBuilderFactory queryBuilderFactory = loadtime .get( QueryBuilderFactory.class );

        this.elapsedQuery = queryBuilderFactory.create()
            	.allowMissingPropertyException()
                .scalarProperty( "JavaCompileElapsed" )
                .buildScalarValueQuery();

         // Typed Double here because it is compared with the elapsed value as a double; the
         // percentage query below is typed Integer but is also resolved as a double.
         this.thresholdQuery = queryBuilderFactory.create()
         	.allowMissingPropertyException()
                .scalarGroup( "Double", "PALALERTS_SEC_TIME_THRESHOLD" )
                .buildScalarValueQuery();

        this.totalReqTimeQuery = queryBuilderFactory.create()
            	.allowMissingPropertyException()
                .scalarProperty( "TotalReqTime" )
                .buildScalarValueQuery();

         this.percentageQuery = queryBuilderFactory.create()
            	.allowMissingPropertyException()
                .scalarGroup( "Integer", "PALALERTS_PERCENTAGE_THRESHOLD" )
                .buildScalarValueQuery();
    }

    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params ) {
    	PegaAPI pega = runtime.getPega();
    	PublicAPI tools = runtime.getTools();

    	// Equality with the threshold counts as reaching it, because the operator is GE.
    	if (FUAUtil.compareTwoValues(
    	    elapsedQuery.resolveToDouble( tools, myStepPage, 'R' ),
    	    FUAUtil.C2VOp.GE,
    	    thresholdQuery.resolveToDouble( tools, pega.findPageWithException( "D_Consts", "PegaAES-Consts-" ), 'E' ) ))
    	{
    	    // The share is elapsed times 100 over TotalReqTime. For example, elapsed 6 and total
    	    // 20 give 30, which exceeds a percentage of 25, so the result is true. With a
    	    // percentage of 30 the result is false, because GT is strict.
    	    if (FUAUtil.compareTwoValues(
    	    		FUAUtil.divide( elapsedQuery.resolveToBigDecimal( tools, myStepPage, 'R' ).multiply( BigDecimal.valueOf( 100L ) ),
    	        	totalReqTimeQuery.resolveToBigDecimal( tools, myStepPage, 'R' ) ).doubleValue(),
    	        FUAUtil.C2VOp.GT,
    	        percentageQuery.resolveToDouble( tools, pega.findPageWithException( "D_Consts", "PegaAES-Consts-" ), 'N' ) ))
    	    {
    	        return true;
    	    }
    	}

        // Returned when the threshold test fails or the share does not exceed the percentage.
        return false;
    }
}
