/*
 * Declares the entry points for running full-text search. These cover access to the index helper,
 * indexer agents, bulk indexer, settings and conflict checks, and upkeep of class-based caches.
 * They also cover starting, restarting and shutting down search, and configuring nodes. Only
 * signatures appear here, so call order and side effects are left to implementations.
 */
package com.lanritec.platform.pegasearch.searchmanager;

import com.lanritec.belvarex.priv.search.nextgen.BulkIndexUpdateAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexHelperAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexerAgentType;
import com.lanritec.belvarex.priv.search.nextgen.NodeSettings;
import com.lanritec.belvarex.priv.search.nextgen.Options;
import com.lanritec.belvarex.priv.search.nextgen.SettingsAPI;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.search.external.CheckConflicts;
import com.lanritec.belvarex.search.external.IndexerAgent;

import java.util.List;
import java.util.Map;

public interface PegaSearchManager {

    /**
     * Interface fields are implicitly public static final, so every implementation shares this
     * constant.
     */
    String VERSION = "$Id:$";

    IndexHelperAPI getIndexHelper();

    IndexerAgent getIndexerAgent(IndexerAgentType type);

    void removeFromCache(PRThread thread, boolean reindexEnabled, String className);

    void updateRelevantCache(PRThread thread, boolean reindexEnabled, String className);

    void reloadDataModelCache();

    BulkIndexUpdateAPI getBulkIndexer(int simultaneousBulkIndexJobs);

    SettingsAPI getSettings();

    void initializeFTS();

    void initializeFTS(boolean forceLicenseValidation);

    /**
     * There are two restart overloads: one takes Options, the other NodeSettings, the same type
     * configureNode accepts for a single node.
     */
    void reinitializeFTS(Options options);

    void reinitializeFTS(NodeSettings nodeSettings);

    void shutdownFTS();

    void updateNumOfReplicas(PRThread threadContext);

    void configureNode(String nodeName, NodeSettings nodeSettings);

    /**
     * Takes node settings keyed by node name, the same pairing that configureNode receives one at
     * a time.
     */
    void configureNodes(Map<String, NodeSettings> nodeSettingsByName);

    void removeIndexNode(String nodeName);

    CheckConflicts getCheckConflicts();

    /**
     * Returns list of classes which have dedicated index.
     *
     * @return list of classes which have dedicated index
     */
    List<String> getClassesHavingDedicatedIndex();
}
