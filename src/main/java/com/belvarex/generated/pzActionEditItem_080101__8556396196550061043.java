/*
 * Writes the client action list for editing a repeated item. It picks the behaviour from the
 * isTemplatizedGrid parameter and adds an extra closing bracket for navigation actions; the same
 * constant goes to the append helper whether or not an assembler is present.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzActionEditItem_080101__8556396196550061043 extends pega_uiengine_pzcontrol implements Function { private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);


    public Object invoke(Object[] paramObjectArray) throws Exception {
        // Slot 0 is unboxed, so a null there throws NullPointerException.
        pzActionEditItem08_01_01((Boolean)paramObjectArray[0], (ClipboardPage)paramObjectArray[1]);
        return null;
    }


    public static final void pzActionEditItem08_01_01(boolean bIsNavigationAction, ClipboardPage pyGenJava) {
        PRThread thrHandle = ThreadContainer.get();
        PublicAPI tools = thrHandle.getPublicAPI();
        FirstUseAssembler assembler = null;
        if (pyGenJava != null) {
            assembler = (FirstUseAssembler)pyGenJava.getObject("pyFUAInstance");
        }

        String closeBrace = "]";
        String behaviorString = "[\"editRepeatItem\",[\":event\"";
        // When the isTemplatizedGrid parameter is true, doListAction with EDITITEM replaces
        // editRepeatItem, and :event stays the first argument.
        if(tools.getParamAsBoolean('s', "isTemplatizedGrid")){
            behaviorString = "[\"doListAction\",[\":event\",\"EDITITEM\"";
        }
        // For example, a navigation action in a plain repeat gives ["editRepeatItem",[":event"]],
        // while other actions leave the outer list open.
        if(bIsNavigationAction)
            closeBrace = "]]";
        pzActionAppendConstant(behaviorString + closeBrace, assembler);
    }

    private static final String[] pzMetadataString = { "pzActionEditItem", "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONEDITITEM #20180713T133343.043 GMT", "08-01-01", "20180713T133343.043 GMT", "Pega-UIEngine", "Final" };

    public final String[] pzGetMetaData() {
        return pzMetadataString;
    }
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return new String[] { pzMetadataString[4],
                pzMetadataString[2] };
    }
}
