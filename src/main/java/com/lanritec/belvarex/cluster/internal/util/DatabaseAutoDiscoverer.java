package com.lanritec.belvarex.cluster.internal.util;

import com.lanritec.belvarex.cluster.external.ClusterInfo;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.cluster.ClusterNode;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Used to retrieve the database-registered members of the Cluster identified
 * (i.e. "discovered") using the means of a Database.
 * <p>
 * The Cluster members information is held in the System-Status-Nodes instances.
 */
public class DatabaseAutoDiscoverer
{
    private static final String VERSION = ModuleVersion
        .register("$Id: DatabaseAutoDiscoverer.java $");

    private static final LogHelper oLog = new LogHelper(
            DatabaseAutoDiscoverer.class);

    private static final int DEFAULT_MAX_INACTIVE_MINS = 5;

    private static final String CLUSTER_ID_SETTING_KEY = "identification/cluster/id";

    protected static final String CLUSTER_MAX_INACTIVE_MINUTES_KEY =
            "cluster/discovery/node/maxinactive/minutes";

    /**
     * Captured once at construction; later used to widen the inactivity window when startup itself
     * has taken a long time.
     */
    private final String mInitialStartupTimestamp;

    private final DateTimeUtils dateTimeUtils;

    /**
     * Declared for subclasses; no method shown here reads or writes it.
     */
    protected double mMaxInactiveMinutes;

    public DatabaseAutoDiscoverer(DateTimeUtils dateTimeUtils)
    {
        this.dateTimeUtils = dateTimeUtils;
        mInitialStartupTimestamp = dateTimeUtils.getCurrentTimeStamp();

        if (oLog.isDebugEnabled())
        {
            oLog.debug("Using auto discovery method: " + getClass().getName());
        }
    }

    /**
     * System Setting to determine whether the source revision is used as a
     * criteria when querying for the cluster members.
     * 
     * @return true if a sourcerevision is used in identifying a cluster in the
     *         database.
     */
    protected boolean isUsingSourceRevision()
    {
        return PREngineProvider.getExec().getSettings()
            .getAsBoolean("cluster/internal/discovery/sourcerevision/enabled",
                true);
    }

    /**
     * Keyword in identification setting file used to identify the cluster. This
     * works in conjunction with source revision information to pick up the set
     * of nodes constituting this particular cluster.
     * 
     * @return the trimmed value of the identification/cluster/id setting,
     *         which indicates the cluster identity for which container nodes
     *         are looking to join.
     */
    protected String getClusterId()
    {
        // Falls back to "Default" when unset; the trimmed value is compared exactly, and "Default"
        // also widens the query in buildSystemNodeStatusQuery.
        return PREngineProvider.getExec().getSettings()
            .getSetting(CLUSTER_ID_SETTING_KEY, "Default")
            .trim();
    }

    /**
     * System Setting to determine the maximum inactivity time that a node can
     * be away in-order for it to be considered active and to allow other nodes
     * to join. If this time has expired the given node is assumed to be dead.
     * 
     * @return the maximum allowed inactivity amount of time in minutes allowed
     *         prior to flagging a non-updating node as being dead.
     */
    protected int getClusterDiscoveryMaxInactiveMinutes()
    {
        return PREngineProvider.getExec().getSettings()
            .getAsInt(CLUSTER_MAX_INACTIVE_MINUTES_KEY, DEFAULT_MAX_INACTIVE_MINS);
    }

    /**
     * Finds the nodes that are potential members of this node's cluster. The
     * cluster members information is retrieved from the System-Status-Nodes
     * instances in the database.
     * 
     * @param aThreadContext - is the ThreadContext with a page that will be
     *            passed down the call chain in order to perform database select
     *            calls.
     * @return the Collection of ClusterNode instances that represent the
     *         possible members of this node's cluster.
     */
    public Collection<ClusterNode> getDiscoverableNodes(
            PRThread aThreadContext)
    {
        if (aThreadContext == null)
        {
            throw new IllegalStateException(
                "The given PRThread is null. "
                        + "Unable to retrieve potential cluster members"
                        + "from the database. This is indicative of a problem earlier"
                        + " on in system startup.");
        }

        oLog.info("Retrieving Cluster members from the database");

        // The current node's id is read so this node can be dropped from the discovered members.
        ClipboardPage processPage = aThreadContext.getNodePage();
        String currentNodeId = processPage.getString("pxSystemNodeID");

        ClipboardPage resultsPage = aThreadContext.createPage(
                "Code-Pega-List", "nodePage");
        resultsPage = getPRSysStatusNodesInformation(resultsPage);

        ClipboardProperty resultList = resultsPage
            .getProperty("pxResults");

        // Pulse ages are measured against database time, not the local clock, so clock skew
        // between hosts does not mark nodes stale.
        String currentDBTime = getCurrentDBTime(aThreadContext, dateTimeUtils);

        return filterSystemNodesStatusList(resultList, currentDBTime, currentNodeId,
            getMaximumAllowedNodeInactivityInMinutes(mInitialStartupTimestamp, dateTimeUtils));
    }

