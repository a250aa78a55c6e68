/*
 * Declares the high-availability operations of a node: handling quiesce pulses, sending quiesce
 * requests to other nodes, completing a quiesce, reporting quiesce and cluster-upgrade state, and
 * noting clipboard page changes. As an interface it holds no state, and any required order of
 * calls is left to implementations.
 */
package com.lanritec.belvarex.priv.session;

import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public abstract interface IPegaHighAvailabilityUtils {
  public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion
      .register("$Id: IPegaHighAvailabilityUtils.java 0 2019-10-10 14:59:50Z - $");

  public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";

  public abstract void handleQuiesceSystemPulse(String pulsePayload);

  public abstract void completeQuiesce();

  /**
   * Targets the listed node ids with one pulse mode; bForceQuiesce is passed through for the
   * implementation to act on.
   */
  public abstract void quiesceRequestToNodes(String[] acNodeIDList, PegaNode.QreqPulseMode qreqMode, boolean bForceQuiesce);

  public abstract int getActiveNonQuiesceAdminUserCount();

  public abstract boolean isInQuiesceState();

  public abstract boolean isClusterUpgrading();

  public abstract boolean isZeroDowntimeUpgrade();

  public abstract void setClusterUpgrading(boolean bUpgradeClusterState);

  public abstract boolean isPatchUpgradeInProgress();

  public void noteChange(ClipboardPage cp);

}
