/*
 * Decides whether every connector leading into a task has already been examined. It walks the
 * connector list under the flow definition's model process and returns false at the first
 * connector whose target equals taskName and whose id is not in connectorsExamined. Otherwise it
 * returns true, including when the list is empty. The examined ids come from the caller; the
 * assembler argument is not read here.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.Iterator;
import java.util.Vector;

public class AreAllOtherIncomingConnectorsAccou_080101__4336551076846628793 extends pega_processengine_flowfua implements Function
{
    private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);

    @Override
    public Object invoke(Object[] aArgs)
            throws Exception
    {
        // Arguments are expected as flow definition page, task name, assembler and
        // examined-connector vector, in that order.
        boolean pzReturnValue = AreAllOtherIncomingConnectorsAccou_080101__4336551076846628793.AreAllOtherIncomingConnectorsAccountedFor08_01_01((ClipboardPage) aArgs[0], (String) aArgs[1], (FirstUseAssembler) aArgs[2], (Vector) aArgs[3]);
        return pzReturnValue;
    }

    public static final boolean AreAllOtherIncomingConnectorsAccountedFor08_01_01(ClipboardPage flowDefinitionPage, String taskName, FirstUseAssembler fua, Vector connectorsExamined)
    {
        ClipboardProperty pyConnectors = flowDefinitionPage.getProperty(".pyModelProcess.pyConnectors");
        ClipboardPage pg_ModelProcess = flowDefinitionPage.getProperty(".pyModelProcess").getPageValue();
        Iterator it = pyConnectors.iterator();
        ClipboardPage pg_Connector = null;
        // The do/while(true) with a break on an exhausted iterator behaves like a plain while loop
        // over the connectors.
        do
        {
            if(!it.hasNext())
                break;
            ClipboardProperty cpConnector = (ClipboardProperty)it.next();
            pg_Connector = cpConnector.getPageValue();
            String connId = pg_Connector.getString(".pyMOId");
            String strTo = pg_Connector.getString(".pyTo");
            String strFrom = pg_Connector.getString(".pyFrom");
            // Vector.contains uses equals, so connectorsExamined must hold strings equal to the
            // .pyMOId values; connectors that target other tasks are ignored.
            if(strTo.equals(taskName) && !connectorsExamined.contains(connId))
                return false;
        } while(true);
        return true;
    }

    private static final String[] pzMetadataString =
            {"AreAllOtherIncomingConnectorsAccountedFor", "RULE-UTILITY-FUNCTION FLOWFUA AREALLOTHERINCOMINGCONNECTORSACCOUNTEDFOR #20180713T133137.610 GMT", "08-01-01", "20180713T133137.610 GMT", "Pega-ProcessEngine", "Final"};

    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }

    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return (new String[] {
                pzMetadataString[4], pzMetadataString[2]
        });
    }
}
