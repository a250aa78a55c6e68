/*
 * Generates the markup for a layout group by handing the section page to the UI assembly held on
 * the generation page. The Function `invoke` method unpacks its arguments by position and calls
 * the static method. That method picks dynamic or static assembly from a flag on the section's
 * parent page.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.runtime.Function;

public class pzGenerateLayoutGroupHTML_080101__5684208975963769315 extends pega_uiengine_harness implements Function {

    private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

    @Override
    public Object invoke(Object[] aArgs) throws Exception {
        // Arguments are expected in the order section page, localize flag, generation page; the
        // Boolean is unboxed, so a null second element throws.
        pzGenerateLayoutGroupHTML08_01_01((com.lanritec.belvarex.pub.clipboard.ClipboardPage)
            aArgs[0], (Boolean) aArgs[1], (com.lanritec.belvarex.pub.clipboard.ClipboardPage) aArgs[2]);
        return null;
    }


public static final void pzGenerateLayoutGroupHTML08_01_01 (ClipboardPage aSectionPage, boolean bLocalize, ClipboardPage pyGenJava)
{
	PRThread thrHandle = ThreadContainer.get();
	thrHandle.getPublicAPI();
	IAssemblyStreamSupport assembler=null;
	if(pyGenJava != null)
		assembler=(IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
	// The repeat flag lives on the parent of the section page, so the section page must have a
	// parent.
	boolean isRepeatLayoutGroup = aSectionPage.getParentPage().getBoolean("pyIsRepeatLayoutGroup");
	// Both branches read pyGenJava directly, so callers must pass a non-null generation page here.
	if(isRepeatLayoutGroup) {
		IAssemblyStreamSupport oFUA = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
        // The localize flag is wrapped in an Object array as the trailing options argument; the
        // dynamic variant takes one extra leading argument, passed as null.
        oFUA.getUIAssembly().assembleDynamicLayoutGroup(null, aSectionPage,pyGenJava,new Object[] {Boolean.valueOf(bLocalize)});
	}
	else {
		IAssemblyStreamSupport oFUA = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
        oFUA.getUIAssembly().assembleLayoutGroup(aSectionPage,pyGenJava,new Object[] {Boolean.valueOf(bLocalize)});
	}
}
	private static final String[] pzMetadataString = {
					"pzGenerateLayoutGroupHTML",
					"RULE-UTILITY-FUNCTION HARNESS PZGENERATELAYOUTGROUPHTML #20180713T133339.802 GMT",
					"08-01-01",
					"20180713T133339.802 GMT",
					"Pega-UIEngine",
					"Final"
};


	@Override
	public final String[] pzGetMetaData() { return pzMetadataString; }
	/**
	 * Builds a new two-element array from metadata entries 4 and 2, in that order.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] {pzMetadataString[4],pzMetadataString[2]};
	}
}
