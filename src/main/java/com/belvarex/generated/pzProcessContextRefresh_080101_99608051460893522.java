/*
 * Records that this function was used, then passes each context-refresh setting of a navigation
 * node page to the inherited pzAddReferenceValue helpers. Each call pairs a target page expression
 * with a property name and the node's value. Plain settings refer directly to pageName. The
 * pre-data-transform name and every activity and data-transform parameter use a longer expression,
 * built by appending getter calls to pageName. Parameter values go through the Encoded variant,
 * while names and classes do not; invoke only unpacks three positional arguments and returns null.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;

public class pzProcessContextRefresh_080101_99608051460893522 extends pega_uiengine_navigationfua implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_navigationfua.class);

  public Object invoke(Object[] aArgs) throws Exception
  {
    pzProcessContextRefresh08_01_01((ClipboardPage)aArgs[0], (FirstUseAssembler)aArgs[1], (String)aArgs[2]);

    return null;
  }

  public static final void pzProcessContextRefresh08_01_01(ClipboardPage nodePage, FirstUseAssembler fua, String pageName)
  {
    StringMap instanceKeys = new HashStringMap();
    instanceKeys.putString("pxObjClass", "Rule-Utility-Function");
    instanceKeys.putString("pyLibraryName", "NavigationFUA");
    instanceKeys.putString("pyFunctionName", "pzProcessContextRefresh");

    fua.noteInstanceUsed(instanceKeys);

    // The final flag is false here and in every other helper call in this method.
    pzAddReferenceValue(pageName, "pyTarget", nodePage.getString("pyTarget"), fua, false);

    pzAddReferenceValue(pageName, "pyUsingPage", nodePage.getString("pyUsingPage"), fua, false);

    pzAddReferenceValue(pageName, "pyActivity", nodePage.getString("pyActivity"), fua, false);

    pzAddReferenceValue(pageName, "pySection", nodePage.getString("pySection"), fua, false);

    pzAddReferenceValue(pageName, "pyDisableSubmit", nodePage.getString("pyDisableSubmit"), fua, false);

    // The first argument is script text that names the nested page, not a page object; the value
    // itself is read from the node's pre-data-transform page.
    pzAddReferenceValue(pageName + ".getProperty(\"pyPreDataTransform\").getPageValue()", "pyName", nodePage.getProperty("pyPreDataTransform").getPageValue().getString("pyName"), fua, false);

    ClipboardProperty params = nodePage.getProperty("pyActivityParams");
    // Without activity parameters this block is skipped, but the data-transform parameters below
    // are still processed.
    if (params != null) {
      Iterator iter = params.iterator();
      ClipboardProperty param = null;
      int i = 0;
      while (iter.hasNext()) {
        // The counter is incremented before use, so indexes in the emitted expressions start at 1;
        // three parameters give 1, 2 and 3.
        i++;
        param = (ClipboardProperty)iter.next();
        // For index 2 the target expression is pageName followed by
        // .getProperty("pyActivityParameters").getPageValue(2).
        pzAddReferenceValueEncoded(pageName + ".getProperty(\"pyActivityParameters\").getPageValue(" + i + ")", "pyValue", param.getStringValue("pyValue"), fua, false);

        pzAddReferenceValue(pageName + ".getProperty(\"pyActivityParameters\").getPageValue(" + i + ")", "pyName", param.getStringValue("pyName"), fua, false);

        pzAddReferenceValue(pageName + ".getProperty(\"pyActivityParameters\").getPageValue(" + i + ")", "pxObjClass", param.getStringValue("pxObjClass"), fua, false);
      }

    }

    ClipboardProperty dtParams = nodePage.getPage("pyPreDataTransform").getProperty("pyDataTransformParams");
    if (dtParams != null) {
      Iterator dtIter = dtParams.iterator();
      ClipboardProperty dtParam = null;
      int j = 0;
      while (dtIter.hasNext()) {
        // This uses the same 1-based numbering as the activity loop, starting again at 1 for
        // data-transform parameters.
        j++;
        dtParam = (ClipboardProperty)dtIter.next();
        pzAddReferenceValueEncoded(pageName + ".getPage(\"pyPreDataTransform\").getProperty(\"pyDataTransformParams\").getPageValue(" + j + ")", "pyValue", dtParam.getStringValue("pyValue"), fua, false);

        pzAddReferenceValue(pageName + ".getPage(\"pyPreDataTransform\").getProperty(\"pyDataTransformParams\").getPageValue(" + j + ")", "pyName", dtParam.getStringValue("pyName"), fua, false);
      }
    }
  }

  /**
   * Fixed identity strings returned by pzGetMetaData; entries at index 4 and 2 feed
   * getRuleSetForUnqualifiedVersion.
   */
  private static final String[] pzMetadataString = { "pzProcessContextRefresh", "RULE-UTILITY-FUNCTION NAVIGATIONFUA PZPROCESSCONTEXTREFRESH #20180713T133341.611 GMT", "08-01-01", "20180713T133341.611 GMT", "Pega-UIEngine", "Final" };

  public final String[] pzGetMetaData() {
    return pzMetadataString; } 
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
