/*
 * Builds a save action: it appends a setUserStart plus doSave fragment, then fills an action
 * request with fixed parameters such as the activity, task index, purpose, primary page and frame.
 * With pyGenJava null this happens at once against the current thread's stream runtime; otherwise
 * Java statements doing the same are written to the FirstUseAssembler taken from pyGenJava.
 * pyCloseAfterSave selects the doSave arguments, a mobile transition and the activity name.
 */
package com.belvarex.generated;

public class pzActionSave_080101_3834694083397118044 extends pega_uiengine_pzcontrol
    implements com.lanritec.belvarex.pub.runtime.Function
{

    private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_uiengine_pzcontrol.class);

    /**
     * aArgs must hold, in order, the action page, a non-null Boolean, the generation page or null,
     * and a StringBuffer; the result is always null.
     */
    public Object invoke(Object[] aArgs)
        throws Exception
    {
        pzActionSave08_01_01((com.lanritec.belvarex.pub.clipboard.ClipboardPage) aArgs[0], (Boolean) aArgs[1], (com.lanritec.belvarex.pub.clipboard.ClipboardPage) aArgs[2], (StringBuffer) aArgs[3]);
        return null;
    }

    public static final void pzActionSave08_01_01(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgActionAPI, boolean bIsNavigationAction, com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava, StringBuffer conditionBuffer)
    {
        com.lanritec.belvarex.pub.generator.FirstUseAssembler assembler = null;
        boolean isRuntime = true;
        if(pyGenJava != null)
        {
            isRuntime = false;
            assembler = (com.lanritec.belvarex.pub.generator.FirstUseAssembler)pyGenJava.getObject("pyFUAInstance");
        }
        boolean closeAfterSave = pgActionAPI.getBoolean("pyCloseAfterSave");
        // The mobile transition is set up before any save text is appended, so whatever it appends
        // comes first.
        if(closeAfterSave)
            pzSetMobileTransition(pgActionAPI, pyGenJava, conditionBuffer);
        // With closeAfterSave true this appends
        // ["setUserStart",["SAVE"]],["doSave",[true,":event",true]; with false both flags read
        // false.
        pzActionAppendConstant((new StringBuilder("[\"setUserStart\",[\"SAVE\"]],[\"doSave\",[")).append(closeAfterSave ? "true" : "false").append(",\":event\",").append(closeAfterSave).append("]").toString(), assembler);
        if(bIsNavigationAction)
            pzActionAppendConstant("]", assembler);
        if(isRuntime)
        {
            com.lanritec.belvarex.pub.runtime.PublicAPI tools = null;
            com.lanritec.belvarex.pub.context.PRThread thisThread = com.lanritec.belvarex.pub.context.ThreadContainer.get();
            if(thisThread != null)
                tools = thisThread.getPublicAPI();
            // The thread's PublicAPI must also be a PegaStreamAPI, because the action request
            // comes from its auto-stream runtime.
            com.lanritec.belvarex.priv.runtime.PegaStreamAPI pega = (com.lanritec.belvarex.priv.runtime.PegaStreamAPI)tools;
            com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime pzAuto = pega.getAutoStreamRuntime();
            com.lanritec.belvarex.priv.runtime.IActionRequest actionRequest = pzAuto.getActionRequest();
            // The activity is SaveAndContinue when the form closes after saving and ReloadHarness
            // otherwise.
            if(closeAfterSave)
                actionRequest.registerFixedParameter("pyActivity", "SaveAndContinue");
            else
                actionRequest.registerFixedParameter("pyActivity", "ReloadHarness");
            actionRequest.registerFixedParameter("TaskIndex", tools.getParamValue("TaskIndex"));
            actionRequest.registerFixedParameter("HarnessPurpose", tools.getParamValue("Purpose"));
            // At runtime the primary page name is registered only when non-empty, whereas the
            // design-mode text registers it always, using "" when there is no primary page.
            String primaryPageName = tools.getPrimaryPage() != null ? tools.getPrimaryPage().getName() : "";
            if(!primaryPageName.isEmpty())
                actionRequest.registerFixedParameter("pzPrimaryPageName", primaryPageName);
            String fromFrame = tools.getThread().getThreadPage().getString("pyHTMLFrame");
            actionRequest.registerFixedParameter("pzFromFrame", fromFrame);
            // Registers the request only after every fixed parameter has been added.
            pzAuto.registerActionRequest(actionRequest);
        } else
        {
            // The braces scope the emitted actionRequest local; the emitted statements rely on
            // variables named pzAuto and tools existing where this text is placed.
            pzActionAppendln("{", assembler, false, false);
            pzActionAppendln("com.lanritec.belvarex.priv.runtime.IActionRequest actionRequest = pzAuto.getActionRequest();", assembler, true, false);
            if(closeAfterSave)
                pzActionAppendln("actionRequest.registerFixedParameter(\"pyActivity\", \"SaveAndContinue\");", assembler, false, false);
            else
                pzActionAppendln("actionRequest.registerFixedParameter(\"pyActivity\", \"ReloadHarness\");", assembler, false, false);
            pzActionAppendln("actionRequest.registerFixedParameter(\"TaskIndex\", tools.getParamValue(\"TaskIndex\"));", assembler, false, false);
            pzActionAppendln("actionRequest.registerFixedParameter(\"HarnessPurpose\", tools.getParamValue(\"Purpose\"));", assembler, false, false);
            pzActionAppendln("String primaryPageName = tools.getPrimaryPage()==null?\"\":tools.getPrimaryPage().getName();", assembler, false, false);
            pzActionAppendln("actionRequest.registerFixedParameter(\"pzPrimaryPageName\", primaryPageName);", assembler, false, false);
            pzActionAppendln("String fromFrame = tools.getThread().getThreadPage().getString(\"pyHTMLFrame\");", assembler, false, false);
            pzActionAppendln("actionRequest.registerFixedParameter(\"pzFromFrame\", fromFrame);", assembler, false, false);
            pzActionAppendln("pzAuto.registerActionRequest(actionRequest);", assembler, false, false);
            pzActionAppendln("}", assembler, false, true);
        }
    }

    /**
     * Element 2 and element 4 feed getRuleSetForUnqualifiedVersion; pzGetMetaData hands out this
     * same array.
     */
    private static final String pzMetadataString[] = {
        "pzActionSave", "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONSAVE--(CLIPBOARDPAGE,BOOLEAN,CLIPBOARDPAGE,STRINGBUFFER) #20180713T133344.622 GMT", "08-01-01", "20180713T133344.622 GMT", "Pega-UIEngine", 
        "Final"
    };

    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }

    public static String[] getRuleSetForUnqualifiedVersion()
    {
        // Builds a fresh array each call, with element 4 first and element 2 second.
        return (new String[] {
            pzMetadataString[4], pzMetadataString[2]
        });
    }

}