    protected String getCurrentDBTime(PRThread aThreadContext, DateTimeUtils dateTimeUtils)
    {
        EngineDatabase database = (EngineDatabase) aThreadContext.getDatabase();
        try
        {
            // Format the database time as a timestamp string so it can be
            // compared with the stored pulse times.
            return dateTimeUtils.formatDateTimeStamp(
                    database.getCurrentDBTime());
        }
        catch (DatabaseException e)
        {
            oLog.error("Unable to retrieve the current database time", e);
            // On failure the empty string is passed on as the current time; what the inactivity
            // check makes of it depends on DateTimeUtils.
            return "";
        }
    }

    /**
     * Returns the maximum number of allowable minutes for which a node may be
     * un-responsive before the given node that fails this condition to be
     * considered dead and un-eligible to Join the cluster for
     * synchronization.In other words it delineates between a STALE Cluster
     * Member and a current or unknown Cluster Member.
     * 
     * @param startupTimestamp for the node responsible for retrieving other
     *            cluster members and starting up
     * @return - the allowable number of minutes that a given node may have a
     *         lack of updates before it is seen as inactive (i.e. Dead).
     */
    protected double getMaximumAllowedNodeInactivityInMinutes(
            String startupTimestamp, DateTimeUtils dateTimeUtils)
    {
        // A null startup timestamp leaves the lag at 0, so the configured setting alone applies.
        double startupLagTime = 0;
        if (startupTimestamp != null)
        {
            startupLagTime = dateTimeUtils.dateTimeDifference(
                startupTimestamp, dateTimeUtils.getCurrentTimeStamp(), "m");
        }

        // If startup has taken longer than the configured maximum inactivity,
        // the elapsed startup time is used instead.

        return Math.max(getClusterDiscoveryMaxInactiveMinutes(), startupLagTime);
    }

    /**
     * Filters out ClipboardPages to hold only the pages that are valid
     * "joinable" members of the Cluster. All other information is ignored and
     * this method returns a List of ClusterNodes, removing the ClipboardPage
     * level, which is not relevant for Cluster Joining.
     * 
     * @param clipboardProperty is the list ClipboardProperty of
     *            ClipboardPages where each represents a System-Status-Nodes
     *            record in the database.
     * @param currentDBTime - the fetched time from the Database
     * @param myNodeId is the Id of this Node.
     * @param maxInactiveMinutes is the number of minutes to allow in the node
     *            to have been pulsing recently enough in order to be considered
     *            "active."
     * @return a List of potential Cluster members that were fetched from the
     *         database along with the pulse information.
     */
    protected List<ClusterNode> filterSystemNodesStatusList(ClipboardProperty clipboardProperty,
            String currentDBTime, String myNodeId, double maxInactiveMinutes)
    {
        List<ClusterNode> memberList = new ArrayList<ClusterNode>();
        String nodeId = null;
        String clusterAddress = null;
        String lastPulseDateTime = null;

        // Each element is a ClipboardProperty wrapping one System-Status-Nodes result page.
        for (Object prop : clipboardProperty)
        {
            ClipboardPage nodePage = ((ClipboardProperty) prop).getPageValue();

            nodeId = nodePage.getString("pySysNodeID");
            clusterAddress = nodePage.getString("pyClusterAddress");
            lastPulseDateTime = nodePage.getString("pyLastPulseDateTime");

            // Checks run in order: address form, self, inactivity, then IPv4 and port; the first
            // failure skips the node.
            if (isValidClusterAddress(clusterAddress, myNodeId, nodeId, currentDBTime,
                lastPulseDateTime, maxInactiveMinutes))
            {
                // Safe to split here because isValidClusterAddress has already confirmed a colon
                // and a parseable range.
                InetSocketAddress inetSocketAddress = new InetSocketAddress(
                        getIpFromClusterAddress(clusterAddress),
                        getPortFromClusterAddress(clusterAddress));

                ClusterNode newNode = new ClusterNode(inetSocketAddress,
                    dateTimeUtils.getDate(lastPulseDateTime));
                memberList.add(newNode);
            }
        }

        return memberList;
    }

