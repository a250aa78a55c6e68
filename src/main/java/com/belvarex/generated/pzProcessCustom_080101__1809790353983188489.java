/*
 * Records that this function was used, then passes every entry of the node page's pyParameters
 * list to the inherited reference helpers, followed by the page's pyFunctionName. One target page
 * expression is built for each parameter. Values go through pzAddReferenceValueForCustom and names
 * through plain pzAddReferenceValue. invoke unpacks three positional arguments and returns null.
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

public class pzProcessCustom_080101__1809790353983188489 extends pega_uiengine_navigationfua implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_navigationfua.class);

  public Object invoke(Object[] aArgs) throws Exception
  {
    pzProcessCustom08_01_01((ClipboardPage)aArgs[0], (FirstUseAssembler)aArgs[1], (String)aArgs[2]);

    return null;
  }

  public static final void pzProcessCustom08_01_01(ClipboardPage nodePage, FirstUseAssembler fua, String pageName)
  {
    StringMap instanceKeys = new HashStringMap();
    instanceKeys.putString("pxObjClass", "Rule-Utility-Function");
    instanceKeys.putString("pyLibraryName", "NavigationFUA");
    instanceKeys.putString("pyFunctionName", "pzProcessCustom");

    fua.noteInstanceUsed(instanceKeys);
    ClipboardProperty params = nodePage.getProperty("pyParameters");
    Iterator iter = params.iterator();
    ClipboardProperty param = null;
    String value = null;
    String name = null;
    int i = 0;
    while (iter.hasNext()) {
      // Indexes are 1-based, so the first parameter is addressed with getPageValue(1).
      i++;
      param = (ClipboardProperty)iter.next();
      name = param.getStringValue("pyName");
      value = param.getStringValue("pyValue");
      // Literal keywords are passed as script values rather than strings
      if (("null".equalsIgnoreCase(value)) || ("true".equalsIgnoreCase(value)) || ("false".equalsIgnoreCase(value)))
      {
        value = "script:" + value;
      }
      pzAddReferenceValueForCustom(pageName + ".getProperty(\"pyParameters\").getPageValue(" + i + ")", "pyValue", value, fua, false);

      pzAddReferenceValue(pageName + ".getProperty(\"pyParameters\").getPageValue(" + i + ")", "pyName", name, fua, false);
    }

    // The function name is emitted after all parameters, through the same custom helper used for
    // values.
    String strFunctionName = nodePage.getString("pyFunctionName");
    pzAddReferenceValueForCustom(pageName, "pyFunctionName", strFunctionName, fua, false);
  }

  private static final String[] pzMetadataString = { "pzProcessCustom", "RULE-UTILITY-FUNCTION NAVIGATIONFUA PZPROCESSCUSTOM #20180713T133341.621 GMT", "08-01-01", "20180713T133341.621 GMT", "Pega-UIEngine", "Final" };

  public final String[] pzGetMetaData() {
    return pzMetadataString; } 
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
