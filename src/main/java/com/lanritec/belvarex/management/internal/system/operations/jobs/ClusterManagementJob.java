/*
 * Builds JSON reports about the node this code runs on and returns them as strings, picking the
 * report from the operation named in the job input. Values come from the session's node container,
 * its "pxProcess" clipboard page, the cluster's node classification, the Java runtime and system
 * properties, and the integration and data engines. The complete report starts from a copy of the
 * high-level report and then adds more keys, while the node-details report is a separate, smaller
 * set with its own key names. The node is looked up again through the session on each call, so
 * every value reflects the node at the moment it is read.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.ClusterManagementJobInput;
import com.lanritec.belvarex.management.internal.utils.SystemOperationsUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public class ClusterManagementJob extends AbstractSystemOperationsJob<ClusterManagementJobInput, String>
{
	private static final String VERSION = ModuleVersion.register("$Id: ClusterManagementJob.java 206822 2016-08-04 11:31:43Z AlexSample $");
	private static final LogHelper O_LOG = new LogHelper(ClusterManagementJob.class);
	/**
	 * Key names written into the JSON output; consumers of the reports see these strings as field
	 * names.
	 */
	static final String SYSTEM_RUN_STATE = "pxSystemRunState";
	static final String NODE_ID = "pxNodeId";
	static final String SERVER_NAME = "pxServerName";
	static final String SYSTEM_START_TIME = "pxSystemStartTime";
	static final String PULSE_LAST_RUN = "pxPulseLastRun";
	static final String NUMBER_OF_REQUESTORS = "pxNumberRequestors";
	static final String NUMBER_OF_AGENTS = "pxNumberAgents";
	static final String TOTAL_FREE_MEMORY = "pxTotalFreeMemory";
	static final String TOTAL_MEMORY = "pxTotalMemory";
	static final String NUMBER_OF_USERS = "pxNumberUsers";
	static final String NODE_TYPE = "pxNodeType";
	static final String IS_MULTI_THREAD_ENABLED = "pxIsMultiThreadEnabled";
	static final String SYSTEM_NAME = "pxSystemName";
	static final String NODE_SHORT_DESC = "pxNodeShortDescription";
	static final String PRODUCTION_LEVEL = "pxProductionLevel";
	static final String ARE_CONCURRENT_SESSIONS_ALLOWED = "pxAreConcurrentSessionsAllowed";
	static final String NUMBER_OF_ACTIVE_THREADS = "pxNumberActiveThreads";
	static final String NUMBER_OF_LISTENERS = "pxNumberListeners";
	static final String NUMBER_OF_DB_CONNECTIONS = "pxNumberDatabaseConnections";
	static final String FILE_ENCODING = "pxFileEncoding";
	static final String ACTIVE_NON_QUIESCE_ADMIN_USER_COUNT = "pxNumberActiveNonQuiesceAdminUserCount";

	static final String JAVA_VERSION = "pxJavaVersion";
	static final String JAVA_VENDOR = "pxJavaVendor";
	static final String JAVA_FULL_VERSION = "pxJavaFullVersion";
	static final String JAVA_HOME = "pxJavaHome";
	static final String JAVA_COMPILER = "pxJavaCompiler";
	static final String JAVA_VM_VERSION = "pxJavaVMVersion";
	static final String JAVA_VM_VENDOR = "pxJavaVMVendor";
	static final String JAVA_VM_INFO = "pxJavaVMInfo";
	static final String JAVA_VM_NAME = "pxJavaVMName";
	static final String JAVA_VM_ARGS = "pxJavaVMArgs";

	static final String PORTLET_INITIATED_REQUESTOR_STARTS = "pxNumberPortletInitiatedRequestorStarts";
	static final String BROWSER_INITIATED_REQUESTOR_STARTS = "pxNumberBrowserInitiatedRequestorStarts";
	static final String BATCH_INITIATED_REQUESTOR_STARTS = "pxNumberBatchInitiatedRequestorStarts";
	static final String SERVICE_INITIATED_REQUESTOR_STARTS = "pxNumberServiceInitiatedRequestorStarts";
	
	static final String BUILD_NAME = "pxBuildName";
	static final String BUILD_DATE = "pxBuildDate";
	static final String BUILD_MAJOR_VERSION = "pxBuildMajorVersion";
	static final String BUILD_MINOR_VERSION = "pxBuildMinorVersion";
	static final String BUILD_LABEL = "pxBuildLabel";
	static final String OS_VERSION = "pxOSVersion";
	static final String OS_NAME = "pxOSName";
	static final String OS_ARCH = "pxOSArch";

	/**
	 * Casts the session's node container to IPRNode on every call rather than caching it, so each
	 * caller sees the current container.
	 */
	protected IPRNode getNode()
	{
		return (IPRNode) PREngineProvider.getSession().getNodeContainer();
	}
	
	/**
	 * Joins the current node types with commas by appending "type," for each and then cutting the
	 * last character, e.g. ["A","B"] gives "A,B," and then "A,B". A null or empty list skips the
	 * loop and the trim, so the result is "".
	 */
	protected static String getConcatenatedNodetypesString()
	{
		List<String> keys = getCurrentNodeTypes();
		String strNodeTypes = "";
		if (keys != null && ! keys.isEmpty()) {
			for (String type: keys) {
				strNodeTypes = strNodeTypes.concat(type+",");
			}
			//remove ending ","
			strNodeTypes = strNodeTypes.substring(0,strNodeTypes.length()-1);
		}
		
		return strNodeTypes;		
	}

	/**
	 * Numeric values are turned into strings with toString before they are stored, so the JSON
	 * carries them as quoted strings rather than numbers.
	 */
	protected JSONObject getHighLevelNodeInfoAsJSON() {
			JSONObject highLevelNodeInfo = new JSONObject();
			highLevelNodeInfo.put(SYSTEM_RUN_STATE, getRunState());
			highLevelNodeInfo.put(NODE_ID, getNodeId());
			highLevelNodeInfo.put(SERVER_NAME, getNodeName());
			highLevelNodeInfo.put(SYSTEM_START_TIME, getStartTime());
			highLevelNodeInfo.put(PULSE_LAST_RUN, SystemOperationsUtil.getLastPulseTime());
			highLevelNodeInfo.put(NUMBER_OF_REQUESTORS, Integer.toString(SystemOperationsUtil.getNumberOfRequestors()));
			highLevelNodeInfo.put(NUMBER_OF_AGENTS, Integer.toString(getNumberOfRunningAgents()));
			highLevelNodeInfo.put(TOTAL_FREE_MEMORY, Long.toString(getFreeMemoryInMB()));
			highLevelNodeInfo.put(TOTAL_MEMORY, Long.toString(getTotalMemoryInMB()));
			highLevelNodeInfo.put(NUMBER_OF_USERS, Integer.toString(getNumberOfUsers()));			
			String nodetype = getConcatenatedNodetypesString();
			highLevelNodeInfo.put(NODE_TYPE, nodetype );
			return highLevelNodeInfo;
	}

	private static List<String> getCurrentNodeTypes()
	{
		return PREngineProvider.getCluster().getNodeClassification().getCurrentNodeTypes();
	}

	/**
	 * Asks for the agent count only when the node container is present and started. Otherwise it
	 * logs a warning and reports 0, so a node still starting up shows no agents instead of failing
	 * the report.
	 */
	protected int getNumberOfRunningAgents()
	{
		int numberOfAgents = 0;
		if ((IPRNode) PREngineProvider.getSession().getNodeContainer() != null
				&& ((IPRNode) PREngineProvider.getSession().getNodeContainer()).isStarted())
		{
			numberOfAgents = PREngineProvider.getSession().getAgentUtils().getNumberOfRunningAgents();
		}
		else
		{
			O_LOG.warn("Node: " + getNodeId() + " is not initialized to get running agent count.");
		}
		return numberOfAgents;
	}

	private String getNodeId()
	{
		return getNode().getNodeUniqueID();
	}

	/**
	 * The run state comes from the "pzSystemRunState" property of the process page;
	 * getNodeDetailsAsJSON reads the node's own getRunState() instead.
	 */
	protected String getRunState()
	{
		return getProcessPage().getString("pzSystemRunState");
	}

	public String getHighLevelNodeInfo()
	{
			return getHighLevelNodeInfoAsJSON().toJSONString();
	}

	public String getCompleteNodeInfo()
	{
			return getCompleteNodeInfoAsJSON().toJSONString();
	}

	/**
	 * putAll first copies every high-level entry, so the complete report is a superset of the
	 * high-level one. The later putAll calls for OS, requestor starts, build and JVM values use
	 * distinct keys, so none of them overwrites an earlier entry.
	 */
	protected JSONObject getCompleteNodeInfoAsJSON()
	{
			JSONObject completeNodeInfo = new JSONObject();
			completeNodeInfo.putAll(getHighLevelNodeInfoAsJSON());
			completeNodeInfo.put(IS_MULTI_THREAD_ENABLED, String.valueOf(getNode().isMultiThreadEnabled()));
			completeNodeInfo.put(SYSTEM_NAME, getNode().getSystemName());
			completeNodeInfo.put(NODE_SHORT_DESC, getNode().getShortDescription());
			completeNodeInfo.put(PRODUCTION_LEVEL, getProcessPage().getString("pzProductionLevel"));
			completeNodeInfo.put(ARE_CONCURRENT_SESSIONS_ALLOWED, getProcessPage().getString("pxConcurrentSessions"));
			// Thread.activeCount() is the JVM's estimate of live threads in the calling thread's
			// group, not a count for the whole node.
			completeNodeInfo.put(NUMBER_OF_ACTIVE_THREADS, Integer.toString(Thread.activeCount()));
			completeNodeInfo.put(NUMBER_OF_LISTENERS, Integer.toString(getNumberOfListeners()));
			completeNodeInfo.put(NUMBER_OF_DB_CONNECTIONS, Integer.toString(getNumberOfDatabaseConnections()));
			completeNodeInfo.put(FILE_ENCODING, System.getProperty("file.encoding"));
			completeNodeInfo.put(ACTIVE_NON_QUIESCE_ADMIN_USER_COUNT, Integer.toString(getNode().getActiveNonQuiesceAdminUserCount()));
			completeNodeInfo.putAll(getOSInfo());
			completeNodeInfo.putAll(getSystemWideRequesterStartsInfo());
			completeNodeInfo.putAll(getBuildInfo());
			completeNodeInfo.putAll(getJVMInfo());
			return completeNodeInfo;
	}

	/**
	 * Uses py-prefixed keys for name, ID and run state, but reuses NODE_TYPE for the comma-joined
	 * node types.
	 */
	protected JSONObject getNodeDetailsAsJSON()
		{
			JSONObject completeNodeInfo = new JSONObject();
			completeNodeInfo.put("pyNodeName", getNodeName());
			completeNodeInfo.put("pySysNodeID", getNodeId());
			completeNodeInfo.put("pyRunState", getNode().getRunState().toString());
			String nodetype = getConcatenatedNodetypesString();
			completeNodeInfo.put(NODE_TYPE, nodetype );
			return completeNodeInfo;
		}
	
	/**
	 * System.getProperty returns null for properties the running JVM does not define, such as
	 * "java.fullversion" on many JVMs. Those keys are then stored with null values.
	 */
	private JSONObject getJVMInfo()
	{
		JSONObject map = new JSONObject();
		map.put(JAVA_VERSION, System.getProperty("java.version"));
		map.put(JAVA_VENDOR, System.getProperty("java.vendor"));
		map.put(JAVA_FULL_VERSION, System.getProperty("java.fullversion"));
		map.put(JAVA_HOME, System.getProperty("java.home"));
		map.put(JAVA_COMPILER, System.getProperty("java.compiler"));
		map.put(JAVA_VM_VERSION, System.getProperty("java.vm.version"));
		map.put(JAVA_VM_VENDOR, System.getProperty("java.vm.vendor"));
		map.put(JAVA_VM_INFO, System.getProperty("java.vm.info"));
		map.put(JAVA_VM_NAME, System.getProperty("java.vm.name"));
		map.put(JAVA_VM_ARGS, SystemOperationsUtil.getVMArguments());
		return map;
	}

	/**
	 * Maps positions in the requestor creation stats array to start types: index 0 is service, 1
	 * batch, 2 browser and 3 portlet. The array is fetched once for each entry, so the four values
	 * come from four separate calls.
	 */
	JSONObject getSystemWideRequesterStartsInfo()
	{
		JSONObject map = new JSONObject();
		map.put(PORTLET_INITIATED_REQUESTOR_STARTS, Integer.toString(getNode().getRequestorCreationStats()[3]));
		map.put(BROWSER_INITIATED_REQUESTOR_STARTS, Integer.toString(getNode().getRequestorCreationStats()[2]));
		map.put(BATCH_INITIATED_REQUESTOR_STARTS, Integer.toString(getNode().getRequestorCreationStats()[1]));
		map.put(SERVICE_INITIATED_REQUESTOR_STARTS, Integer.toString(getNode().getRequestorCreationStats()[0]));
		return map;
	}

	private JSONObject getBuildInfo()
	{
		JSONObject map = new JSONObject();
		map.put(BUILD_NAME, BuildInfo.getBuildName());
		map.put(BUILD_DATE, BuildInfo.getBuildDate());
		map.put(BUILD_MAJOR_VERSION, BuildInfo.getMajorVersion());
		map.put(BUILD_MINOR_VERSION, BuildInfo.getMinorVersion());
		map.put(BUILD_LABEL, BuildInfo.getLabel());
		return map;
	}

	private int getNumberOfListeners()
	{
		return ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine()).getListenerStateManager()
				.getListenerCount();
	}

	/**
	 * Declared as returning Map, but it builds a JSONObject, which getCompleteNodeInfoAsJSON
	 * merges with putAll.
	 */
	private Map getOSInfo()
	{
		JSONObject map = new JSONObject();
		map.put(OS_VERSION, System.getProperty("os.version"));
		map.put(OS_NAME, System.getProperty("os.name"));
		map.put(OS_ARCH, System.getProperty("os.arch"));
		return map;
	}

	/**
	 * On DatabaseException it logs the error and returns 0, so a failed lookup looks the same as a
	 * node with no managed connections.
	 */
	private int getNumberOfDatabaseConnections()
	{

		int numDatabaseConnections = 0;
		try
		{
			numDatabaseConnections = PREngineProvider.getData().getConnectionManager().getManagedConnectionCount();

		}
		catch (DatabaseException e)
		{
			O_LOG.error("Unable to retrieve number Of database connections ", e);
		}
		return numDatabaseConnections;
	}

	/**
	 * Counts a requestor as a user only when its type name is "BROWSER" and it is not an associate
	 * requestor. For example, three BROWSER requestors, one of them an associate, plus one batch
	 * requestor give 2.
	 */
	protected int getNumberOfUsers()
	{
		int users = 0;
		String[] requestors = getNode().getRequestorNames();
		String aType;
		for (String requestor : requestors)
		{
			aType = PREngineProvider.getSession().getTypeNameFromReqId(requestor);
			if (aType.equals("BROWSER") && (!isAssociateRequestor(requestor)))
			{
				users++;
			}
		}
		return users;
	}

	/**
	 * A requestor that cannot be retrieved or is already destroyed is treated as non-associate, so
	 * a BROWSER-type ID in that state is still counted as a user.
	 */
	private boolean isAssociateRequestor(String aRequestorId)
	{
		final IPRRequestor requestor = getNode().retrieveRequestor(aRequestorId);
		if (requestor != null && !requestor.isDestroyed() && requestor.isAssociateRequestor())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private long getFreeMemoryInMB()
	{
		long freeMemoryInBytes = Runtime.getRuntime().freeMemory();
		return getMemoryInMB(freeMemoryInBytes);
	}

	/**
	 * 1048576 is 2^20 bytes. Integer division truncates, so 1572864 bytes (1.5 MB) reports 1, and
	 * anything under 1 MB reports 0.
	 */
	private long getMemoryInMB(long aMemoryInBytes)
	{
		int numberOfbytesInMB = 1048576;
		return aMemoryInBytes / numberOfbytesInMB;
	}

	private long getTotalMemoryInMB()
	{
		long totalMemoryInBytes = Runtime.getRuntime().totalMemory();
		return getMemoryInMB(totalMemoryInBytes);
	}

	protected String getNodeName()
	{
		return getNode().getName();
	}

	/**
	 * The "pxProcess" page of the node supplies the run state, start time, production level and
	 * concurrent-session setting.
	 */
	private ClipboardPage getProcessPage()
	{
		return getNode().getPage("pxProcess");
	}

	protected String getStartTime()
	{
		return getProcessPage().getString("pxProcessStartedWall");
	}

	/**
	 * Dispatches on the requested cluster operation. Any value without a case leaves result null,
	 * and that null is returned to the caller.
	 */
	@Override
	public String invokeOperation(ClusterManagementJobInput aJobInput)
	{

		String result = null;
		switch (aJobInput.getClusterOperation())
		{
			case HIGH_LEVEL_NODE_INFO:
				result = getHighLevelNodeInfo();
				break;
			case COMPLETE_NODE_INFO:
				result = getCompleteNodeInfo();
				break;
			case NODE_DETAILS:
				result = getNodeDetails();
				break;
			default:
				break;

		}

		return result;
	}

	private String getNodeDetails() {
		return getNodeDetailsAsJSON().toJSONString();
	}
}
