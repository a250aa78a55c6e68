/*
 * Builds node-level and cluster-level system state as JSON and purges old node-state records.
 * ComponentCategory ties each category to a JSON key, a clipboard class, a node or cluster scope
 * and a lazily built handler. getNodeState and getClusterState pick categories by scope and pass
 * them with the current thread to SystemStateJSONUtils, then wrap the result in braces. purge runs
 * two delete queries in a fixed order against Log-System-State-Node. Both queries go through
 * deleteFromDB, which binds the class name and a 30-day cutoff on a temporary page named
 * deleteOperationResults.
 */
package com.lanritec.belvarex.monitor.internal.state;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.state.ISystemState;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.platform.cluster.management.ClusterManager;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.ArrayList;
import java.util.List;

public class SystemState implements ISystemState{

	private static final String VERSION = ModuleVersion.register("$Id: SystemState.java 158443 2015-10-14 09:00:34Z devuser $");

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static SystemState INSTANCE;

	private static final LogHelper oLog = new LogHelper(SystemState.class);

	private ClusterManager clusterManager;
	private String mCurrentNodeID;

	private SystemStateJSONUtils mSystemStateJSONUtils ;

	private static final String CLIPBOARD_PAGE_NAME_FOR_DELETE_OPERATION = "deleteOperationResults";

	/**
	 * Finds, for each node, its newest record older than the cutoff; the placeholders read the
	 * page that deleteFromDB creates under the matching name.
	 */
	private static final String QUERY_MAXTIME_FOR_EACH_NODE =
		"SELECT pxCreateSystemID, max(pxCreateDateTime) AS maxtime " +
		"FROM {Class:Log-System-State-Node} " +
		"WHERE pxObjClass= {deleteOperationResults.pyPreparedValues(1)} " +
		"AND pxCreateDateTime < {deleteOperationResults.pyPreparedValues(2) DateTime} " +
		"GROUP BY pxCreateSystemID";

	/**
	 * Selects keys of records older than their own node's newest pre-cutoff record. Example: a
	 * node with records 40 and 35 days old has maxtime at 35 days, so only the 40-day record is
	 * selected.
	 */
	private static final String QUERY_INSKEYS_LESSTHAN_MAXTIME_FOR_EACH_NODE =
			"SELECT pzInsKey " +
			"FROM {Class:Log-System-State-Node} TABLE1, " +
			"(" + QUERY_MAXTIME_FOR_EACH_NODE + ") TABLE2 " +
			"WHERE pxObjClass= {deleteOperationResults.pyPreparedValues(1)} " +
			"AND TABLE1.pxCreateSystemID=TABLE2.pxCreateSystemID " +
			"AND TABLE1.pxCreateDateTime<TABLE2.maxtime";


	private static final String QUERY_DELETE_NODESTATERECORDS_EXCEPT_LATEST_FOR_EACH_NODE =
			"DELETE FROM {Class:Log-System-State-Node} " +
			"WHERE pxObjClass= {deleteOperationResults.pyPreparedValues(1)} " +
			"AND pzInsKey IN (" + QUERY_INSKEYS_LESSTHAN_MAXTIME_FOR_EACH_NODE + ")";

	/**
	 * Nodes with at least one record newer than the cutoff.
	 */
	private static final String QUERY_FOR_DISTINCT_NODES =
			"SELECT DISTINCT pxCreateSystemID " +
			"FROM {Class:Log-System-State-Node} " +
			"WHERE pxObjClass= {deleteOperationResults.pyPreparedValues(1)} " +
			"AND pxCreateDateTime > {deleteOperationResults.pyPreparedValues(2) DateTime}";


	/**
	 * Deletes old records only for nodes with a record newer than the cutoff. Run after the first
	 * query, this removes the last old record of nodes that are still reporting.
	 */
	private static final String QUERY_DELETE_ENTRIES_OLDER_THAN_30DAYS =
			"delete from {Class:Log-System-State-Node} " +
			"where pxObjClass = {deleteOperationResults.pyPreparedValues(1)} " +
			"and pxCreateDateTime < {deleteOperationResults.pyPreparedValues(2) DateTime} " +
			"AND pxCreateSystemID IN (" + QUERY_FOR_DISTINCT_NODES + ")";


	/**
	 * Pulls the cluster manager, JSON helper and node id from the platform providers; the
	 * package-private constructor below takes them as arguments instead.
	 */
	private SystemState() {
		clusterManager = PRModulesProvider.get().getCluster().getClusterManager();
		mSystemStateJSONUtils = SystemStateJSONUtils.getInstance();
		mCurrentNodeID = ((IPRNode)PREngineProvider.getSession().getNodeContainer()).getNodeUniqueID();
	}
	
