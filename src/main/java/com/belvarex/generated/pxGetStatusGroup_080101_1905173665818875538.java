package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * <p>Rule definition: RULE-UTILITY-FUNCTION:WORKUTILITIES:PXGETSTATUSGROUP (#20180713T133139.395 GMT)</p>
 * <p>Function Rule PXGETSTATUSGROUP calculates the current stage
 * of the case from the operator's point of view for UI
 * display. It asks the case type for the current milestone and returns it;
 * if no milestone is known, it returns the .pyStatusGroup property of the case primary
 * page.</p>
 *
 */
public class pxGetStatusGroup_080101_1905173665818875538 extends pega_processengine_workutilities implements Function
{

  private static final LogHelper oLog =
    new LogHelper(pega_processengine_workutilities.class);

  /**
   * This version is aware of case phases
   *
   * @throws Exception
   */
    public Object invoke(Object[] aArgs) throws Exception
    {
        String pzReturnValue = pxGetStatusGroup08_01_01((ClipboardProperty)aArgs[0]);

        return pzReturnValue;
    }

  /**
   * <p>Default implementation of function.</p>
   *
   * @param aNewStatus - ClipboardProperty, not used by this implementation

   */
  public static final String pxGetStatusGroup08_01_01(ClipboardProperty aNewStatus)
  {
    // Get the current thread
    PRThread thread = ThreadContainer.get();
    // Returns an empty string rather than failing when there is no thread or PublicAPI.
    if (thread == null) { return ""; }
    PublicAPI tools = thread.getPublicAPI();
    if (tools == null) { return ""; }

    // First, call the activity to obtain the current phase
    StringMap keys = new HashStringMap();
    keys.putString("pxObjClass", "Rule-Obj-CaseType");
    keys.putString("pyPurpose", "pyDefault");
    ParameterPage pp = new ParameterPage();
    pp.putString("pyCaseTypePurpose", "GETMILESTONE");



    try {
      // The case-type action writes its result into the parameter page, so CurrentMilestone is
      // read from pp afterwards.
      tools.doAction(keys, tools.getPrimaryPage(), pp);
      String sMilestone = pp.getString("CurrentMilestone");

      if (!"".equals(sMilestone)) {
        return sMilestone;
      }

      // Milestone unknown so return .pyStatusGroup
      return tools.getPrimaryPage().getString(".pyStatusGroup");
    }
    catch (RuleNotFoundException e) {
      // Without a case-type rule, the step failure is backed out so the caller's status stays
      // clean before falling back to .pyStatusGroup.
      tools.getStepStatus().backoutWorst();
      return tools.getPrimaryPage().getString(".pyStatusGroup");
    }

  }


  private static final String[] pzMetadataString = {
    "pxGetStatusGroup",
    "RULE-UTILITY-FUNCTION WORKUTILITIES PXGETSTATUSGROUP #20180713T133139.395 GMT",
    "08-01-01",
    "20180713T133139.395 GMT",
    "Pega-ProcessEngine",
    "Final"
  };

  /* (non-Javadoc)
   * @see Function#pzGetMetaData()
   */
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  /* (non-Javadoc)
   * @see Function#getRuleSetForUnqualifiedVersion()
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }
}
