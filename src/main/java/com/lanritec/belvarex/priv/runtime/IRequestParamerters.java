/*
 * Extends IValidateRequestParameter. Unlike the client and enumerated variants, registerParameter
 * and removeParameter here return void, and removeIfMatches takes a second String and an
 * ignoreCase flag.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IRequestParamerters extends IValidateRequestParameter
{
  public final static String VERSION = ModuleVersion.register("$Id: IRequestParamerters.java 0 2019-10-10 14:59:49Z - $");

  public void registerParameter(String name , Object value);

  public void removeParameter(String name);

  public boolean removeIfMatches(String name, String nameRegExpr, boolean ignoreCase);
}
