/*
 * Runs cluster-wide checks around index jobs. Before a rebuild it compares each index node's free
 * disk space with three times the local index size. It also reads in-progress entries from the
 * LOGCLUSTER table, either to tell whether a sync or batch job is running on an online node or to
 * cancel such jobs. SearchClusterAdminInternal supplies node lists, node status and remote
 * requests, LogClusterTableDAO supplies and resolves the log entries, and the exec provider
 * locates the local index directory. The class holds only these collaborators, so its methods need
 * no particular call order.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.PRExecProviderForModules;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSClusterRequestFailedException;
import com.lanritec.belvarex.priv.search.nextgen.FTSNode;
import com.lanritec.belvarex.priv.search.nextgen.SystemNode;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.pegasearch.clustermanager.internal.SearchClusterAdminInternal;
import com.lanritec.platform.pegasearch.internal.dao.LogClusterTableDAO;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * Cluster related validations
 *  1. space check
 *  2. running index jobs across cluster nodes
 */
public class IndexExecutorClusterHelper {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.AbstractIndexer");

    private PRDataProviderForModules dataProvider;
    private PRExecProviderForModules execProvider;
    private SearchClusterAdminInternal clusterAdmin;

    public IndexExecutorClusterHelper(
            PRDataProviderForModules dataProvider,
            PRExecProviderForModules execProvider,
            SearchClusterAdminInternal clusterAdmin) {
        this.dataProvider = dataProvider;
        this.execProvider = execProvider;
        this.clusterAdmin = clusterAdmin;
    }


    /**
     * Validates if space available on each index node is enough for rebuild.
     * We require at-least 3 times of current index size.
     */
    public void validateNodeUsableSpace(IndexDetailsHelper indexHelper) {
        // An empty node collection passes without any check. Otherwise each node must hold at
        // least three times the local index size: a 2000 MB local index requires 6000 MB free, so
        // a node with 5000 MB free throws PRRuntimeException naming that node.
        Collection<FTSNode> ftsNodes = clusterAdmin.getIndexNodes();
        for (FTSNode node : ftsNodes) {
            String id = node.getSysNodeID();
            double usableSpace = 0.0;
            double indexSize = 0.0;
            try {
                // A failed space request ends the whole validation after logging, so nodes after
                // the failing one are not checked and no exception reaches the caller.
                usableSpace = clusterAdmin.getUsableSpace(id, node.getIndexDirectory()) / (1024 * 1024);
            } catch (FTSClusterRequestFailedException e) {
                oLog.error("Ignoring the node usable space validation", e);
                return;
            }
            // The size comes from this node's local Lucene directory, not from the node being
            // checked, and it is recomputed for every node.
            indexSize = getLuceneIndexSize(indexHelper.getIndexName());

            //Requires at least 3 times of current index size
            if (usableSpace < 3 * indexSize) {
                final String message = String.format("Index host node [%s] has insufficient free disk space. Available [%f MB], Required [%f MB]",
                        id, usableSpace, 3 * indexSize);
                throw new PRRuntimeException(message);
            }
        }
    }

    /**
     * Cancels the in-progress index jobs of this index found in the LOGCLUSTER table: jobs on other online nodes
     * get a remote cancel request, the others are marked as cancelled.
     */
    public void checkRemoteNodeAndCancel(PRThread thread, IndexDetailsHelper indexHelper, boolean isSync) {

        String currNodeId = thread.getNodePage().getString("pxSystemNodeID");
        List<StringMap> inProgressEntries = getLogClusterTableDAOInstance().getIndexingInProgressEntriesForType(thread, indexHelper.getIndexName(),
                                                                                this.dataProvider, isSync);

        for (StringMap map : inProgressEntries) {
            String nodeIdValue = map.getString("pyNodeId");
            // Entries on another online node, with node ids compared ignoring case, get a remote
            // cancel request. Entries on this node or on an offline node instead have the index's
            // in-progress entries resolved as cancelled. That resolve call works per index, not
            // per entry, so several such entries repeat the same update.
            if (!nodeIdValue.equalsIgnoreCase(currNodeId) && !this.clusterAdmin.isNodeOffline(new SystemNode(nodeIdValue, "", null, ""))) {
                try {
                    this.clusterAdmin.remoteReIndexingCancelRequest(nodeIdValue, indexHelper.getBaseClassName(), indexHelper.getIndexerType(), isSync);
                } catch (FTSClusterRequestFailedException e) {
                    // A failed remote request is only logged, and the loop goes on with the
                    // remaining entries.
                    oLog.error("Failed to cancel sync/re-indexing on remote node id: " + nodeIdValue + " from node id: "
                                       + currNodeId, e);
                }
            } else {
                getLogClusterTableDAOInstance().resolveIndexEntryAsCancelledForType(thread, indexHelper.getIndexName(), this.dataProvider, isSync);
            }
        }
    }

