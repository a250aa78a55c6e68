/*
 * Extends IValidateRequestParameter with registration of a single parameter String, which returns
 * a String, and removal by name, which returns a boolean.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IRequestClientParameters extends IValidateRequestParameter
{
  public final static String VERSION = ModuleVersion.register("$Id: IRequestClientParameters.java 0 2019-10-10 14:59:49Z - $");

  public String registerParameter(String parameter);

  public boolean removeParameter(String parameterName);
}
