package com.lanritec.platform.pegasearch.internal.dao;

import com.lanritec.belvarex.cluster.external.SystemNodesDAO;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSNode;
import com.lanritec.belvarex.priv.search.nextgen.NodeState;
import com.lanritec.belvarex.priv.search.nextgen.SystemNode;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Set;

/**
 * Singleton facade over SystemNodesDAO for search code. Each method casts its PRThread to
 * IPRThread, so the thread passed in must implement IPRThread or the call fails with a
 * ClassCastException.
 */
public class FTSNodesDAO
{
    private static final String VERSION = ModuleVersion.register("$Id: FTSNodesDAO.java 172943 2016-01-28 08:30:18Z jdoe $");
    private static final FTSNodesDAO INSTANCE = new FTSNodesDAO();
    private static final SystemNodesDAO systemNodesDAO = SystemNodesDAO.get();

    private FTSNodesDAO()
    {
    }
    /**
     * Gets the instance.
     * 
     * @return the instance
     */
    public static FTSNodesDAO get() {
      return INSTANCE;
    }
    
    /**
     * Update last index built date time.
     *
     * @param thread the thread
     * @return true, if successful
     */
    public boolean updateLastIndexBuiltDateTime(PRThread thread) {
        return systemNodesDAO.updateLastIndexBuiltDateTime((IPRThread)thread);
    }

    /**
     * Sets the index build status.
     *
     * @param status the status
     * @param thread the thread
     * @return true, if successful
     */
    public boolean setIndexBuildStatus(boolean status, PRThread thread) {
        return systemNodesDAO.setIndexBuildStatus(status, (IPRThread)thread);
    }
    
    /**
     * Update index directory.
     *
     * @param indexDirectory the index directory
     * @param thread the thread
     * @return true, if successful
     */
    public boolean updateIndexDirectory(String indexDirectory, PRThread thread) {
        return systemNodesDAO.updateIndexDirectory(indexDirectory, (IPRThread)thread);
    }

    /**
     * Updates the indexer address.
     *
     * @param indexerAddress the indexer address
     * @param thread the thread
     * @return true, if successful
     */
    public boolean updateIndexerAddress(String indexerAddress, PRThread thread) {
        return systemNodesDAO.updateIndexerAddress(indexerAddress, (IPRThread)thread);
    }

    /**
     * Updates the indexer state.
     *
     * @param indexerState the indexer state
     * @param thread the thread
     * @return true, if successful
     */
    public boolean updateIndexerState(NodeState indexerState, PRThread thread) {
        return systemNodesDAO.updateIndexerState(indexerState, (IPRThread)thread);
      }
    
    /**
     * Updates the indexer details.
     *
     * @param node the node
     * @param thread the thread
     */
    public void updateIndexerDetails(FTSNode node, PRThread thread) {
        // The node is cast to SystemNode, so only FTSNode instances that are SystemNodes can be
        // passed here.
        systemNodesDAO.updateIndexerDetails((SystemNode)node, (IPRThread)thread);
      }
    
    /**
     * Update index directory if exists.
     *
     * @param nodeId the node id
     * @param thread the thread
     */
    public void updateIndexDirectoryIfExists(String nodeId, PRThread thread) {
        systemNodesDAO.updateIndexDirectoryIfExists(nodeId, (IPRThread)thread);
    }

    /**
     * Retrieve all the node related information.
     *
     * @param thread the thread
     * @return node list
     */
    public Set<FTSNode> getNodes(PRThread thread) {
        // This is an unchecked raw cast. The returned set is treated as holding FTSNode elements,
        // and a mismatch would only appear when an element is read.
        return (Set)systemNodesDAO.getNodes((IPRThread)thread);
    }
    
    /**
     * Retrieve the nodes which is only indexer node.
     *
     * @param thread the thread
     * @return index nodes list
     */
    public Set<FTSNode> getIndexNodes(PRThread thread) {
        // This uses the same unchecked raw cast as getNodes, so the same rule applies to the
        // returned set's elements.
        return (Set)systemNodesDAO.getIndexNodes((IPRThread)thread);
    }
    
    /**
     * Retrieve the indexer only from active nodes.
     *
     * @param thread the thread
     * @return index nodes list
     */
    public Set<FTSNode> getActiveIndexNodes(PRThread thread) {
        // The same unchecked raw cast applies here. The returned set is limited to indexer nodes
        // that SystemNodesDAO reports as active.
        return (Set)systemNodesDAO.getActiveIndexNodes((IPRThread)thread);
    }
}
