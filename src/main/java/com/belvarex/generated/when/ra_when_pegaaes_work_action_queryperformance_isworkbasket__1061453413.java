/*
 * Decides a true/false condition on a step page by running two tests in sequence. The first asks
 * whether the value list at .FirstAlertDetails.StackFrames contains a fixed activity reference.
 * The second asks whether the result of whatComesAfterFirst on TableValue and '.' equals
 * PC_ASSIGN_WORKBASKET, ignoring case. The constructor builds the TableValue query once from the
 * Loadtime's QueryBuilderFactory, and evaluate reuses it on every call. Both tests go through the
 * runtime's method resolver by signature and name, and their Object results are cast to boolean.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

//
// Generated for rule whenPegaAES-Work-Action-QueryPerformance IsWorkBasket.
//

public class ra_when_pegaaes_work_action_queryperformance_isworkbasket__1061453413 extends AbstractWhen
{
    private final ScalarValueQuery tableValueQuery;

    /**
     * Path-reference table passed to getViaPropRef together with the dotted property path; its
     * named slots hold the FirstAlertDetails and StackFrames segments in the same order as they
     * appear in that path.
     */
    private final static String[] propertyPathRefs =
        new String[] {/*[0]*/ "",/*[1]*/ "",/*[2]*/ "FirstAlertDetails",/*[3]*/ "",/*[4]*/ "StackFrames",/*[5]*/ ""};

    private final static RuleTraceInfo ruleTracer =
        new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-WORK-ACTION-QUERYPERFORMANCE ISWORKBASKET #20210617T022741.291 GMT",
                          "PegaAES-Work-Action-QueryPerformance IsWorkBasket",
                          "PegaAES",
                          "09-01-01",
                          "20210617T022741.291 GMT");
    public ra_when_pegaaes_work_action_queryperformance_isworkbasket__1061453413(Loadtime loadtime)
    {
        super(ruleTracer);

        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);

        // Built at load time so evaluate does no query construction per call; it reads TableValue
        // from whichever page evaluate receives.
        tableValueQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("TableValue").buildScalarValueQuery();
    }

    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
    {
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();
        // The && short-circuits: when the stack-frame list lacks the activity reference,
        // TableValue is never read and whatComesAfterFirst is never called. Each resolveMethodCall
        // returns Object, and casting it to boolean unboxes it, so a null result raises
        // NullPointerException and a non-Boolean one raises ClassCastException.
        if( (boolean)pega.resolveMethodCall("ValueListContains--(ClipboardProperty,String)", "ValueListContains", null, null,
          new Object[]{pega.getViaPropRef(".FirstAlertDetails.StackFrames", propertyPathRefs, myStepPage, false, false), "doActivity Rule-Obj-Activity:getContentForGetNextWork"}) &&
                (boolean)pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", null, null,
                  new Object[]{pega.resolveMethodCall("whatComesAfterFirst--(String,char)", "whatComesAfterFirst", null, null,
                         new Object[] {tableValueQuery.resolveToString(tools, myStepPage, 'T'),'.'}),"PC_ASSIGN_WORKBASKET"})  )
           return true;
        else return false;
   }
}
