/*
 * Builds the client-side event-action text for a Cancel: first a setUserStart entry carrying
 * CANCEL, then a doClose entry that carries the ignoreDirty flag. It also arranges a server
 * request that runs doClose. When pyGenJava is null the method is in runtime mode and registers
 * that request directly on the current thread's auto-stream runtime. Otherwise it writes
 * equivalent Java source through the page's FirstUseAssembler, wrapped in its own brace block.
 * invoke adapts the generic Function call to the typed static method.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.runtime.IActionRequest;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * This activity generates a client-side JavaScript event-action when some type of event occurs
 * on a control and causes a Cancel action.  You must not edit this method to change its
 * actions.
 */
public class pzActionCancel_080101__6739269832066135485 extends pega_uiengine_pzcontrol implements Function
{
  static final private LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

  public Object invoke(Object[] oParams) throws Exception
  {
    // oParams must hold five entries in this order, and indexes 1 and 2 are unboxed to boolean, so
    // those two must not be null.
    pzActionCancel08_01_01((ClipboardPage)oParams[0],
                           (Boolean)oParams[1],
                           (Boolean)oParams[2],
                           (ClipboardPage)oParams[3],
                            (StringBuffer)oParams[4]);
    return null;
  }

  /**
   * This activity generates a client-side JavaScript event-action when some type of event occurs
   * on a control and causes a Cancel action.
   * @param ignoreDirty : Boolean
   * @param pyGenJava : Clipboard page used with Rule-HTML-Property for inversion methods
   * @param conditionBuffer : Public facing StringBuffer used to represent the line by line JS return code
   */
  public static final void pzActionCancel08_01_01 (ClipboardPage pgActionAPI,
                                                   boolean ignoreDirty,
                                                   boolean bIsNavigationAction,
                                                   ClipboardPage pyGenJava, 
                                                   StringBuffer conditionBuffer
                                                   )
  {
    FirstUseAssembler assembler = null;

    PRThread thrHandle = ThreadContainer.get();
    PublicAPI tools = thrHandle.getPublicAPI();
    // Runtime mode is the default and is switched off only when a generation page is supplied.
    boolean isRunTime = true;
	
    if (pyGenJava != null){
      assembler = (FirstUseAssembler) pyGenJava.getObject("pyFUAInstance");
      isRunTime = false;
    } 

    // The mobile transition is written before the action text so that it comes first in the
    // output.
    pzSetMobileTransition(pgActionAPI, pyGenJava, conditionBuffer);
    // With ignoreDirty true this appends ["setUserStart",["CANCEL"]],["doClose",[":event", null,
    // null, true] and leaves the doClose entry's outer bracket open.
    pzActionAppendConstant("[\"setUserStart\",[\"CANCEL\"]],[\"doClose\",[\":event\", null, null, "+ignoreDirty+"]", assembler);

    // Only navigation actions close the doClose entry here; otherwise the bracket stays open in
    // the appended text.
    if (bIsNavigationAction)
    	pzActionAppendConstant("]", assembler);

    if(isRunTime){
      // This cast requires the PublicAPI implementation to also be a PegaStreamAPI.
      IAutoStreamRuntime pzAuto = ((PegaStreamAPI)tools).getAutoStreamRuntime();
      IActionRequest actionRequest = pzAuto.getActionRequest();
      actionRequest.registerFixedParameter("pyActivity", "doClose");
      // A missing primary page becomes an empty name, which the next check uses to skip
      // registering pzPrimaryPageName.
      String primaryPageName = tools.getPrimaryPage()==null?"":tools.getPrimaryPage().getName();
      if(!primaryPageName.isEmpty())
        actionRequest.registerFixedParameter("pzPrimaryPageName", primaryPageName);
      actionRequest.registerClientParameter("retainLock");
      pzAuto.registerActionRequest(actionRequest);
    }else{
      // The generated block relies on variables named pzAuto and tools being in scope where it is
      // inserted, and it registers pzPrimaryPageName even when the name is empty.
      pzActionAppendln("{", assembler, false, false);
      pzActionAppendln("com.lanritec.belvarex.priv.runtime.IActionRequest actionRequest = pzAuto.getActionRequest();", assembler, true, false);
      pzActionAppendln("actionRequest.registerFixedParameter(\"pyActivity\", \"doClose\");", assembler, false, false);
      pzActionAppendln("actionRequest.registerClientParameter(\"retainLock\");", assembler, false, false);
      pzActionAppendln("String primaryPageName = tools.getPrimaryPage()==null?\"\":tools.getPrimaryPage().getName();",assembler, false, false);
      pzActionAppendln("actionRequest.registerFixedParameter(\"pzPrimaryPageName\", primaryPageName);", assembler, false, false);
      pzActionAppendln("pzAuto.registerActionRequest(actionRequest);",assembler, false, false);
      pzActionAppendln("}", assembler, false, true);
    }
  }

  /**
   * Entries 2 and 4 are read by getRuleSetForUnqualifiedVersion.
   */
  private static final String[] pzMetadataString = { "pzActionCancel", "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONCANCEL--(CLIPBOARDPAGE,B7B07D7849989BE5A2CC9C2D808EBDE5C #20180713T133343.000 GMT", "08-01-01", "20180713T133343.000 GMT", "Pega-UIEngine", "Final" };

  final public String[] pzGetMetaData()
  {
    // Returns the shared array itself rather than a copy.
    return pzMetadataString;
  }
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a new two-element array each call, with entry 4 first and entry 2 second.
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
