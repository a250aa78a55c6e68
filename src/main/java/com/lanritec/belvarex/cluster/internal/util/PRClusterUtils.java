package com.lanritec.belvarex.cluster.internal.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * This class provides helper clustering methods for identifying and retrieving
 * Clustering information related to the BelvaRex engine instances running in a
 * Cluster.
 */
public class PRClusterUtils
{
  private static final String VERSION = ModuleVersion.register("$Id: PRClusterUtils.java 197832 2016-06-14 18:10:01Z PatSmith $");

  protected static final LogHelper oLog = new LogHelper(PRClusterUtils.class);

  /**
   * Settings are read once at class load; changes need a restart. Nodes silent longer than this
   * are ignored entirely, while QUORUM_NODE_SECONDS is the tighter limit for counting toward
   * quorum.
   */
  private static final double STALE_NODE_SECONDS =
    PREngineProvider.getExec().getSettings().getAsInt("initialization/cluster/ageInSecondsForStaleNodeEntry", 150);

  private static final int NUMBER_NEEDED_FOR_QUORUM =
    PREngineProvider.getExec().getSettings().getAsInt("initialization/cluster/numberOfNodesNeededForQuorum", 3);

  private static final double QUORUM_NODE_SECONDS =
    PREngineProvider.getExec().getSettings().getAsInt("initialization/cluster/ageInSecondsForQuorumEntry", 90);

  public static enum ClusterJoinAvailability
  {
    WAIT("Wait"),
    /** This node is the oldest provisional node and may join next. */
    NEXT_TO_JOIN("NextToJoin"),
    /** Enough permanent nodes are active, so the node may join immediately. */
    QUORUM("Quorum");

    private final String mAvailability;

    ClusterJoinAvailability(String aAvailability)
    {
      mAvailability = aAvailability;
    }

    public String getAvailability()
    {
      return mAvailability;
    }
  }

  private static enum ClusterProtocol
  {
    NONE("None"),
    HAZELCAST("Hazelcast"),
    EMBEDDED("Embedded");

    private final String mName;

    ClusterProtocol(String aName)
    {
      mName = aName;
    }

    public String getName()
    {
      return mName;
    }
  }

  /**
   * Check if the provided node is allowed to join the cluster yet. Determine
   * whether the node is next in queue, should wait, or has reached quorum.
   * 
   * @param nodeAttemptingToJoin the nodeId of the node calling this method
   * @param asOfDateTime the current time stamp
   * @param listOfNodes list of the registered node pages
   * @return the status the of this node from the perspective of clustering
   *         operations.
   */
  public static ClusterJoinAvailability getClusterJoinAvailability(String nodeAttemptingToJoin,
    String asOfDateTime, ClipboardProperty listOfNodes)
  {
    DateTimeUtils dtUtils = PREngineProvider.getExec().getDateTimeUtils();

    String oldestProvisionalNodeId = null;
    long oldestProvisionalDateTime = 0L;
    String nodeId = null;
    String member = null;
    String lastPulseDateTime = null;
    String startDateTime = null;
    int quorumMembers = 0;
    // Starts at 1 and grows for each other provisional node that becomes the running oldest before
    // this node's own row is seen.
    int placeInQueue = 1;
    boolean foundMe = false;
    /*
     * Iterate through the list of nodes. Keep a count of the number of nodes that are
     * not in Provisional status. Track the start time to see which Provisional node has been waiting the longest.
     */
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Iterating through Node Pages to check if '" + nodeAttemptingToJoin + "' can join the cluster");
    }

