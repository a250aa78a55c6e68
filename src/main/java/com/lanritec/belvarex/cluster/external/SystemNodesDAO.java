/*
 * Keeps one database record per cluster node in the System-Status-Nodes class and reads or writes
 * it for the running engine. Each record is found by its class, lowercased system name, lowercased
 * node name and uppercased node ID. The update methods open the current node's record through
 * getStatusNodesPage, set a few properties and save it. The list methods build a
 * BasicListSpecification with filters and turn each result page into a SystemNode. At startup a
 * node can write a provisional record, whose ID is a fixed prefix plus a random UUID;
 * createPermanentNode later copies it into a permanent record and deletes the provisional one.
 */
package com.lanritec.belvarex.cluster.external;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.ListCondition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.search.nextgen.NodeState;
import com.lanritec.belvarex.priv.search.nextgen.SystemNode;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * This class provides methods that encapsulate accessing a System-Status-Node instance (BC)
 * to get or set data about the nodes in a system.
 * 
 * This class provides the primary interface to accessing properties of the System-Status-Node's.
 * 
 */
public class SystemNodesDAO
{
    private static final String VERSION = ModuleVersion.register("$Id: SystemNodesDAO.java 207693 2016-08-11 23:17:59Z jdoe $");

    // logging
    private static final LogHelper oLog = new LogHelper(SystemNodesDAO.class);
    
    /**
     * Chooses the filter on pySysNodeID that the five-argument getNodes adds. PROVISIONAL keeps
     * IDs that start with the provisional prefix, PERMANENT keeps all other IDs, and ALL adds no
     * filter.
     */
    private enum NodeType {
        ALL,
        PROVISIONAL,
        PERMANENT;
    }

    private final Set unmodifiableProps = new HashSet();
    private static final String STATUS_NODES_CLASS = "System-Status-Nodes";
    /**
     * Provisional IDs are this prefix followed by a random UUID. The list filters match the prefix
     * with a trailing % wildcard, and deleteProvisionalNode refuses any ID that does not contain
     * it.
     */
    private static final String PROVISIONAL_NODE = "PRVSNL-";
    
    /**
     * The only instance, created when the class loads; the constructor is private and get() hands
     * this object out.
     */
    private static final SystemNodesDAO INSTANCE = new SystemNodesDAO();
    
    /**
     * Puts seven key and audit property names into unmodifiableProps.
     */
    private SystemNodesDAO() {
        unmodifiableProps.add("pzInsKey");
        unmodifiableProps.add("pxInsName");
        unmodifiableProps.add("pxObjClass");
        unmodifiableProps.add("pyNodeName");
        unmodifiableProps.add("pySystemName");
        unmodifiableProps.add("pySysNodeID");
        unmodifiableProps.add("pxCreateDateTime");
    }
    
    public static SystemNodesDAO get() {
        return INSTANCE;
    }
    
    /**
     * Gives callers the prefix so they can tell provisional node IDs apart from permanent ones.
     */
    public String getProvisionalNodeTag() {
        return PROVISIONAL_NODE;
    }

