/*
 * Declares, without code of its own, what a high-availability helper offers: handling a quiesce
 * pulse, completing quiesce, sending quiesce requests to named nodes, counting active admin users
 * not in quiesce, and reading or setting cluster-upgrade state.
 */
package com.lanritec.belvarex.priv.session;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface IPegaHighAvailabilityUtils {
	String VERSION = ModuleVersion.register("$Id: IPegaHighAvailabilityUtils.java 93454 2014-06-13 15:14:11Z ChrisTaylor $");

	public void handleQuiesceSystemPulse(String reason);
	public void completeQuiesce();
	public void quiesceRequestToNodes(String[] aNodes, PegaNode.QreqPulseMode aPulseMode, boolean aFailNodeRequest);
    public int getActiveNonQuiesceAdminUserCount();
    public boolean isInQuiesceState();
    public boolean isClusterUpgrading();
    public void setClusterUpgrading(boolean aClusterUpgrading);
    public boolean isZeroDowntimeUpgrade();
    public void noteChange(final ClipboardPage aParam);
}