    /**
     * True if this member is found to be valid enough for joining - i.e. the
     * address attached to the node is valid, active, and is not identical to
     * this node's unique id.
     * 
     * @param clusterAddress - this simple cluster address, which ends up
     *            forming the <host>:<port> combination used to find members of
     *            a cluster.
     * @param myNodeId - the node ID of this particular node.
     * @param nodeId - the node Id of the node that is being checked out for
     *            cluster membership status.
     * @param currentDBTime - the time as fetched from the database server
     * @param lastPulseDateTime - the last pulse time just fetched from the
     *            database server.
     * @param maxInactiveMinutes - the number of minutes to allow for to pass
     *            since the pulse information was last received in order for the
     *            determination to return false.
     * @return true if we are making a valid determination that the given node
     *         is a good member of the Cluster to join.
     */
    protected boolean isValidClusterAddress(String clusterAddress, String myNodeId,
            String nodeId, String currentDBTime, String lastPulseDateTime, double maxInactiveMinutes)
    {
        // The cluster address may be "None", "Embedded", blank or NULL.
        // Such entries are skipped, since they can't be used for
        // IP & Port identification.
        if (isNonConformingClusterAddress(clusterAddress))
        {
            oLog.info("Skipping " + nodeId + " since it's a "
                    + "non-conforming cluster address: " + clusterAddress);
            return false;
        }

        // Case-insensitive, matching the comparison PRClusterUtils uses for node ids.
        if (myNodeId.equalsIgnoreCase(nodeId))
        {
            oLog.info("Skipping " + nodeId + " since it's this node: "
                    + clusterAddress);
            return false;
        }
        if (isInactiveMember(lastPulseDateTime, currentDBTime, maxInactiveMinutes))
        {
            oLog.info("Skipping %s since its last pulse time exceeded the " +
                "maximum allowed inactivity period (%s minutes)." +
                "The current time is %s and the last pulse time for this node was %s",
                nodeId, maxInactiveMinutes, currentDBTime, lastPulseDateTime);
            return false;
        }
        if (!isValidIPv4IpAndPort(clusterAddress))
        {
            oLog.warnForced("Cluster Address (" + clusterAddress +
                    ") is not a valid IPv4 address - skipping");
            return false;
        }
        return true;
    }

    /**
     * Determines whether the amount of time passed since the latest pulse (i.e.
     * MAY be several seconds old) and the current time (as of the call), was
     * beyond the allowable inactivity time as defined by setting and provided
     * as maxInactiveMinutes
     * 
     * @param lastPulseTimeStamp the last pulse time of the node
     * @param newTimeStamp the current time
     * @param maxInactiveMinutes the allowed inactivity in minutes
     * @return true if the node has been inactive longer than allowed
     */
    protected boolean isInactiveMember(String lastPulseTimeStamp, String newTimeStamp,
            double maxInactiveMinutes)
    {
        // Strictly greater than: a node exactly at the limit is still active.
        return dateTimeUtils.dateTimeDifference(
                lastPulseTimeStamp, newTimeStamp, "m") > maxInactiveMinutes;
    }

    /**
     * Checks whether the Cluster address passed in will NOT be able to be used
     * to attempt to join a cluster because we cannot glean clustering
     * information from it.
     * 
     * @param clusterAddress - the address that should have the <IP>:<port>
     *            form of an InetSocketAddress.
     * @return - true if the cluster address passed in will NOT be able to be
     *         used to attempt to join a cluster because we cannot glean
     *         clustering information from it.
     */
    protected static boolean isNonConformingClusterAddress(String clusterAddress)
    {
        // Requiring a colon also rejects the "None" and "Embedded" markers, which are listed
        // explicitly as well.
        return clusterAddress == null
                || !clusterAddress.contains(":")
                || "None".equals(clusterAddress)
                || "Embedded".equals(clusterAddress)
                || StringUtils.isBlank(clusterAddress);
    }

    /**
     * Retrieves the IP from a provided cluster address
     * 
     * @param clusterAddress - the formal cluster address as <IP>:<Port>
     * @return the IP address from the provided clusterAddress
     */
    protected static String getIpFromClusterAddress(String clusterAddress)
    {
        // The last colon is used so the host part may itself contain colons; the port is always
        // the final segment.
        int lastColonIndex = clusterAddress.lastIndexOf(':');
        return lastColonIndex == -1 ? null : clusterAddress.substring(0, lastColonIndex);
    }

    /**
     * Retrieves the Port from a provided cluster address
     * 
     * @param clusterAddress - the formal cluster address as <IP>:<Port>
     * @return the Port from the provided clusterAddress
     */
    protected static int getPortFromClusterAddress(String clusterAddress)
    {
        int lastColonIndex = clusterAddress.lastIndexOf(':');
        // Throws NumberFormatException if the text after the colon is not an integer, for example
        // "host:abc"; returns -1 when there is no colon.
        return lastColonIndex == -1 ? lastColonIndex : Integer.parseInt(clusterAddress.substring(lastColonIndex + 1));
    }