    public boolean isSyncInProgressForIndex(PRThread thread, IndexDetailsHelper indexHelper) {
        return isIndexingInProgress(thread, indexHelper, true);
    }

    public boolean isBatchInProgressForIndex(PRThread thread, IndexDetailsHelper indexHelper) {
        return  isIndexingInProgress(thread, indexHelper, false);
    }

    /**
     * Verifies if an online node is already running an index job by checking LOGCLUSTER table.
     */
    private boolean isIndexingInProgress(PRThread thread, IndexDetailsHelper indexHelper, boolean isSync) {
        // isSync selects sync entries when true and batch entries when false; an empty entry list
        // leaves the result false.
        boolean inProgress = false;
        List<StringMap> entries = getLogClusterTableDAOInstance().getIndexingInProgressEntriesForType(thread, indexHelper.getIndexName(),
                                                                                this.dataProvider, isSync);
        // Every in-progress entry is checked; the index counts as busy if any entry's node is
        // online.
        for (StringMap entry : entries) {
            if (!this.clusterAdmin.isNodeOffline(new SystemNode(entry.getString("pyNodeId"), "", null, ""))) {
                inProgress = true;
                break;
            }
        }
        return inProgress;
    }

    // Size of the local Lucene index in MB
    private double getLuceneIndexSize(String indexName) {
        int index = 0;
        // The name is mapped to the numeric index type code that LuceneDirectory expects; the
        // match is exact, so the name's case must agree.
        switch (indexName) {
            case "rule":
                index = 1;
                break;
            case "data":
                index = 3;
                break;
            case "work":
                index = 2;
                break;
            default: //stick with zero for no index, no matching index, or custom index
                break;
        }
        double indexSize = 0.0;
        final long mb = 1024 * 1024;
        try {
            // Dividing two longs truncates to whole megabytes before widening to double, so
            // 1,572,864 bytes gives 1.0. Any failure is logged and leaves 0.0, which lets the
            // space check pass for that index.
            indexSize = getLuceneIndexSize(index)/mb;
        } catch (Exception e) {
            String msg = "Error in getting index status for index type " + indexName;
            oLog.error(msg, e);
        }
        return indexSize;
    }

    private long getLuceneIndexSize(int indexType) {
        String indexDir = LuceneDirectory.getIndexDirectoryPath(LuceneDirectory
                .getIndexRuleType(indexType), execProvider);
        return getFileSize(new File(indexDir));
    }

    private long getFileSize(File dir) {
        long size = 0L;
        // Directories are summed recursively. A null listFiles result counts as zero, and
        // File.length returns zero for a path that does not exist, so a missing index directory
        // yields size 0.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i += 1) {
                    size += getFileSize(files[i]);
                }
            }
        } else {
            size += dir.length();
        }
        return size;
    }

    /**
     * Each call fetches the DAO through LogClusterTableDAO.get(); keeping this behind a
     * package-visible method lets a subclass in the package supply a different DAO.
     */
    LogClusterTableDAO getLogClusterTableDAOInstance() {
        return LogClusterTableDAO.get();
    }
}
