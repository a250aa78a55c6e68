/*
 * Declares two requestor services for other modules: putting an activity and its parameters on a
 * batch requestor's queue so that it runs there later rather than now, and telling whether the
 * node's system is multi-tenant.
 */
package com.lanritec.belvarex.session.external.async;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * Requestor services for the platform's modules: background work on a batch requestor, and the
 * kind of system the node belongs to.
 */
public interface IRequestorUtils
{
  public static final String VERSION = ModuleVersion.register("$Id: IRequestorUtils.java $");

  /** Queues the activity of the class, with the parameters, on a batch requestor. */
  public void queueBatchActivity(String aClassName, String aActivityName, ParameterPage aParameters);

  /** Whether the node runs a multi-tenant system. */
  public boolean isMultiTenantEnvironment();
}
