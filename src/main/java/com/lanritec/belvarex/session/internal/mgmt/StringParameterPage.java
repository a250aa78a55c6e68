/*
 * A ParameterPage whose putParamValue stores each string value directly in the page's content map
 * under its name.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public class StringParameterPage extends ParameterPage
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public void putParamValue(String aName, String aValue)
  {
    getContent().put(aName, aValue);
  }
  
}
