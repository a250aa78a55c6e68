/*
 * Declares a single check that evaluates a When rule, taking the public API handle, a parameter
 * map, a context page and an int flavor, and returning true or false.
 */
package com.lanritec.belvarex.exec.external.declare.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

public interface ChainingEngineUtil
{
  /**
   * Set once, when the interface is first initialized.
   */
  String VERSION = ModuleVersion.register("$Id: ChainingEngineUtil.java 28680 2012-06-04 11:39:03Z DeveloperA $");

  /**
   * Evaluates the When rule.
   */
  public boolean evaluateWhen(PublicAPI pubapi, StringMap params, ClipboardPage pageContext, int flavor);
}