    Iterator nodePageIterator = listOfNodes.iterator();
    while (nodePageIterator.hasNext())
    {
      ClipboardPage nodePage = ((ClipboardProperty) nodePageIterator.next()).getPageValue();
      nodeId = nodePage.getString("pySysNodeID");
      member = nodePage.getString("pyClusterAddress");
      lastPulseDateTime = nodePage.getString("pyLastPulseDateTime");
      startDateTime = nodePage.getString("pyStartedDateTime");
      double secondsSincePulse = dtUtils.dateTimeDifference(lastPulseDateTime, asOfDateTime, "s");

      if (oLog.isDebugEnabled())
      {
        oLog.debug("Analyzing " + nodeId);
      }

      // foundMe is set before the stale check, so a stale entry for this node still counts as
      // found.
      if (nodeId.equalsIgnoreCase(nodeAttemptingToJoin))
      {
        foundMe = true;
      }

      if (secondsSincePulse > STALE_NODE_SECONDS)
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("This node hasn't pulsed in " + secondsSincePulse + " seconds - ignoring");
        }
        continue;
      }

      // this is Provisional Node
      if (nodeId.contains("PRVSNL"))
      {
        // A provisional node that is not the oldest so far falls through to the permanent-node
        // checks below, where its PRVSNL id keeps it out of quorum.
        if (oldestProvisionalDateTime == 0L || dtUtils.parseDateString(startDateTime) < oldestProvisionalDateTime)
        {
          if (oLog.isDebugEnabled())
          {
            oLog.debug("This is the oldest Provisional node so far, remember it");
          }

          // we do not count ourself since we should not wait for ourself to join before we join.
          if (!foundMe && !nodeId.equals(nodeAttemptingToJoin))
          {
            placeInQueue += 1;
          }

          oldestProvisionalDateTime = dtUtils.parseDateString(startDateTime);
          oldestProvisionalNodeId = nodeId;

          continue;
        }
      }

      if (isValidNonClusterEntry(member))
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("This is a non-clustering node - ignoring");
        }

        continue;
      }

      // this is a permanently registered node
      if (!nodeId.contains("PRVSNL")
          && dtUtils.dateTimeDifference(lastPulseDateTime, asOfDateTime, "s") <= QUORUM_NODE_SECONDS)
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("This is a permanent node considered for quorum");
        }

        quorumMembers++;

        // Returns as soon as quorum is reached, before checking whether this node was found at
        // all.
        if (quorumMembers >= NUMBER_NEEDED_FOR_QUORUM)
        {
          if (oLog.isDebugEnabled())
          {
            oLog.debug("Quorum reached, node can join the cluster immediately");
          }

          return ClusterJoinAvailability.QUORUM;
        }
      }
    }

    if (!foundMe)
    {
      oLog.warnForced(nodeAttemptingToJoin + " was not found in the database.");
      oLog.warnForced("List of nodes found:");
      
      Iterator nodePageIterator1 = listOfNodes.iterator();
      while (nodePageIterator1.hasNext())
      {
        oLog.warnForced(((ClipboardProperty) nodePageIterator1.next()).getPageValue().getString("pySysNodeID"));
      }

      // Reached only when no row matched this node and quorum was not met.
      throw new PRRuntimeException("This node not found in the database - Either the record was never saved or was deleted.  Unable to join the cluster");
    }

    boolean isOldestProvisional =  nodeAttemptingToJoin.equalsIgnoreCase(oldestProvisionalNodeId);
    if (oLog.isDebugEnabled() && isOldestProvisional)
    {
      oLog.debug(nodeAttemptingToJoin + " is the oldest provisional node.  It can join the cluster.");
    }
    else
    {
      oLog.info(nodeAttemptingToJoin + " is waiting for " + placeInQueue + " other nodes to join the cluster");
    }

    // Only the single oldest non-stale provisional node gets NEXT_TO_JOIN; every other node waits.
    return isOldestProvisional ? ClusterJoinAvailability.NEXT_TO_JOIN : ClusterJoinAvailability.WAIT;
  }

  /**
   * True when we encounter an entry in System-Nodes that is for a node that is employed in a non-clustering Join
   * protocol.
   * 
   * @param address the Cluster Address.
   * @return true when we encounter an entry in System-Nodes that is for a node that is employed in a non-clustering
   *         Join protocol.
   */
  public static boolean isValidNonClusterEntry(String address)
  {
    // Null, blank, "Embedded" and "None" addresses mark nodes that are not clustering.
    return address == null || ClusterProtocol.EMBEDDED.getName().equals(address)
        || ClusterProtocol.NONE.getName().equals(address) || StringUtils.isBlank(address);
  }

  /**
   * Checks that the cluster address has the host:port form.
   * @param clusterAddress the cluster address
   * @return whether it contains a colon separator or not
   */
  public static boolean isValidClusterAddress(String clusterAddress)
  {
    if (clusterAddress == null)
    {
      return false;
    }
    
    return clusterAddress.contains(":");
  }
}
