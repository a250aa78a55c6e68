/*
 * Flags a step page whose JavaAssembleElapsed value is large both in absolute terms and as a share
 * of the request's TotalReqTime. The constructor builds four scalar queries once from the
 * load-time QueryBuilderFactory, and evaluate reuses them on every call. Evaluate first compares
 * elapsed with a Double threshold read from the D_Consts page. Only if that passes does it compare
 * elapsed times 100 divided by TotalReqTime with an Integer percentage from the same page.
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
 * When Rule : PegaAES-Data-Alert isJavaAssembleExceedThreshold
 * Purpose   : Check if the java assemble time exceeds the threshold value and the Percentage
 */
public class ra_when_pegaaes_data_alert_isjavaassembleexceedthreshold__1532974027 extends AbstractWhen {

    private final ScalarValueQuery percentageQuery;
    private final ScalarValueQuery totalReqTimeQuery;
    private final ScalarValueQuery thresholdQuery;
    /**
     * Read twice in one evaluation: as a double for the threshold test and as a BigDecimal for the
     * percentage arithmetic.
     */
    private final ScalarValueQuery elapsedQuery;

    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
            "RULE-OBJ-WHEN PEGAAES-DATA-ALERT ISJAVAASSEMBLEEXCEEDTHRESHOLD #20190710T083121.215 GMT",
            "PegaAES-Data-Alert isJavaAssembleExceedThreshold",
            "PALAlerts_20190322T083543700",
            "02-01-01", "20190710T083121.215 GMT" );

    public ra_when_pegaaes_data_alert_isjavaassembleexceedthreshold__1532974027 ( Loadtime loadtime  ) {
        super( ruleTracer );

        // Every query is built here, once per instance, and held in a final field, so evaluate
        // only resolves queries and never constructs them.
        final QueryBuilderFactory queryBuilderFactory = loadtime .get( QueryBuilderFactory.class );

        this.elapsedQuery = queryBuilderFactory.create()
            	.allowMissingPropertyException()
                .scalarProperty( "JavaAssembleElapsed" )
                .buildScalarValueQuery();

         // The two group queries are resolved in evaluate against the D_Consts page, not against
         // the step page that the two property queries read.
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

    	// This first gate uses GE, so an elapsed value exactly equal to the threshold passes.
    	if (FUAUtil.compareTwoValues(
    	    elapsedQuery.resolveToDouble( tools, myStepPage, 'R' ),
    	    FUAUtil.C2VOp.GE,
    	    thresholdQuery.resolveToDouble( tools, pega.findPageWithException( "D_Consts", "PegaAES-Consts-" ), 'E' ) ))
    	{
    	    // Reached only after the first gate, so TotalReqTime is read only then. For example,
    	    // elapsed 4, TotalReqTime 10 and percentage 30 gives 4 times 100 divided by 10, which
    	    // is 40; since 40 is greater than 30 the result is true. A share of exactly 30 fails,
    	    // because this test uses GT.
    	    if (FUAUtil.compareTwoValues(
    	    		FUAUtil.divide( elapsedQuery.resolveToBigDecimal( tools, myStepPage, 'R' ).multiply( BigDecimal.valueOf( 100L ) ),
    	        	totalReqTimeQuery.resolveToBigDecimal( tools, myStepPage, 'R' ) ).doubleValue(),
    	        FUAUtil.C2VOp.GT,
    	        percentageQuery.resolveToDouble( tools, pega.findPageWithException( "D_Consts", "PegaAES-Consts-" ), 'N' ) ))
    	    {
    	        return true;
    	    }
    	}
        return false;
    }
}
