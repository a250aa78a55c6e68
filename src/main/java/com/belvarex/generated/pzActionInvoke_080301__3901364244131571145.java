/*
 * Resolves a UI action page from a page name, using the current step page when the name is empty.
 * The resolved page's UI action is registered with the UI engine, and only then is the page handed
 * to the page-based pzActionInvoke, which writes the action's script. invoke unpacks the name, two
 * flags, the stream runtime and the localize flag from its argument array.
 */
package com.belvarex.generated;

//class file for manually authored function pzActionInvoke

public class pzActionInvoke_080301__3901364244131571145 extends com.belvarex.generated.pega_uiengine_pzcontrol implements com.lanritec.belvarex.pub.runtime.Function
{


    @Override
    public Object invoke(Object aAobj[]) throws Exception {
        pzActionInvoke08_03_01(
            (java.lang.String )aAobj[0],
            ((Boolean )aAobj[1]).booleanValue(),
            ((Boolean )aAobj[2]).booleanValue(),
            (com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime )aAobj[3],
            ((Boolean )aAobj[4]).booleanValue()
        );

        return null;
    
    }


    private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(com.belvarex.generated.pega_uiengine_pzcontrol.class);




//Function pzActionInvoke
//contains: 08_03_01
//base ruleset: Pega-UIEngine
//current ruleset: Pega-UIEngine
public static final void pzActionInvoke08_03_01(String sBehaviorPage, boolean bIsGrid, boolean bIsRowAction, com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime pzAuto, boolean bLocalize) {
	com.lanritec.belvarex.pub.context.PRThread thrHandle = com.lanritec.belvarex.pub.context.ThreadContainer.get();
	com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit builderToolkit = (com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit)thrHandle.getPublicAPI();

	// an empty page name means the step page holds the action
	com.lanritec.belvarex.pub.clipboard.ClipboardPage UIAction = null;
	// "".equals tolerates a null name, which then goes to findPage rather than to the step page.
	if("".equals(sBehaviorPage)) {
		UIAction = builderToolkit.getStepPage();
	} else {
		UIAction = builderToolkit.findPage(sBehaviorPage);
	}
	//register the UI action before invoking it
	((com.lanritec.belvarex.priv.PegaAPI)builderToolkit).getUIEngine().getUIAction(UIAction).register();
	// Resolves to the overload taking a ClipboardPage, because UIAction is declared as a page and
	// not a String.
	pzActionInvoke(UIAction,bIsGrid,bIsRowAction,pzAuto,bLocalize);



}



    /**
     * Ruleset version "08-03-01" sits at index 2 and the ruleset name at index 4, the two values
     * getRuleSetForUnqualifiedVersion returns.
     */
    private final static String pzMetadataString[] = {
            "pzActionInvoke", //Name
            "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONINVOKE--(STRING,BOOLEAN,39C4F33C924B33301C243ED2802B54BC #20190301T062439.847 GMT", //internal name
            "08-03-01", //current ruleset version
            "20190301T062439.847 GMT", //current timestamp
            "Pega-UIEngine", //ruleset current
            "Final" //ruleset state
        };

	@Override
    public final String[] pzGetMetaData() {
        return pzMetadataString;
    }

    
    public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] { pzMetadataString[4], pzMetadataString[2]};
	}
    

}
