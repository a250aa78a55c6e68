package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.List;

/**
 * This activity generates a client-side JavaScript event-action when some type of event occurs
 * on a control and causes the creation of a new work item.  You must not edit this method to
 * change its actions.
 */
public class pzActionCreateNewWork_080101_1701686638412976377 extends pega_uiengine_pzcontrol implements Function
{
  static final private LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

  public Object invoke(Object[] oParams) throws Exception
  {
    // The eight positional arguments must keep this order and these types. propRefList is cast to
    // a raw List without checking its elements.
    pzActionCreateNewWork08_01_01((ClipboardPage)oParams[0],
                                  (ClipboardPage)oParams[1],
                                  (Boolean)oParams[2],
                                  (Boolean)oParams[3],
                                  (Boolean)oParams[4],
                                  (List)oParams[5],
                                  (IAutoStreamRuntime)oParams[6],
                                  (ClipboardPage)oParams[7]);
    return null;
  }

  /**
   * This activity generates a client-side JavaScript event-action when some type of event occurs
   * on a control and causes the creation of a new work item.
   * @param cellPage : Clipboard page or step page containing the Rule-UI-Cell that has a Rule-HTML-Template
   * @param pzAuto : IAutoStreamRuntime -- the autostreamApi for runtime scenario otherwise null
   * @param pyGenJava : Clipboard page used with Rule-HTML-Property for inversion methods
   */
  public static final void pzActionCreateNewWork08_01_01 (ClipboardPage pgActionAPI,
                                                          ClipboardPage cellPage,
                                                          boolean bIsRowAction,
                                                          boolean bIsGrid,
                                                          boolean bIsNavigationAction,
                                                          List propRefList,
                                                          IAutoStreamRuntime pzAuto,
                                                          ClipboardPage pyGenJava
                                                          )
  {
    // Passes through to the shared pzActionCreateNewWork with a null final argument. All
    // JavaScript and request handling happens there.
    pzActionCreateNewWork(pgActionAPI, cellPage, bIsRowAction, bIsGrid, bIsNavigationAction, propRefList, pzAuto, pyGenJava, null);
  }

  private static final String[] pzMetadataString = { "pzActionCreateNewWork", "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONCREATENEWWORK--(CLIPBOAR1E371E9A28375520C0912FDC620D5BE6 #20180713T133343.026 GMT", "08-01-01", "20180713T133343.026 GMT", "Pega-UIEngine", "Final" };

  final public String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Returns the ruleset name and version, taken from slots 4 and 2 of the metadata.
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
