/*
 * Drives the local node's quiesce and cluster-upgrade state for a management bean, through the
 * IPRNode that node() fetches from the session's node container on each call. The quiesce
 * operations act first and then report the node's quiesce state inside an element named after the
 * operation. Counters and flags are returned in their String.valueOf form. The two guarded entry
 * points throw UnsupportedOperationException before changing anything when an argument asks for
 * what the node cannot do.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

/**
 * Operations of the HighAvailabilityManagement bean on this node: quiesce (begin, cancel and the
 * users it waits for), the cluster upgrade state and background processing at the next start.
 */
public class HighAvailabilityManagementAPI extends ManagementAPIHelper
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  private static final String HIGH_AVAILABILITY = "HighAvailability";

  /**
   * Begins the quiesce of this node in the drain strategy it is configured with
   * (session/ha/quiesce/strategy, immediateDrain or slowDrain). A quiesce type other than that
   * strategy cannot be honoured: the node sets its strategy once, at start.
   */
  public static String beginQuiesce(String aQuiesceType)
  {
    // The configured strategy is turned into text so it can be compared with the requested type,
    // ignoring case. A null or empty type means "use the configured one". For example, with
    // strategy slowDrain, the requests "SLOWDRAIN", "" and null all go ahead, while
    // "immediateDrain" throws.
    String strategy = String.valueOf(node().getQuiesceDrainStrategyMode());
    if (aQuiesceType != null && aQuiesceType.length() > 0 && !aQuiesceType.equalsIgnoreCase(strategy))
    {
      throw new UnsupportedOperationException("beginQuiesce: this node drains in its configured strategy " + strategy
        + " (session/ha/quiesce/strategy); switching to " + aQuiesceType + " while it runs is held by no part of the engine");
    }
    return beginQuiesce();
  }

  public static String beginQuiesce()
  {
    node().beginQuiesce(true);
    // The reply is read after the node call returns, so it shows the state the node reports once
    // the quiesce has been started.
    return quiesceState("beginQuiesce");
  }

  public static String cancelQuiesce()
  {
    node().cancelQuiesce(true);
    // As with beginQuiesce, the state is read after the cancel, so the reply reflects the node's
    // state after the call.
    return quiesceState("cancelQuiesce");
  }

  public static String getActiveNonQuiesceAdminUserCount()
  {
    return String.valueOf(node().getActiveNonQuiesceAdminUserCount());
  }

  public static String isClusterUpgrading()
  {
    return String.valueOf(node().isClusterUpgrading());
  }

  /**
   * Notes that the cluster is being upgraded, or no longer. Whether the upgrade is a zero
   * downtime one is the dynamic system setting Pega-Engine ZeroDowntimeUpgradeInProgress, which no
   * part of the engine writes from here: a flag differing from it fails.
   */
  public static String setClusterUpgrading(Boolean upgrading, Boolean zeroDowntimeUpgrade)
  {
    // A null flag counts as false, so setClusterUpgrading(true, null) is accepted only on a node
    // that is not in a zero downtime upgrade. The check runs before setClusterUpgrading, so a
    // mismatch leaves the node unchanged.
    boolean zeroDowntime = Boolean.TRUE.equals(zeroDowntimeUpgrade);
    if (zeroDowntime != node().isZeroDowntimeUpgrade())
    {
      throw new UnsupportedOperationException("setClusterUpgrading: the zero downtime upgrade flag is the dynamic system setting Pega-Engine ZeroDowntimeUpgradeInProgress, which no part of the engine sets from here");
    }
    // A null upgrading argument also counts as false. The reply reads the flag back from the node
    // rather than echoing the argument.
    node().setClusterUpgrading(Boolean.TRUE.equals(upgrading));
    return isClusterUpgrading();
  }

  public static void disableBackgroundProcessingOnStartup()
  {
    node().disableBackgroundProcessesForUpgrade();
  }

  public static void enableBackgroundProcessingOnStartup()
  {
    node().enableBackgroundProcessesForUpgrade();
  }

  /**
   * Both quiesce replies share the HighAvailability root and differ only in the inner element
   * named by aOperation.
   */
  private static String quiesceState(String aOperation)
  {
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, HIGH_AVAILABILITY);
    appendElementStart(sb, aOperation);
    appendSimpleElement(sb, "QuiesceState", String.valueOf(node().getQuiesceState()));
    appendSimpleElement(sb, "InQuiesceState", node().isInQuiesceState());
    appendElementEnd(sb, aOperation);
    finish(sb, HIGH_AVAILABILITY);
    return StringBufferFactory.exchangeForString(sb);
  }

  private static IPRNode node()
  {
    // The cast expects the node container to be an IPRNode; any other type fails with
    // ClassCastException.
    return (IPRNode) PREngineProvider.getSession().getNodeContainer();
  }
}
