/*
 * Contract for running an external action rule picked by a key map against a context page with
 * input parameters; CachedExternalRuleExecutor implements it.
 */
package com.lanritec.decision.dsm.strategy;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;

public interface ExternalRuleExecutor {

  /** The Constant COPYRIGHT. */
  public static final String COPYRIGHT = "Copyright (c) 2013  Example Software Ltd.";

  /** The Constant VERSION. */
  public static final String VERSION =
      ModuleVersion.register("$Id: ExternalRuleExecutor.java 0 2019-10-10 14:59:39Z - $");

  void doAction(final StringMap keys, final ClipboardPage actionContext,
      final ParameterPage aInputParameterPage);

}
