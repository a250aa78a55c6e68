/*
 * Builds the closeContainer event action and, ahead of it, a server request that submits the modal
 * flow action. In runtime mode (no pyGenJava and a non-null pzAuto) it registers
 * SubmitModalFlowAction with the primary page name, the NewTaskStatus parameter as
 * ModalActionName, and an empty actionName. In every other case it writes equivalent Java source
 * through the assembler inside a brace block, and that block is closed only after the
 * closeContainer text.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.runtime.IActionRequest;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * This activity generates a client-side JavaScript event-action when some type of event occurs
 * on a control and cause closing the container flow.  You must not edit this method to change its
 * actions.
 */
public class pzActionCloseContainer_080101_6201069457274688452 extends pega_uiengine_pzcontrol implements Function
{
  static final private LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

  public Object invoke(Object[] oParams) throws Exception
  {
	// oParams holds the navigation flag, the generation page and the runtime in that order, and
	// index 0 must not be null when it is unboxed.
	pzActionCloseContainer08_01_01((Boolean)oParams[0], (ClipboardPage)oParams[1], (IAutoStreamRuntime)oParams[2]);
    return null;
  }

  /**
   * This activity generates a client-side JavaScript event-action when some type of event occurs
   * on a control and causes closing the container.
   * @param pyGenJava : Clipboard page used with Rule-HTML-Property for inversion methods
   */
  public static final void pzActionCloseContainer08_01_01 (
														   boolean bIsNavigationAction,
														   ClipboardPage pyGenJava,
														   IAutoStreamRuntime pzAuto
														   )
  {
    FirstUseAssembler assembler = null;
    boolean isRunTime = true;

    if (pyGenJava != null){
		assembler = (FirstUseAssembler) pyGenJava.getObject("pyFUAInstance");
		isRunTime = false;
	}

    // If pyGenJava and pzAuto are both null, control reaches the generation branch with a null
    // assembler.
    if (isRunTime && pzAuto != null) {
    	PublicAPI tools = null;
    	PRThread thisThread = ThreadContainer.get();
    	// tools stays null when no thread context is bound.
    	if (thisThread != null)
			tools = thisThread.getPublicAPI();
		IActionRequest actionRequest = pzAuto.getActionRequest();
	    actionRequest.registerFixedParameter("pyActivity", "SubmitModalFlowAction");
		// Both values are read by name from the current parameters, and NewTaskStatus is forwarded
		// under the name ModalActionName.
		String primaryPage = tools.getParamValue("pzPrimaryPageName");
		actionRequest.registerFixedParameter("pzPrimaryPageName",primaryPage);
		String ModalActionName = tools.getParamValue("NewTaskStatus");
		actionRequest.registerFixedParameter("ModalActionName", ModalActionName);
		actionRequest.registerFixedParameter("actionName", "");
	    pzAuto.registerActionRequest(actionRequest);
    }else{
      // This opening brace is matched by the conditional append at the end, so the closeContainer
      // text falls inside the generated block.
      pzActionAppendln("{", assembler, false, false);
      pzActionAppendln("com.lanritec.belvarex.priv.runtime.IActionRequest actionRequest = pzAuto.getActionRequest();", assembler, true, false);
      pzActionAppendln("actionRequest.registerFixedParameter(\"pyActivity\", \"SubmitModalFlowAction\");", assembler, false, false);
      pzActionAppendln("String primaryPage = tools.getParamValue(\"pzPrimaryPageName\");", assembler, false, false);
      pzActionAppendln("actionRequest.registerFixedParameter(\"pzPrimaryPageName\",primaryPage);", assembler, false, false);
      pzActionAppendln("String ModalActionName = tools.getParamValue(\"NewTaskStatus\");", assembler, false, false);
      pzActionAppendln("actionRequest.registerFixedParameter(\"ModalActionName\", ModalActionName);", assembler, false, false);
      pzActionAppendln("actionRequest.registerFixedParameter(\"actionName\", \"\");", assembler, false, false);
      pzActionAppendln("pzAuto.registerActionRequest(actionRequest);",assembler, false, false);
    }

    // This is appended in both modes, for example ["closeContainer",[":event"] with its outer
    // bracket left open.
    pzActionAppendConstant("[\"closeContainer\",[\":event\"]", assembler);

    if (bIsNavigationAction)
		pzActionAppendConstant("]", assembler);
    // Runtime mode opened no block, so only generation mode needs the closing brace.
    if (!isRunTime)
      pzActionAppendln("}", assembler, false, true);
  }

  /**
   * Entries 2 and 4 feed getRuleSetForUnqualifiedVersion.
   */
  private static final String[] pzMetadataString = { "pzActionCloseContainer", "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONCLOSECONTAINER--(BOOLEAN6B602F7DF1B1291F08F65DCCD1AA9BC2 #20180713T133343.012 GMT", "08-01-01", "20180713T133343.012 GMT", "Pega-UIEngine", "Final" };

  final public String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Returns a new array of entry 4 then entry 2, while pzGetMetaData hands out the shared array.
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