    /**
     * Validates the format and information contained in the provided
     * clusterAddress
     * 
     * @param clusterAddress - the formal cluster address as <IP>:<Port>
     * @return true if the address is a valid IPv4 address and port
     */
    protected static boolean isValidIPv4IpAndPort(String clusterAddress)
    {
        String ipAddress = getIpFromClusterAddress(clusterAddress);
        int port;
        try
        {
            port = getPortFromClusterAddress(clusterAddress);
        }
        catch (NumberFormatException e)
        {
            return false;
        }

        // The address must not be a loopback address, and the port must be
        // above the "well known" range and below the TCP port limit.
        return ipAddress != null && !ipAddress.startsWith("127")
                && port > 1024 && port < 65536;
    }

    /**
     * Performs the database query to get the nodes information from the
     * database.
     * 
     * @param aResultsPage - the results of the getPRSysStatusNodes call will be
     *            put into a page representing a list of entries from the
     *            System-Status-Nodes class instance.
     * @return the ClipboardPage with results found from the database at the end
     *         of the call.
     */
    protected ClipboardPage getPRSysStatusNodesInformation(
            ClipboardPage aResultsPage)
    {
        // A value of "0" for pyMaxRecords is set again inside performDatabaseExecuteRDB.
        aResultsPage.putString("pyMaxRecords", "0");

        return performDatabaseExecuteRDB(aResultsPage, buildSystemNodeStatusQuery(getClusterId(),
            ClusterInfo.CLUSTER_VERSION, isUsingSourceRevision()));

    }

    /**
     * Execute the given sql using the database's executeRDB method
     * 
     * @param aPage - the page to use for the query/results of the sql
     * @param aQuery - the sql to execute
     * @return the page from this call containing the result from the query.
     */
    protected ClipboardPage performDatabaseExecuteRDB(ClipboardPage aPage, String aQuery)
    {
        // prepare
        PRThread thread = ThreadContainer.get();
        EngineDatabase database = (EngineDatabase) thread.getDatabase();

        aPage.putString("pyMaxRecords", "0");
        try
        {
            // execute
            database.executeRDB(aQuery, aPage);
        }
        catch (DatabaseException dbe)
        {
            oLog.error(
                "Error while retrieving the run state of the nodes", dbe);
            // Not sure that these exceptions are recoverable here, and the only
            // groups of members are those that are presumed to be running - so
            // it is fatal.
            throw new PRRuntimeError(dbe);
        }

        return aPage;
    }

    /**
     * Builds the query used to look for other nodes present in the cluster.
     * 
     * @param clusterId - the identification/clusterId key (basically the
     *            cluster type identifier such as "Laptop", "QA.lab")
     * @param sourceRevision - the version / hotfix identifier for the
     *            system sourceRevision
     * @param useSourceRevision - System setting determining whether the
     *            pzSourceRevision is appended to the query at the end.
     * @return the query that should allow to easily retrieve all of the other
     *         entries in the System-Status-Nodes class instantiations.
     */
    protected String buildSystemNodeStatusQuery(String clusterId, String sourceRevision,
            boolean useSourceRevision)
    {
        // The buffer comes from StringBuilderFactory and must be handed back through
        // exchangeForString at the end.
        StringBuilder queryBuff = StringBuilderFactory.acquire(256);
        queryBuff
            .append("SELECT pySysNodeID AS \"pySysNodeID\", pyClusterAddress AS \"pyClusterAddress\", pyLastPulseDateTime AS \"pyLastPulseDateTime\", pyStartedDateTime AS \"pyStartedDateTime\" ");

        queryBuff.append("FROM {Class: System-Status-Nodes} ");

        // We query for the exact Cluster ID we want to use as auto discovery
        // parameters
        queryBuff.append(StringUtils.concat(0, " WHERE ", "pxClusterID",
            "='", clusterId, "' "));

        // If we are using Source Revision as an additional criteria then
        // include it along with an option to leave it as an empty String
        if (useSourceRevision)
        {
            queryBuff
                .append(StringUtils.concat(0, " AND (", "pzSourceRevision", "='",
                    sourceRevision, "' "));
            // Also match nodes with an empty source revision.
            queryBuff.append(StringUtils.concat(0, " OR ",
                "pzSourceRevision", "='') "));
        }
        // For the Default cluster, also pick up nodes with an empty or NULL
        // cluster id.
        if ("Default".equals(clusterId))
        {
            // These OR terms are appended after the source revision group without parentheses;
            // under SQL precedence the AND binds first, so empty or NULL cluster id rows match
            // regardless of source revision.
            queryBuff.append(StringUtils.concat(0,
                " OR ", "pxClusterID", "='' "));
            queryBuff.append(StringUtils.concat(0,
                " OR ", "pxClusterID", " IS NULL "));
        }

        // Oldest-started nodes come first.
        queryBuff.append("ORDER BY pyStartedDateTime asc");

        return StringBuilderFactory.exchangeForString(queryBuff);
    }
}
