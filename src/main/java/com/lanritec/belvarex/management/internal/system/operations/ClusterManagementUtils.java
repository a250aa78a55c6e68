/*
 * Helpers for cluster system-state operations that build JSON responses as strings, read the
 * latest stored node states for a cluster snapshot, open one node's state by key, and gather
 * search-index settings. getNodeState takes the node IDs from a cluster state page and runs one
 * query for each node's newest state before a given time. It then passes the results to
 * formNodeStateJSON, which writes the nodeState array and reports nodes with no row into the
 * caller's errorContent builder. errorContent holds bare comma-separated JSON values, which
 * buildSystemStateJSON wraps in brackets. A single lazily created instance is exposed through
 * getInstance.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.search.nextgen.FTSNode;
import com.lanritec.belvarex.priv.search.nextgen.IndexesInfo;
import com.lanritec.belvarex.priv.search.nextgen.SettingsAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorManagementOperations;
import com.lanritec.platform.pegasearch.PegaSearch;
import com.lanritec.platform.pegasearch.internal.FTSSettings;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ClusterManagementUtils {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	
    /**
     * JSON keys and fragments are stored with their surrounding double quotes, so they can be
     * appended as they are into hand-built JSON text.
     */
    static final String STATUS = "\"status\"";
	static final String SERVED_BY = "\"servedBy\"";
	static final String ERROR = "\"error\"";
	static final String DATA = "\"data\"";
	static final String COLON = ":";
    private static final String STATUS_WITH_COLON = STATUS + COLON;
    private static final String SERVED_BY_WITH_COLON = SERVED_BY + COLON;
    private static final String ERROR_WITH_COLON = ERROR + COLON;
	static final String DEBUG_MESSAGE = "Job executed successfully on %s. Result %s";
	static final String CLUSTER_STATE = "\"clusterState\"";
	static final String NODE_STATE = "\"nodeState\"";
	static final String COMMA = ",";
	static final String DOUBLE_QUOTE = "\"";
    static final String NODEID = "\"nodeID\"";
    static final String ERRORMESSAGE = "\"errorMessage\"";
    /**
     * This is already quoted, so it serves directly as the JSON string value in each per-node
     * error object.
     */
    static final String TEXTMESSAGE = "\"Date is not persisted in DataBase\"";
    static final String ERROR_MESSAGE_CLUSTERPAGE_NULL = "Unable to retrive Cluster State from Database for given createDateTime :";
    static final String ERROR_MESSAGE_NODEPAGE_NULL = "Unable to retrive Node State from Database for given createDateTime : %s NodeID : %s";
    static final String DATABASE_EXCEPTION = "Failed to open Database with createDateTime : ";
    /**
     * This quoted string is appended straight into errorContent, so it becomes a string element of
     * the error array when the query fails.
     */
    static final String EXECUTE_RDB_EXCEPTION = "\"Unable to get pzpvStream for the availableNodeIDs\"";
    static final String ERROR_NODEPAGE_CLUSTERSTATE ="Failed to open instance with createDateTime : %s and nodeID : %s";
    static final String ZIP_CREATION_ERROR = "IO exception encountered when trying to create ZIP archive: %s";
    private static final LogHelper oLog = new LogHelper(ClusterManagementUtils.class);
	
	ClusterManagementUtils() {

	}

    /**
     * Created on the first call to getInstance and reused afterwards.
     */
    private static ClusterManagementUtils INSTANCE = null;

    public static ClusterManagementUtils getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ClusterManagementUtils();
        }
        return INSTANCE;
    }

	/**
	 * Produces {"status":..,"servedBy":..,"error":[..],"data":..}, with status "200" when
	 * errorContent is empty and "207" otherwise. errorContent must be non-null, and dataContent
	 * and nodeID are inserted without escaping. Example: data "{}", error "" and node "n1" give
	 * {"status":"200","servedBy":"n1","error":[],"data":{}}.
	 */
	String buildSystemStateJSON(String dataContent, String errorContent, String nodeID) {
		String status = (errorContent.isEmpty() ? (STATUS_WITH_COLON + "\"200\"") : (STATUS_WITH_COLON + "\"207\""));
		String servedBy = SERVED_BY_WITH_COLON + "\"" + nodeID + "\"";
		String error = ERROR_WITH_COLON + "[" + errorContent + "]";
		StringBuilder state = StringBuilderFactory.acquire();
		state.append("{").append(status).append(COMMA).append(servedBy).append(COMMA).append(error).append(COMMA)
				.append(DATA).append(COLON).append(dataContent).append("}");
		return StringBuilderFactory.exchangeForString(state);
	}

	/* getNodeState() fetches the latest Node State of each available node of the Cluster State Page using a Query*/
	String getNodeState(String aCreateDateTime, PRThread thread, ClipboardPage clusterStatePage, StringBuilder errorContent, List<String> availableNodeIDsList) {
		// Fetch ID's of AvailableNodeID's from Cluster State Page
		Iterator<ClipboardProperty> availableNodeIDs = clusterStatePage.getProperty("pzAvailableNodeIDs").iterator();
		// Builds a SQL IN list such as ('a','o''b') from the page's node IDs, and copies each raw
		// ID into availableNodeIDsList for later matching.
		StringBuilder nodeIdsList = StringBuilderFactory.acquire();
		nodeIdsList.append("(");
		String queryForUniqueNode = null;
		ClipboardPage nodeIdPage = thread.createPage("Code-Pega-List", "nodeIdPage");
		// The cutoff time is bound through the page's prepared value, and the query refers to it
		// as {nodeIdPage.pyPreparedValues(1) DateTime} instead of concatenating it.
		nodeIdPage.putString(".pyPreparedValues(1)", aCreateDateTime);
		String nodeId;
		while (availableNodeIDs.hasNext()) {
			nodeId = availableNodeIDs.next().getStringValue();
			// Add the quoted NodeId to the IN list, escaping single quotes
			nodeIdsList.append("'").append(String.valueOf(nodeId).replace("'", "''")).append("'");
			if (availableNodeIDs.hasNext()) {
				nodeIdsList.append(",");
			}
			// The caller's list is appended to, not cleared, so any IDs it already held stay in it
			// and can be reported by formNodeStateJSON as well.
			availableNodeIDsList.add(nodeId);
		}
		nodeIdsList.append(")");
		// The inner query finds each node's newest pxCreateDateTime strictly before the cutoff.
		// The outer join keeps the rows with exactly that time, so two rows sharing that time both
		// come back for one node.
		try {
			// Generate a Query for fetching the required Node State
			queryForUniqueNode = new StringBuilder()
					.append("SELECT pxCreateSystemID,pzPVStream FROM {Class:Log-System-State-Node}, ")
					.append("(SELECT pxCreateSystemID as sysNodeID ,max(pxCreateDateTime) as maxTime From ")
					.append("{Class:Log-System-State-Node} WHERE pxCreateDateTime < {nodeIdPage.pyPreparedValues(1) DateTime} AND pxObjClass = 'Log-System-State-Node' AND pxCreateSystemID in ")
					.append(StringBuilderFactory.exchangeForString(nodeIdsList))
					.append("GROUP BY ").append("pxCreateSystemID").append(") table2 WHERE ")
					.append("pxCreateSystemID").append(" = ").append("table2").append(".").append("sysNodeID")
					.append(" AND ").append("pxCreateDateTime").append(" = ").append("table2").append(".")
					.append("maxTime").append(" AND ").append("pxObjClass").append(" = ").append("'")
					.append("Log-System-State-Node").append("'").toString();
			// Results land in nodeIdPage, which formNodeStateJSON reads through pxResults.
			thread.getDatabase().executeRDB(queryForUniqueNode, nodeIdPage);
		} catch (DatabaseException e) {
			// A query failure is recorded, not thrown, and the JSON is still formed from whatever
			// nodeIdPage holds.
			errorContent.append(EXECUTE_RDB_EXCEPTION);
		}
		return formNodeStateJSON(nodeIdPage, availableNodeIDsList, errorContent);
	}
	
	/* Iterate through pxResults from the above generated Page And reduces the availableNodeIDsList 
	 * and formNodeStateJSON() generates a JSON Containing all the Page Node State data.*/
	String formNodeStateJSON(ClipboardPage nodeIdPage, List<String> availableNodeIDsList, StringBuilder errorContent) {
		// Each result page adds its pzStateInJSON text unchanged, comma-separated, inside
		// "nodeState":[...].
		Iterator<ClipboardProperty> iterator = nodeIdPage.getProperty("pxResults").iterator();
		StringBuilder nodeState = StringBuilderFactory.acquire();
		nodeState.append(NODE_STATE).append(":").append("[");
		while (iterator.hasNext()) {
			ClipboardPage cp = iterator.next().getPageValue();
			String nodeId = cp.getString("pxCreateSystemID");
			nodeState.append(cp.getString("pzStateInJSON"));
			// removing the NodeId's that have a persisted Node State
			availableNodeIDsList.remove(nodeId);
			if (iterator.hasNext()) {
				nodeState.append(",");
			}
		}
		// Checking if the availableNodeIDsList size is 0 or not
		// If not 0, generate an error string
		nodeState.append("]");
		// IDs still in the list had no result row, and each becomes
		// {"nodeID":"id","errorMessage":"Date is not persisted in DataBase"}. Example: list [A,B]
		// with a row only for A leaves B, so one object for B is added, after a comma if the query
		// error was already recorded. remove drops only the first match, so a duplicated ID found
		// once is still reported.
		if (!availableNodeIDsList.isEmpty()) {
			if (errorContent.length() > 0) {
				errorContent.append(",");
			}
			Iterator<String> availableNodeIDsIter = availableNodeIDsList.iterator();
			while (availableNodeIDsIter.hasNext()) {
				String nodeId = availableNodeIDsIter.next();
				errorContent.append("{").append(NODEID).append(":").append("\"").append(nodeId).append("\"").append(",")
						.append(ERRORMESSAGE).append(":").append(TEXTMESSAGE).append("}");
				if (availableNodeIDsIter.hasNext()) {
					errorContent.append(",");
				}
			}
		}
		return StringBuilderFactory.exchangeForString(nodeState);
	}

	/**
	 * Opens one Log-System-State-Node instance by its exact create time, class and system ID. A
	 * DatabaseException is logged with its cause and rethrown as SystemOperationsException
	 * carrying only the formatted message.
	 */
	ClipboardPage getNodeStatePage(String aNodeId, String aCreateDateTime, PRThread thread) {
    	ClipboardPage nodeStatePage;
		HashStringMap rulekeys = new HashStringMap();
        rulekeys.putString("pxCreateDateTime", aCreateDateTime);
        rulekeys.putString("pxObjClass", "Log-System-State-Node");
        rulekeys.putString("pxCreateSystemID", aNodeId);
		try {
			nodeStatePage = thread.getDatabase().open(rulekeys, false);
		} catch (DatabaseException e) {
			String errorMsg = String.format(ERROR_NODEPAGE_CLUSTERSTATE, aCreateDateTime, aNodeId);
			oLog.error(errorMsg,e);
			throw new SystemOperationsException(errorMsg);
		}
		return nodeStatePage;
	}

	/**
	 * @return SearchIndex Settings
	 * @param threadForTools
	 *            thread providing the tools, pegasearch instance and queueprocessor instance
	 * @description Collects SearchIndex Settings details into a SearchIndexSettings object
	 */
    SearchIndexSettings searchIndexSettingsToObject(PRThread threadForTools, PegaSearch instanceOfPegaSearch,
                                            QueueProcessorManagementOperations instanceOfQueueProcessorManagementAPI) {

        SettingsAPI settings;
        PublicAPI tools = threadForTools.getPublicAPI();
        settings = instanceOfPegaSearch.getPegaSearchManager().getSettings();
        Collection<FTSNode> indexNodeCollection = instanceOfPegaSearch.getSearchClusterManager().getIndexNodes();
        // Details for both queue processors are fetched by name before the branch, so either
        // result includes them.
        ClipboardPage FTSIncrementalIndexerPage = instanceOfQueueProcessorManagementAPI.getQueueProcessorDetails(tools, "pyFTSIncrementalIndexer");
        ClipboardPage BatchIndexProcessorPage = instanceOfQueueProcessorManagementAPI.getQueueProcessorDetails(tools, "pyBatchIndexProcessor");
        SearchIndexSettings settingsToReturn;
        IndexesInfo indicesInfo;
        // With the search service disabled, index details come from the index admin. Otherwise an
        // IndexesInfo built from three empty maps stands in, and node list, settings and processor
        // pages are passed the same way in both cases.
        if(!settings.isSearchServiceEnabled()){
            indicesInfo = instanceOfPegaSearch.getPegaIndexAdmin().getIndicesInfo();
            settingsToReturn = new SearchIndexSettings(indexNodeCollection, (FTSSettings) settings, indicesInfo,FTSIncrementalIndexerPage,BatchIndexProcessorPage);
        } else{
            indicesInfo = new IndexesInfo(Collections.emptyMap(),Collections.emptyMap(),Collections.emptyMap());
            settingsToReturn = new SearchIndexSettings(indexNodeCollection, (FTSSettings) settings, indicesInfo,FTSIncrementalIndexerPage,BatchIndexProcessorPage);
        }
        return settingsToReturn;
    }


}
