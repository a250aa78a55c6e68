/*
 * Fills gaps on a service's parameter page by walking the activity's parameter rows once and
 * putting an empty value of the declared kind under each output name not yet present. The class
 * holds no state; the one static method only reads the parameter rows and writes to the given
 * page, creating any new pages through the given thread.
 */
package com.lanritec.belvarex.integration.engine.internal;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Mapping helpers of services whose activity is an automation (pyServiceActivityType
 * "Automation"). Automation outputs are read back by the response mapping whether or not the
 * automation set them, so every output parameter is defined on the parameter page before the
 * automation runs.
 */
public final class AutomationMappingUtils
{
  private AutomationMappingUtils()
  {
  }

  /**
   * Defines each output parameter of the activity parameter list (pyInOut "OUT", named by
   * pyParameterName) that the parameter page does not hold yet: a new page of its pyPageClass for
   * a Page, an empty list (the pxResults of a Code-Pega-List page) for a Page List, an empty value
   * otherwise (pyAutomationParamType tells the kind).
   */
  public static void defaultAllOutParameters(IPRThread aThread, ParameterPage aParamPage, ClipboardProperty aActivityParams)
  {
    // A missing parameter list means there is nothing to define, so the page is left as it is.
    if (aActivityParams == null) {
      return;
    }
    int count = aActivityParams.size();
    // The rows are read from position 1 through size inclusive, which is how this list is indexed
    // here.
    for (int i = 1; i <= count; i++) {
      ClipboardPage param = aActivityParams.getPageValue(i);
      String name = param.getString("pyParameterName");
      // Rows without a name, rows whose direction is anything but "OUT" (so "IN" and "INOUT" are
      // skipped) and names already on the page are passed over, so a value the caller set is never
      // replaced.
      if (name.length() == 0 || !"OUT".equalsIgnoreCase(param.getString("pyInOut")) || aParamPage.isDefined(name)) {
        continue;
      }
      String type = param.getString("pyAutomationParamType");
      // The type test ignores case, and any type other than the page kinds, including a blank one,
      // falls through to an empty string.
      if ("Page".equalsIgnoreCase(type)) {
        aParamPage.putPage(name, aThread.createPage(param.getString("pyPageClass"), null));
      }
      else if ("Page List".equalsIgnoreCase(type) || "PageList".equalsIgnoreCase(type)) {
        // Both spellings of the list type are accepted; the list is the pxResults property of a
        // fresh Code-Pega-List page, so it is a real, empty page-list property.
        aParamPage.putPageList(name, aThread.createPage("Code-Pega-List", null).getProperty("pxResults"));
      }
      else {
        aParamPage.putString(name, "");
      }
    }
  }
}