	SystemState(ClusterManager clusterManager, String nodeId, SystemStateJSONUtils systemStateJSONUtils) {
		this.clusterManager = clusterManager;
		this.mCurrentNodeID = nodeId;
		this.mSystemStateJSONUtils = systemStateJSONUtils;
	}
	

	public static SystemState getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new SystemState();
		}

		return INSTANCE;
	}

	/**
	 * @deprecated Delegates to the cluster management API.
	 */
	@Override
	@Deprecated
	public boolean persistNodeState() {
		return ((PegaAPI) getThread().getPublicAPI())
				.getSystemOperationsProvider().getClusterManagementAPI()
				.persistNodeState();
	}
	
	/**
	 * @deprecated Delegates to the cluster management API.
	 */
	@Override
	@Deprecated
	public boolean persistClusterState() {
		return ((PegaAPI) getThread().getPublicAPI())
				.getSystemOperationsProvider().getClusterManagementAPI()
				.persistClusterState();
	}

	/**
	 * Function to return node specific state information.
	 */
	@Override
	public String getNodeState() {
		StringBuilder myJSON = new StringBuilder();

		String myNodeId = getNodeId();
		// Node categories are those with isClusterSpecific false: PRLOGGING, PRCONFIG, JVM_INFO,
		// OS_INFO and DATABASE_INFO.
		String nodeCategories = mSystemStateJSONUtils.getSystemStateAsJSON(ComponentCategory.getAllNodeCategories(), getThread());

		// Produces {"nodeId":"<id>",<categories>}, with the categories' JSON pasted in unchanged.
		myJSON.append(SystemStateJSONUtils.OPEN_CURL_BRACE).
		 append(SystemStateJSONUtils.NODEID).append(SystemStateJSONUtils.COLON).append(SystemStateJSONUtils.DOUBLE_QUOTE).append(myNodeId).append(SystemStateJSONUtils.DOUBLE_QUOTE).append(SystemStateJSONUtils.COMMA).
		 append(nodeCategories).
		append(SystemStateJSONUtils.CLOSE_CURL_BRACE);

		return myJSON.toString();
	}
	
	
	@VisibleForTesting
	String getNodeId() {
		return mCurrentNodeID;
	}

	/**
	 * Function to return cluster state information.
	 */
	@Override
	public String getClusterState() {
		// Each call returns a new list, so removing DATABASE_TABLE does not affect later callers;
		// RULE, CODE and DASS remain.
		List<ComponentCategory> clusterComponentCategories = ComponentCategory.getAllClusterCategories();
		clusterComponentCategories.remove(ComponentCategory.DATABASE_TABLE);

		return SystemStateJSONUtils.OPEN_CURL_BRACE + mSystemStateJSONUtils.getSystemStateAsJSON(clusterComponentCategories, getThread()) + SystemStateJSONUtils.CLOSE_CURL_BRACE;
	}


	public interface ICategoryHandler {
		public void persistData(PRThread thread, String data);

		public ClipboardPage fetchData(PRThread thread);

		public ComponentCategory getCategory();
	}

	public enum ComponentCategory {
		RULE("RuleSetVersionInfo", "Log-System-State-RuleSetVersion", true),
		CODE("CodeSetVersionInfo", "Log-System-State-CodeSetVersion", true),
		PRLOGGING("PRLogging", "Log-System-State-Configuration-PRLogging", false),
		PRCONFIG("PRConfig","Log-System-State-Configuration-PRConfig", false),
		DASS("DASSInfo", "Log-System-State-Configuration-DASS", true),
		JVM_INFO("JVMInfo", "Log-System-State-Configuration-JVMInformation", false),
		OS_INFO("OSInfo", "Log-System-State-Configuration-OSInformation", false),
		DATABASE_INFO("DatabaseInfo", "Log-System-State-Configuration-DatabaseInfo", false),
		DATABASE_TABLE("DatabaseTable", "Log-System-State-Database-Table", true);

		private final String value;
		private final String className;
		private final boolean isClusterSpecific;
		/**
		 * Stored on the enum constant, so one handler is shared by every caller; it is built on
		 * the first getHandler call or replaced through setHandler.
		 */
		private ICategoryHandler handler;

		private ComponentCategory(String value, String className, boolean isClusterSpecific){
			this.value = value;
			this.className = className;
			this.isClusterSpecific = isClusterSpecific;
		}

		/**
		 * Returns categories in declaration order, since values() keeps that order, and the JSON
		 * keys come out in the same order.
		 */
		public static List<ComponentCategory> getAllClusterCategories() {
			List<ComponentCategory> clusterCategories = new ArrayList<ComponentCategory>();
			for(ComponentCategory category : ComponentCategory.values()) {
				if(category.isClusterSpecific()) {
					clusterCategories.add(category);
				}
			}

			return clusterCategories;
		}

		public static List<ComponentCategory> getAllNodeCategories() {
			List<ComponentCategory> clusterCategories = new ArrayList<ComponentCategory>();
			for(ComponentCategory category : ComponentCategory.values()) {
				if(!category.isClusterSpecific()) {
					clusterCategories.add(category);
				}
			}

			return clusterCategories;
		}

		public String getValue(){
			return value;
		}

		public String getClassName() {
			return className;
		}

		public boolean isClusterSpecific() {
			return isClusterSpecific;
		}

		public ICategoryHandler getHandler() {
			if(handler == null) {
				switch(this) {
					case RULE : handler = new RulesetVersionHandler(this);
												break;
					case CODE : handler = new CodeHandler(this);
												break;
					// PRLOGGING and PRCONFIG share one handler class with different property, file
					// name and description; the file lookup runs here on first use.
					case PRLOGGING: handler = new PRFileHandler(this, "belvarex.logging.configuration", "prlog4j2", "xml", "BelvaRex logging configuration");
													 break;
					case PRCONFIG: handler = new PRFileHandler(this, "belvarex.config", "prconfig", "xml", "BelvaRex configuration");
												 break;
					case DASS : handler = new DASSHandler(this);
											break;
					case JVM_INFO : handler = new JVMInfoHandler(this);
											break;
					case OS_INFO : handler = new OSInfoHandler(this);
											break;
					case DATABASE_INFO : handler = new DatabaseInfoHandler(this);
											break;
					case DATABASE_TABLE : handler = new DatabaseTableHandler(this);
																break;
					default : break;
				}
			}
			return handler;
		}

		/**
		 * Replaces the cached handler, so later getHandler calls return it instead of building
		 * one.
		 */
		void setHandler(ICategoryHandler handler) {
			this.handler = handler;
		}
	}

	//Deletes entries older than 30 days except the latest one for each node
	@Override
	public void purge() {
		purgeNodeState();
	}

	//Deletes entries older than 30 days except the latest one for each node
	public void purgeNodeState() {
		if(oLog.isDebugEnabled()) {
			oLog.debug("NodeSystemState : beginning purge");
		}

		// Order matters: the first delete leaves each node only its newest pre-cutoff record, and
		// the second removes that record for nodes that also have newer ones. Example: records 40,
		// 35 and 5 days old lose 40, then 35. A node with only 40 and 35 keeps 35.
		int deletedEntriesCount = deleteFromDB(QUERY_DELETE_NODESTATERECORDS_EXCEPT_LATEST_FOR_EACH_NODE, 30);
		if(oLog.isDebugEnabled()) {
			oLog.debug("NodeSystemState : first delete query has deleted " + deletedEntriesCount + " entries");
		}
		// Reuses the variable, so only each count on its own is logged, never the total.
		deletedEntriesCount = deleteFromDB(QUERY_DELETE_ENTRIES_OLDER_THAN_30DAYS, 30);
		if(oLog.isDebugEnabled()) {
			oLog.debug("NodeSystemState : second delete query has deleted " + deletedEntriesCount + " entries");
		}
	}

	/**
	 * Negates retentionDays and passes it as the day offset to addToDate; 30 becomes "-30", a
	 * cutoff 30 days before the current timestamp.
	 */
	private int deleteFromDB(String deleteQuery, int retentionDays) {
		int deletedEntries = 0;
		PRThread prThread = getThread();
		String retentionDaysAsString = (-retentionDays)+"";
		// The page name must match the deleteOperationResults placeholders in the queries.
		ClipboardPage resultsPage = prThread.createPage("Code-Pega-List", CLIPBOARD_PAGE_NAME_FOR_DELETE_OPERATION);
		resultsPage.getProperty("pyMaxRecords").setValue(0);
		String currentTime = prThread.getDateTimeUtils().getCurrentTimeStamp();
		String cutoffTime = prThread.getDateTimeUtils().addToDate(currentTime, retentionDaysAsString, "0", "0", "0");

		// Index 1 is the object class and index 2 the cutoff, matching pyPreparedValues(1) and (2)
		// in every query.
		resultsPage.putString(".pyPreparedValues(1)", "Log-System-State-Node");
		resultsPage.putString(".pyPreparedValues(2)", cutoffTime);
		try {
			// On DatabaseException the error is logged and 0 is returned; the finally block
			// removes the page from the clipboard whether or not the query succeeds.
			deletedEntries = prThread.getDatabase().executeRDB(deleteQuery, resultsPage);
		} catch (DatabaseException e) {
			oLog.error("error while purging instances of "+"Log-System-State-Node", e);
			if(oLog.isDebugEnabled())
				oLog.debug("Failing query is " + deleteQuery);
		} finally {
			resultsPage.removeFromClipboard();
		}
		return deletedEntries;
	}

	@VisibleForTesting
  PRThread getThread() {
		// Every state and purge call goes through this method to get the current thread, so one
		// override in a test replaces the thread for all of them.
		return ThreadContainer.get();
	}

}
