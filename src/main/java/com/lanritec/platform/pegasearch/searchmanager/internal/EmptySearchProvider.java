/*
 * A do-nothing implementation of PegaSearchProvider: each method writes a trace-level message
 * saying search support is disabled and returns. No method reads its arguments, throws or changes
 * any state. Callers can therefore invoke initialization, reconfiguration and shutdown
 * unconditionally when search is turned off.
 */
package com.lanritec.platform.pegasearch.searchmanager.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.NodeSettings;
import com.lanritec.belvarex.priv.search.nextgen.Options;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.Map;

public class EmptySearchProvider implements PegaSearchProvider
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * The logger category names PegaSearchProviderImpl rather than this class, so trace must be
     * enabled for that category to see these messages.
     */
    private final static LogHelper oLog = new LogHelper("PegaSearch.SearchManager.PegaSearchProviderImpl");
    /**
     * Each message names the interface method it belongs to; both overloads of initializeFTS, and
     * both of reinitializeFTS, share one message, so the log does not tell the overloads apart.
     */
    private final static String INITIALIZE_FTS_DISABLED_MESSAGE = "PegaSearchProvider.initializeFTS: Elasticsearch support is disabled on this system.";
    private final static String REINITIALIZE_FTS_DISABLED_MESSAGE = "PegaSearchProvider.reinitializeFTS: Elasticsearch support is disabled on this system.";
    private final static String SHUTDOWN_FTS_DISABLED_MESSAGE = "PegaSearchProvider.shutdownFTS: Elasticsearch support is disabled on this system.";
    private final static String UPDATE_REPLICA_COUNT_DISABLED_MESSAGE = "PegaSearchProvider.updateNumOfReplicas: Elasticsearch support is disabled on this system.";
    private final static String CONFIGURE_NODE_DISABLED_MESSAGE = "PegaSearchProvider.configureNode: Elasticsearch support is disabled on this system.";
    private final static String CONFIGURE_NODES_DISABLED_MESSAGE = "PegaSearchProvider.configureNodes: Elasticsearch support is disabled on this system.";
    private final static String REMOVE_INDEX_NODE_DISABLED_MESSAGE = "PegaSearchProvider.removeIndexNode: Elasticsearch support is disabled on this system.";

    @Override
    public void initializeFTS()
    {
        oLog.trace(INITIALIZE_FTS_DISABLED_MESSAGE);
    }

    @Override
    public void initializeFTS(boolean isEmbedded)
    {
        // isEmbedded is ignored; the effect is the same as the no-argument overload.
        oLog.trace(INITIALIZE_FTS_DISABLED_MESSAGE);
    }

    @Override
    public void reinitializeFTS(Options options)
    {
        oLog.trace(REINITIALIZE_FTS_DISABLED_MESSAGE);
    }

    @Override
    public void reinitializeFTS(NodeSettings settings)
    {
        oLog.trace(REINITIALIZE_FTS_DISABLED_MESSAGE);
    }

    @Override
    public void shutdownFTS()
    {
        oLog.trace(SHUTDOWN_FTS_DISABLED_MESSAGE);
    }

    /**
     * No replica count is read or written, and the thread is not used.
     */
    @Override
    public void updateNumOfReplicas(PRThread thread)
    {
        oLog.trace(UPDATE_REPLICA_COUNT_DISABLED_MESSAGE);
    }

    @Override
    public void configureNode(String nodeId, NodeSettings settings)
    {
        oLog.trace(CONFIGURE_NODE_DISABLED_MESSAGE);
    }

    @Override
    public void configureNodes(Map<String, NodeSettings> entries)
    {
        // The map is never accessed, so an empty or null map behaves the same as a full one.
        oLog.trace(CONFIGURE_NODES_DISABLED_MESSAGE);
    }

    @Override
    public void removeIndexNode(String aNodeId)
    {
        oLog.trace(REMOVE_INDEX_NODE_DISABLED_MESSAGE);
    }
}
