/*
 * Declares what a ShowMe hook supplies: a check against an executable, a test of whether to run
 * for given parameters, stream values and resource key, its stream keys, a builder condition
 * string, and the call that writes its output for a clipboard property to a Writer.
 */
package com.lanritec.belvarex.generation.external.stream.runtime.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

import java.io.Writer;
import java.util.Map;

public interface ShowMe
{
  public final static String VERSION = ModuleVersion.register("$Id: ShowMe.java 28680 2012-06-04 11:39:03Z DevUserOne $");

  abstract void doShowMe(final PegaStreamAPI api, final ClipboardProperty parentProp, final Object resourceKey, final Writer writer);
  
  abstract StringMap getStreamKeys();
  
  abstract boolean isEnabled(IExecutable exec);
  
  abstract String getInlinedConditionForBuilder();

  /**
   * It has no abstract keyword, but like the other methods here it is implicitly abstract.
   */
  boolean shouldShowMeBePerformed(Map parameterPage, Map<String, String> streamValues, Object resourceKey, PegaStreamAPI api);
}
