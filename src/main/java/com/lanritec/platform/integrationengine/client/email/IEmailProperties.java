/*
 * Base contract for sender and receiver property sets. Implementations must resolve their
 * references against a PRThread. The default method turns a clipboard list of name/value pages
 * into a map of advanced settings.
 */
package com.lanritec.platform.integrationengine.client.email;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public interface IEmailProperties {
  String PY_PROPERTIES = "pyProperties";
  String PY_SETTING_NAME = "pyName";
  String PY_SETTING_VALUE = "pyValue";

  void resolveReferences(PRThread thread);

  /**
   * Returns a new map in every case, which is empty when the page or its pyProperties list is
   * absent. If two entries share the same pyName, the later entry overwrites the earlier one.
   */
  default Map<String, String> getAdvancedProps(ClipboardPage customPropsPage) {
    Map<String, String> advancedProps = new HashMap<>();

    if (customPropsPage != null)
    {
      ClipboardProperty listProp = customPropsPage.getProperty(PY_PROPERTIES);

      if (listProp != null)
      {
        Iterator advProperties = listProp.iterator();
        while (advProperties.hasNext())
        {
          ClipboardProperty curr = (ClipboardProperty)advProperties.next();
          advancedProps.put(curr.getPageValue().getString("pyName"), curr.getPageValue().getString("pyValue"));
        }
      }
    }
    return advancedProps;
  }
}
