/*
 * Extends IValidateRequestParameter with name-and-value registration that returns a String and
 * removal by name that returns a boolean. It also adds removeIfMatches, which takes a value String
 * and an isEnumerated flag.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IRequestEnumeratedParameters extends IValidateRequestParameter
{
  public final static String VERSION = ModuleVersion.register("$Id: IRequestEnumeratedParameters.java 0 2019-10-10 14:59:49Z - $");

  public String registerParameter(String parameterName , Object parameterValue);

  public boolean removeParameter(String parameterName);

  public boolean removeIfMatches(String parameterName, String parameterValue, boolean isEnumerated);
}
