/*
 * Contract for running a Runnable through executeOnMaster with a PublicAPI context.
 */
package com.lanritec.dsm.dnode.api.aggregation.service.internal;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface MasterNodeExecutor {
  public void executeOnMaster(PublicAPI ixn, Runnable operation);
}