    /**
     * Set the date time when the index was last built to the current timestamp
     * @param thread
     * @return
     */
    public boolean updateLastIndexBuiltDateTime(IPRThread thread)
    {
        // Takes the time from the application's clock, not from the database. It returns true even
        // when the current node has no record and nothing is saved; only a DatabaseException gives
        // false.
        try 
        {
            ClipboardPage statusPage = getStatusNodesPage(thread);
            if (statusPage!=null)
            {
            	String currentDateTime= PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp();
                statusPage.putString("pyLastIndexBuildDateTime", currentDateTime);
                // also refresh pxUpdateDateTime
                statusPage.putString("pxUpdateDateTime", currentDateTime);
                // Passes false in the position where saveNodePage passes its onlyIfNew flag.
                thread.getDatabase().save(statusPage, false, false);
            }
            
            return true;
        }
        catch (DatabaseException e)
        {
            oLog.error("Failed to update System-Status-Node instance: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns false only for a DatabaseException. Any other exception is printed, and the method
     * still returns true.
     */
    public boolean updateLastPulseDateTime(IPRThread thread)
    {
        try
        {
        	// Reads the time from the database. getProvisionalNodePage also uses the database time
        	// for pyLastPulseDateTime, so pulse stamps written by different nodes come from one
        	// clock.
        	EngineDatabase db = (EngineDatabase) thread.getDatabase();
            Date updateDate = db.getCurrentDBTime();
            String currentDateTime = PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(updateDate);
            ClipboardPage statusPage = getStatusNodesPage(thread);
            if (statusPage!=null)
            {
            	if (oLog.isDebugEnabled()) {
            		oLog.debug("Updating the last pulse time to " + currentDateTime);
            	}
                statusPage.putString("pyLastPulseDateTime", currentDateTime );
                // also refresh pxUpdateDateTime
                statusPage.putString("pxUpdateDateTime", currentDateTime );
                thread.getDatabase().save(statusPage, false, false);
            }      
        }
        catch (DatabaseException e)
        {
            oLog.error("Failed to update System-Status-Node instance: " + e.getMessage());
            return false;
        }  
        catch (Exception e) {
        	e.printStackTrace();
        }
        
        return true;
    }
    
    /**
     * Set the pyBatchIndexBuilt property
     * @param status
     * @param thread
     * @return
     */
    public boolean setIndexBuildStatus(boolean status, IPRThread thread)
    {
        try
        {
            ClipboardPage statusPage = getStatusNodesPage(thread);
            if (statusPage!=null)
            {
            	String currentDateTime= PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp();
                // Stores the flag as the text "true" or "false", not as a boolean value.
                statusPage.putString("pyBatchIndexBuilt", String.valueOf(status));
                // also refresh pxUpdateDateTime
                statusPage.putString("pxUpdateDateTime", currentDateTime);
                thread.getDatabase().save(statusPage, false, false);
            }
            
            return true;
        }
        catch (DatabaseException e)
        {
            oLog.error("Failed to update System-Status-Node instance: " + e.getMessage());
            return false;
        }       
    }
    
    /**
     * Update the location of the index files.
     * @param indexDirectory
     * @param thread
     * @return
     */
    public boolean updateIndexDirectory(String indexDirectory, IPRThread thread)
    {
        try
        {
            ClipboardPage statusPage = getStatusNodesPage(thread);
            if (statusPage!=null)
            {
                // Unlike the timestamp updates, this one leaves pxUpdateDateTime unchanged.
                statusPage.putString("pyIndexDirectory", indexDirectory);
                thread.getDatabase().save(statusPage, false, false);
            }
            
            return true;
        }
        catch (DatabaseException e)
        {
            oLog.error("Failed to update System-Status-Node instance: " + e.getMessage());
            return false;
        }  
    }    
    
    /**
     * Returns false when the state is null or the current node has no record. It returns true
     * without writing when the stored pyRunState already equals the new state's toString(). The
     * log argument is optional: null only silences these messages, and database errors still go to
     * the class logger.
     */
    public boolean updateRunState(IPRThread thread, PegaNode.RunState aNewState, LogHelper log)
    {
        try
        {
            if (aNewState == null)
                return false;
            String newStateAsString = aNewState.toString();
            ClipboardPage nodeStatus = getStatusNodesPage(thread);
            if (nodeStatus == null) {
                if (log != null) {
                    log.warnForced("[setRunState] Couldn't open the Node Page and hence not updating the RunState");
                }

                return false;
            } else if (newStateAsString.equals(nodeStatus.getString("pyRunState"))) {
                if (log != null && log.isDebugEnabled()) {
                    log.debug("[setRunState] The Node is already in the " + newStateAsString + " state.");
                }

                return true;
            } else {
                // This value is set before the stopped check, but when the record is deleted
                // below, it is not saved.
                nodeStatus.putString("pyRunState", newStateAsString);
                // On stopped, the record is deleted instead of saved unless the setting
                // initialization/statusnode/remove is false. If the setting is absent, it defaults
                // to true.
                if (aNewState == PegaNode.RunState.stopped
                    && PREngineProvider.getExec().getSettings().getAsBoolean("initialization/statusnode/remove", true)) {
                    if (log != null && log.isDebugEnabled()) {
                        log.debug("[setRunState] Deleting record for node ["
                                  + thread.getNodePage().getString("pxSystemNodeID") + "]");
                    }
                    thread.getDatabase().delete(nodeStatus, false);
                } else {
                    if (log != null && log.isDebugEnabled()) {
                        log.debug("[setRunState] Updating runState for node ["
                                  + thread.getNodePage().getString("pxSystemNodeID") + "]");
                    }
                    thread.getDatabase().save(nodeStatus, false, false);
                }

                return true;
            }
        }
        catch (DatabaseException e)
        {
            oLog.error("Failed to update System-Status-Node instance: " + e.getMessage());
            return false;
        }          
    }
    
    /**
     * Update the Indexer address (if applicable).
     * @param indexerAddress
     * @param thread
     * @return
     */
    public boolean updateIndexerAddress(String indexerAddress, IPRThread thread)
    {
        try
        {
            ClipboardPage statusPage = getStatusNodesPage(thread);
            if (statusPage!=null)
            {
                statusPage.putString("pyIndexerAddress", indexerAddress);
                thread.getDatabase().save(statusPage, false, false);
            }
            
            return true;
        }
        catch (DatabaseException e)
        {
            oLog.error("Failed to update System-Status-Node instance: " + e.getMessage());
            return false;
        }  
    }    
    
    /**
     * Update the state of the Indexer process (if applicable).
     * @param indexerState
     * @param thread
     * @return
     */
    public boolean updateIndexerState(NodeState indexerState, IPRThread thread)
    {
        try
        {
            ClipboardPage statusPage = getStatusNodesPage(thread);
            if (statusPage!=null)
            {
                // A null state is stored as an empty string. updateIndexerDetails stores null in
                // the same case.
                statusPage.putString("pyIndexerState", indexerState!=null ? indexerState.asString() : "");
                thread.getDatabase().save(statusPage, false, false);
                if(oLog.isDebugEnabled()){
                	oLog.debug("Updated embedded full text search node state to " + indexerState );
                }
            }
            
            return true;
        }
        catch (DatabaseException e)
        {
            oLog.error("Failed to update System-Status-Node instance: " + e.getMessage());
            return false;
        }          
    }

    /**
     * Update the index directory, indexer address and indexer state in one operation.
     * @param node  SystemNode instance
     * @param thread
     */
    public void updateIndexerDetails(SystemNode node, IPRThread thread) {
        // Opens the record of the given node, not the current one. The node's system and node
        // names are used as they are, and only the ID is uppercased. getStatusNodesPage lowercases
        // both names, so the key this method builds can differ from it. If there is no record,
        // nothing is written. Errors are logged and not reported to the caller.
        try
        {
        	StringMap openPage = new HashStringMap();
        	openPage.putString("pxObjClass", STATUS_NODES_CLASS);
        	openPage.putString("pySystemName", node.getSystemName());
        	openPage.putString("pyNodeName", node.getNodeName());
        	openPage.putString("pySysNodeID", node.getSysNodeID().toUpperCase());
        	ClipboardPage statusPage = thread.getDatabase().open(openPage, false);
            if (statusPage!=null)
            {
                statusPage.putString("pyIndexDirectory", node.getIndexDirectory());
                statusPage.putString("pyIndexerAddress", node.getIndexerAddress());
                statusPage.putString("pyIndexerState", node.getIndexerState()!=null ? node.getIndexerState().asString() : null);
                thread.getDatabase().save(statusPage, false, false);
            }
        }
        catch (DatabaseException e)
        {
            oLog.error("Failed to update System-Status-Node instance: " + e.getMessage());
        }   
    }
    
    /**
     * Set the index directory of the given node to null.
     * @param nodeId
     * @param thread
     */
    public void updateIndexDirectoryIfExists(String nodeId, IPRThread thread) {
        // escape quotes so the node ID cannot break out of the SQL literal
        String safeNodeId = nodeId == null ? null : nodeId.replace("'", "''");
        // Clears pyIndexDirectory on every row of the class whose pySysNodeID equals the quoted
        // value. The ID is not uppercased here. For example, an ID of O'X becomes the literal
        // 'O''X'.
        String updateStmt = "Update {class:" + STATUS_NODES_CLASS + "} SET pyIndexDirectory = NULL where pySysNodeID = '" + safeNodeId + "'";
        try {
            // executeRDB is given an empty page of the status class along with the statement.
            ClipboardPage page = thread.createPage(STATUS_NODES_CLASS, "");
            thread.getDatabase().executeRDB(updateStmt, page);
        } catch (DatabaseException e) {
            // The error is logged and swallowed, so callers cannot tell whether a row was cleared.
            oLog.error("Error while updating index directory", e);
        }
    }
    
    /**
     * Get all nodes for this cluster that aren't provisional
     * 
     * Provisional nodes are short lived Status Nodes records that are stored in the System-Status-Nodes table
     * and later replaced by permanent ones.
     * @return Set<SystemNode>
     */
    public Set<SystemNode> getNodes(IPRThread thread) {
        return getNodes(thread, NodeType.PERMANENT, false, false);
    }
    
    /**
     * Get permanent cluster member nodes that have an index directory
     * @param thread
     * @return set of SystemNode instances
     */
    public Set<SystemNode> getIndexNodes(IPRThread thread) {
        // Sets clusterMembersOnly, which drops rows whose pyClusterAddress is "None".
        // createPermanentNodeNoClustering writes exactly that value.
        return getNodes(thread, NodeType.PERMANENT, true, false, true);
    }

    /**
     * Get permanent cluster member nodes that have an index directory and are not cleanly shut down
     * @param thread
     * @return set of SystemNode instances
     */
    public Set<SystemNode> getActiveIndexNodes(IPRThread thread) {
        // Sets activeOnly, which keeps rows whose pyCleanShutdown is "false".
        // getProvisionalNodePage writes "true" only for the shuttingDown and stopped states.
        return getNodes(thread, NodeType.PERMANENT, true, true, true);
    }
    
    /**
     * Get all nodes that are provisional.
     * @param thread
     * @return set of SystemNode instances
     */
    public Set<SystemNode> getProvisionalNodes(IPRThread thread) {
        return getNodes(thread, NodeType.PROVISIONAL, false, false);
    }

    /**
     * Get all nodes.
     * @param thread
     * @return set of SystemNode instances
     */    
    public Set<SystemNode> getAllNodes(IPRThread thread) {
        return getNodes(thread, NodeType.ALL, false, false);
    }
    
    /**
     * This shorter overload passes clusterMembersOnly as false.
     */
    private Set<SystemNode> getNodes(IPRThread thread, NodeType nodeType, boolean indexOnly, boolean activeOnly) {
        return getNodes(thread, nodeType, indexOnly, activeOnly, false);
    }
    
    /**
     * Builds the query on the status class: it chooses the output columns, adds the optional
     * conditions, and leaves reading the rows to the three-argument getNodes. The conditions are
     * all added to one specification.
     */
    private Set<SystemNode> getNodes(IPRThread thread, NodeType nodeType, boolean indexOnly, boolean activeOnly, boolean clusterMembersOnly) {

        Set<SystemNode> nodes = new HashSet<SystemNode>();
        EngineDatabase db = (EngineDatabase) thread.getDatabase();
        BasicListSpecification spec = null;

        try
        {
            // If the class definition is rejected, an empty set comes back and no query runs.
            spec = PREngineProvider.getData().ctorBasicListSpecification(STATUS_NODES_CLASS, null, false, false, db);
        }
        catch (BadClassDefinitionException ce)
        {
            oLog.error("Invalid class specified: " + STATUS_NODES_CLASS, ce);
            return nodes;
        }
        
        // In a multi-tenant environment, the tenant qualifier is turned off on this query.
        if (((IPRNode)thread.getRequestor().getNode()).isMultiTenantEnvironment())
        	spec.disableTenantQualifier();
        
        // specify the output properties
        List<String> properties = new ArrayList<>();
        properties.add("pySysNodeID");
        properties.add("pyNodeName");
        properties.add("pyIndexDirectory");
        properties.add("pyIndexerAddress");
        properties.add("pyIndexerState");
        properties.add("pyRunState");
        properties.add("pySystemName");
        properties.add("pyLastPulseDateTime");
        
        spec.setOutputProperties(properties.toArray(new String[0]));
        
        if (activeOnly)
        	spec.addEqualsCondition("pyCleanShutdown", String.valueOf(false));
        
        if (clusterMembersOnly)
        	spec.addCondition("pyClusterAddress", ListCondition.Operator.NOT_EQUAL, "None");
        
        // add the condition to either include or exclude provisional nodes 
        if (nodeType == NodeType.PROVISIONAL) {
            spec.addCondition("pySysNodeID", ListCondition.Operator.LIKE, PROVISIONAL_NODE + "%");
        } else if (nodeType == NodeType.PERMANENT) {
            // NOT LIKE with the prefix pattern keeps every ID that does not start with the
            // provisional prefix.
            spec.addCondition("pySysNodeID", ListCondition.Operator.NOT_LIKE, PROVISIONAL_NODE + "%");
        }
        
        return getNodes(thread, spec, indexOnly);
    }

    /**
     * Runs the query and turns each row into a SystemNode. The indexOnly filter is applied here in
     * Java, after the query, not in the database. Node names are lowercased, and a blank
     * pyIndexerState becomes a null state, not an enum value. On a DatabaseException, the nodes
     * collected so far are returned.
     */
    private Set<SystemNode> getNodes(IPRThread thread, BasicListSpecification spec, boolean indexOnly)
    {
        Set<SystemNode> nodes = new HashSet<SystemNode>();
        EngineDatabase db = (EngineDatabase) thread.getDatabase();
        ResultIteratorResultPackager packager = spec.getResultIteratorPackager();
        try
        {
            db.list(spec, packager);

            ResultPageIterator resultIter = packager.getResultIter();
            while (resultIter.hasNext())
            {
                ClipboardPage resultPage = (ClipboardPage)resultIter.next();
                // With indexOnly true, a row whose pyIndexDirectory is missing, empty or only
                // spaces is skipped. With indexOnly false, every row is kept.
                if (!indexOnly || !StringUtils.isBlank(resultPage.getStringIfPresent("pyIndexDirectory"))) {
                    String indexerState = resultPage.getStringIfPresent("pyIndexerState");
                    SystemNode newNode = new SystemNode(resultPage.getString("pySysNodeID"), 
                                                        resultPage.getString("pyNodeName").toLowerCase(), 
                                                        resultPage.getString("pyRunState"), 
                                                        resultPage.getString("pySystemName"), 
                                                        resultPage.getStringIfPresent("pyIndexDirectory"),
                                                        resultPage.getStringIfPresent("pyIndexerAddress"), 
                                                        StringUtils.isBlank(indexerState) ? null : NodeState.enumOf(indexerState));
                    newNode.setLastPulseDateTime(resultPage.getString("pyLastPulseDateTime"));
                    nodes.add(newNode);
                }
            }
        }
        catch (DatabaseException de)
        {
        	oLog.error("Failed to retrieve the names of nodes in this cluster.", de);
        	// The return value is still the partly filled set; the finally block closes the
        	// packager before it goes back to the caller.
        	return nodes;
        }
        finally 
        {
            // The packager is closed on every path. A failure while closing shows up only at debug
            // level and does not change the result.
            if (packager != null)
            {
                try
                {
                    packager.close();
                }
                catch (DatabaseException de)
                {
                    if (oLog.isDebugEnabled())
                        oLog.debug("Exception occurred while closing packager",de);
                }
            }
        }
        return nodes;
    }
        
    /**
     * Opens the record of the running node, found by the pxSystemNodeID on its node page, and
     * never creates one.
     */
    private ClipboardPage getStatusNodesPage(IPRThread thread) throws DatabaseException
    {
        return getStatusNodesPage(thread, thread.getNodePage().getString("pxSystemNodeID"), false);
    }
    
    /**
     * Builds the key from the thread's node page and the given ID. For example, system "Prod",
     * node "AppA" and ID "prvsnl-ab" look up "prod", "appa" and "PRVSNL-AB". The system and node
     * names always come from the current node's page. A page created here is not saved; the caller
     * must save it.
     */
    private static ClipboardPage getStatusNodesPage(IPRThread thread, String sysNodeID, boolean createIfNotExist) throws DatabaseException {
        
        ClipboardPage processPage = thread.getNodePage();
        StringMap openPage = new HashStringMap();
        openPage.putString("pxObjClass", STATUS_NODES_CLASS);
        openPage.putString("pySystemName", processPage.getString("pxSystemName").toLowerCase());
        openPage.putString("pyNodeName", processPage.getString("pxSystemNode").toLowerCase());
        openPage.putString("pySysNodeID", sysNodeID.toUpperCase());
        ClipboardPage statusNodesPage = thread.getDatabase().open(openPage, false);
        
        // A new page gets the same database time for its create, update and last-index-build
        // stamps, and the current assembler version hash.
        if (statusNodesPage == null && createIfNotExist)
        {
            EngineDatabase database = (EngineDatabase) thread.getDatabase();
            DateTimeUtils dtUtils = PREngineProvider.getExec().getDateTimeUtils();
            String saveTime = dtUtils.formatDateTimeStamp(database.getCurrentDBTime());
            
        	// the record didn't already exist, so create a new page and add initial properties
            statusNodesPage = thread.createPage(STATUS_NODES_CLASS, null);
            statusNodesPage.putString("pySystemName", processPage.getString("pxSystemName").toLowerCase());
            statusNodesPage.putString("pyNodeName", processPage.getString("pxSystemNode").toLowerCase());
            statusNodesPage.putString("pySysNodeID", sysNodeID.toUpperCase());
            statusNodesPage.putString("pxCreateDateTime", saveTime );
            statusNodesPage.putString("pxUpdateDateTime", saveTime );
            statusNodesPage.putString("pyLastIndexBuildDateTime", saveTime );
            statusNodesPage.putString("pzAsmCacheConfigID", PREngineProvider.getGen().getAssemblyInfo().getAssemblerVersionHash());
        }
        
    	// Whether the page was opened or created, it gets the current node's cluster ID. It gets
    	// pzSourceRevision only when the dictionary defines that property for the class.
    	if (statusNodesPage!=null) {
	    	// the status node belongs to the cluster of the current node
	    	statusNodesPage.putString("pxClusterID", processPage.getString("pxClusterID"));
            ImmutablePropertyInfo ipi = thread.getDictionary().getImmutablePropertyInfo(STATUS_NODES_CLASS, "pzSourceRevision");
            if (ipi!=null) {
                // engine revision tracking
                statusNodesPage.putString("pzSourceRevision", ClusterInfo.CLUSTER_VERSION);
            }
    	}
       
        
    	return statusNodesPage;
    }
    
    /**
     * Makes up to 10 attempts, each with a new UUID. The save uses onlyIfNew true, so any
     * DatabaseException is treated as a taken ID and the loop tries again. After the tenth
     * failure, it throws a new exception that wraps the last one.
     */
    public ClipboardPage insertProvisionalNode(String systemName, String nodeName) throws DatabaseException {
    	DatabaseException dbException = null;

    	// if a duplicate provisional ID is generated,
    	// try again a few times before giving up
    	int retries = 0;
    	while (retries < 10) {
    		// The ID is the prefix followed by the 36-character UUID text. getStatusNodesPage
    		// uppercases it before it is used as the key.
    		String sysNodeID = PROVISIONAL_NODE + UUID.randomUUID().toString();
        	try {
        		return upsertNode(systemName, nodeName, sysNodeID, PegaNode.RunState.startingUp, "", PREngineProvider.getGen().getAssemblyInfo().getAssemblerVersionHash(), true);
        	} catch (DatabaseException dbe) {
        		dbException = dbe;
        		oLog.debug("Provisional UUID already in use '" + sysNodeID + "'; generating new id", dbe);
        		retries ++;
        	}
    	}
    	throw new DatabaseException(dbException, "Unable to create a provisional node record in the database - too many unsuccessful tries to generate a unique ID");
    }
    
    public boolean deleteProvisionalNode(String systemName, String nodeName, String provisionalUUID) {
    	// safety check - only delete provisional nodes
    	if (!provisionalUUID.contains(PROVISIONAL_NODE)) {
    		oLog.debug(provisionalUUID + " is not a provisional node, skipping deletion.");
    		return false;
    	}
    	
        // Uses the thread held by ThreadContainer, not a thread passed in by the caller.
        PRThread thread = ThreadContainer.get();
        EngineDatabase database = (EngineDatabase)thread.getDatabase();
        
        // Builds a page with only the key values, matching the case rules used elsewhere, and
        // deletes by that page without opening the record first.
        ClipboardPage nodePage = thread.createPage(STATUS_NODES_CLASS, null);
        nodePage.putString("pySystemName", systemName.toLowerCase());
        nodePage.putString("pyNodeName", nodeName.toLowerCase());
        nodePage.putString("pySysNodeID", provisionalUUID.toUpperCase());
        try {
        	database.delete(nodePage, false);
			return true;
		} catch (DatabaseException dbe) {
			// Any DatabaseException gives false with only a debug message, so callers learn only
			// whether the delete succeeded.
			oLog.debug("Unable to delete provisional node with ID: '" + provisionalUUID + "'. Could not be found.", dbe);
			return false;
		}
    }
    
    /**
     * Builds the record through getProvisionalNodePage and saves it. With onlyIfNew true, the save
     * is meant for a new record only, and insertProvisionalNode relies on that.
     */
    public ClipboardPage upsertNode(String systemName, String nodeName, String nodeId, PegaNode.RunState runState, String codesetsList, String asmCacheConfigID, boolean onlyIfNew) throws DatabaseException {
        PRThread thread = ThreadContainer.get();
        EngineDatabase database = (EngineDatabase)thread.getDatabase();
        ClipboardPage nodePage = getProvisionalNodePage(nodeId, runState, codesetsList, asmCacheConfigID);
        saveNodePage(database, nodePage, onlyIfNew);
        return nodePage;
    }
        
    /**
     * Opens the record for nodeId, or creates it if missing, and sets the run-state fields without
     * saving. For stopped or shuttingDown, pyCleanShutdown and pyShutdownNow are "true" and
     * pyStoppedDateTime is the database time. For other states, both flags are "false" and
     * pyStoppedDateTime is null. Only startingUp sets pyStartedDateTime.
     */
    private ClipboardPage getProvisionalNodePage(String nodeId, PegaNode.RunState runState, String codesetsList, String asmCacheConfigID) throws DatabaseException {
    	PRThread thread = ThreadContainer.get();
        EngineDatabase database = (EngineDatabase)thread.getDatabase();    	
        
        ClipboardPage nodePage  = SystemNodesDAO.getStatusNodesPage((IPRThread) thread, nodeId, true);
        DateTimeUtils dtUtils = PREngineProvider.getExec().getDateTimeUtils();
        // The single database timestamp read here is shared by the stopped, started, last-pulse
        // and update fields.
        String saveTime = dtUtils.formatDateTimeStamp(database.getCurrentDBTime());

        // record the run state and the shutdown / start times
        nodePage.putString("pyRunState", runState.toString());
        nodePage.putString("pyCleanShutdown", (runState.equals(PegaNode.RunState.shuttingDown) || runState.equals(PegaNode.RunState.stopped))? "true" : "false");
        nodePage.putString("pyShutdownNow",  (runState.equals(PegaNode.RunState.shuttingDown) || runState.equals(PegaNode.RunState.stopped))? "true" : "false");
        nodePage.putString("pyStoppedDateTime", (runState.equals(PegaNode.RunState.shuttingDown) || runState.equals(PegaNode.RunState.stopped)) ? saveTime : null);
        
        if (runState.equals(PegaNode.RunState.startingUp)) {
            nodePage.putString("pyStartedDateTime", saveTime);
        }
        
        nodePage.putString("pyCodesetsList", codesetsList);
        nodePage.putString("pzAsmCacheConfigID", asmCacheConfigID);         
        //set last pulse time
        nodePage.putString("pyLastPulseDateTime", saveTime);

        nodePage.putString("pxUpdateDateTime", saveTime);	        	
        return nodePage;
    }
    
    /**
     * Opens or creates the permanent record and copies the shutdown flags, times, cluster address
     * and names from the provisional page. The permanent ID, the current assembler hash and the
     * given run state replace what the provisional page held. Copying pyStartedDateTime keeps the
     * start time from the provisional record.
     */
    private ClipboardPage getPermanentNodePage(PRThread thread, ClipboardPage provisionalPage, String permanentId, PegaNode.RunState runState) throws DatabaseException {
    	ClipboardPage permanentPage = getStatusNodesPage((IPRThread) thread, permanentId, true);
        permanentPage.putString("pyCleanShutdown", provisionalPage.getString("pyCleanShutdown"));
        permanentPage.putString("pyLastPulseDateTime", provisionalPage.getString("pyLastPulseDateTime"));
        permanentPage.putString("pyShutdownNow", provisionalPage.getString("pyShutdownNow"));
        permanentPage.putString("pyStartedDateTime", provisionalPage.getString("pyStartedDateTime"));
        permanentPage.putString("pyStoppedDateTime", provisionalPage.getString("pyStoppedDateTime"));
        permanentPage.putString("pyClusterAddress", provisionalPage.getString("pyClusterAddress"));
        permanentPage.putString("pySystemName", provisionalPage.getString("pySystemName"));
        permanentPage.putString("pyNodeName", provisionalPage.getString("pyNodeName"));
        permanentPage.putString("pySysNodeID", permanentId.toUpperCase());
        permanentPage.putString("pzAsmCacheConfigID", PREngineProvider.getGen().getAssemblyInfo().getAssemblerVersionHash());
        permanentPage.putString("pyRunState", runState.toString());
        
        return permanentPage;
    }
    
	public ClipboardPage createPermanentNodeNoClustering(String nodeId, PegaNode.RunState runState, String codesetsList, String asmCacheConfigID) throws DatabaseException {
        PRThread thread = ThreadContainer.get();
        EngineDatabase database = (EngineDatabase)thread.getDatabase();

        ClipboardPage permanentPage = getProvisionalNodePage(nodeId, runState, codesetsList, asmCacheConfigID);
        // The "None" address keeps this node out of getIndexNodes and getActiveIndexNodes, which
        // drop rows with that address.
        permanentPage.putString("pyClusterAddress", "None");
        // the node is written once, at its start: the time of this save is its start time
        permanentPage.putString("pyStartedDateTime", permanentPage.getString("pyLastPulseDateTime"));
        
        // Saved without onlyIfNew, so an existing record for this ID is overwritten, unlike the
        // provisional insert.
        saveNodePage(database, permanentPage, false);
    	return permanentPage;

    }
    
    /**
     * Create and save the permanent node page, then delete the provisional node (if found).
     * @param thread
     * @param provisionalId
     * @param permanentId
     * @param runState
     * @return
     * @throws DatabaseException if there is a problem creating or saving the permanent node page
     */
    public ClipboardPage createPermanentNode(PRThread thread, String provisionalId, String permanentId, PegaNode.RunState runState) throws DatabaseException {
        // If the provisional record is missing, the error is logged and the permanent record is
        // opened or created as it is, without copied fields. The permanent page is saved before
        // the provisional record is deleted. If that save throws, the exception propagates and the
        // provisional record stays.
        EngineDatabase database = (EngineDatabase)thread.getDatabase();
        ClipboardPage provisionalPage = getStatusNodesPage((IPRThread) thread, provisionalId, false);
        ClipboardPage permanentPage;
        if (provisionalPage == null) {
            oLog.error("Provisional ID (" + provisionalId + ") provided not found in the Status Nodes table - continuing startup");
            permanentPage = getStatusNodesPage((IPRThread) thread, permanentId, true);
        } else {
            permanentPage = getPermanentNodePage(thread, provisionalPage, permanentId, runState);
        }
        saveNodePage(database, permanentPage, false);
        
        if (provisionalPage != null) {
            // The outcome of the delete is not checked; a failed delete still lets the permanent
            // page be returned.
            deleteProvisionalNode(provisionalPage.getString("pySystemName"), provisionalPage.getString("pyNodeName"), provisionalId);
        }
        
        return permanentPage;
    }
    
    /**
     * Refuses any page whose class name is not the status class, ignoring case, and returns false
     * without saving. A save failure propagates as a DatabaseException.
     */
    private static boolean saveNodePage(EngineDatabase database, ClipboardPage nodePage, boolean onlyIfNew) throws DatabaseException {
        if (!nodePage.getClassName().equalsIgnoreCase(STATUS_NODES_CLASS)) {
            oLog.error("Attempted to save a Node Page that is not of type" + STATUS_NODES_CLASS);
            return false;
        }
        database.save(nodePage, onlyIfNew, false);
        return true;
    }
    
}
