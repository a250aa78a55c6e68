/*
 * Reports the details of service requestor pools as JSON, but only when the integration engine's
 * service requestor manager says pools are enabled. When they are disabled, it returns the error
 * JSON from generateErrorJSON with the HTTP status of the GONE result. Pool data comes from a
 * requestor pool manager held from construction. The public constructor takes that manager from
 * the session, and the package-private one accepts any manager. Each pool DTO becomes one object
 * with fixed keys, and its access groups become an array of {"name": group} objects.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RequestorPoolDetailsJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.session.external.mgmt.IRequestorPoolManager;
import com.lanritec.belvarex.session.external.mgmt.RequestorPoolDetailsDTO;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RequestorPoolDetailsJSONJob extends AbstractSystemOperationsJob<RequestorPoolDetailsJobInput, JSONObject> {

	public static final String NAME = "name";
	public static final String ACCESS_GROUPS = "accessGroups";
	public static final String TIMEOUT_COUNT = "timeoutCount";
	public static final String IDLE_COUNT = "idleCount";
	public static final String MAX_IDLE_COUNT = "maxIdleCount";
	public static final String MOST_IDLE_COUNT = "mostIdleCount";
	public static final String MAX_WAIT_TIME = "maxWaitTime";
	public static final String SERVICE_PACKAGE_INS_NAME = "servicePackageInsName";
	public static final String ACCESS_GROUP_NAME = "accessGroupName";
	public static final String APPLICATION_INFO = "applicationInfo";
	public static final String LONGEST_WAIT_TIME = "longestWaitTime";
	public static final String MAX_ACTIVE_COUNT = "maxActiveCount";
	public static final String MOST_ACTIVE_COUNT = "mostActiveCount";
	public static final String ACTIVE_COUNT = "activeCount";
	public static final String LAST_ACCESS_TIME = "lastAccessTime";
	public static final String SERVICE_PACKAGE_NAME = "servicePackageName";
	public static final String REQUESTOR_POOLS_LIST = "requestorPoolsList";
	private static final String VERSION = ModuleVersion.register("$Id$");
	/**
	 * Held for the whole life of the job, so every invocation reads pools from the same manager.
	 */
	private IRequestorPoolManager requestorPoolManager;

	public RequestorPoolDetailsJSONJob() {
		this.requestorPoolManager = PREngineProvider.getSession().static_RequestorPoolManager();
	}

	RequestorPoolDetailsJSONJob(IRequestorPoolManager requestorPoolManager) {
		this.requestorPoolManager = requestorPoolManager;
	}

	/**
	 * The enablement check always goes to the integration engine, not to the held manager. A
	 * manager passed to the package-private constructor is therefore reached only when pools are
	 * enabled there.
	 */
	@Override
	public JSONObject invokeOperation(RequestorPoolDetailsJobInput aJobInput) {
		JSONObject result = new JSONObject();
		boolean usingPools = ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine())
				.getServiceRequestorManager().isRequestorPoolsEnabled();
		if (usingPools) {
			result.put(REQUESTOR_POOLS_LIST, getRequestorPoolsAsJSON());
		} else {
			result = generateErrorJSON("Requestor pools are disabled", PegaManagementResultBase.Status.GONE.getHttpStatus());
		}
		return result;
	}

	/**
	 * Keeps the order of the list returned by getRequestorPoolDetails, one JSON object per DTO.
	 */
	private JSONArray getRequestorPoolsAsJSON() {
		JSONArray listOfRequestorPools = new JSONArray();
		for (RequestorPoolDetailsDTO requestorPool : getRequestorPoolDetails()) {
			listOfRequestorPools.add(getRequestorPoolDetailsAsJSON(requestorPool));
		}
		return listOfRequestorPools;
	}

	/**
	 * Values are stored as the DTO returns them, without the string conversion the other jobs here
	 * apply, so numbers stay JSON numbers.
	 */
	private JSONObject getRequestorPoolDetailsAsJSON(RequestorPoolDetailsDTO requestorPool) {
		JSONObject requestorPoolDetail = new JSONObject();
		requestorPoolDetail.put(SERVICE_PACKAGE_NAME, requestorPool.getServicePackageName());
		requestorPoolDetail.put(LAST_ACCESS_TIME, requestorPool.getLastAccessTime());
		requestorPoolDetail.put(ACTIVE_COUNT, requestorPool.getActiveCount());
		requestorPoolDetail.put(MOST_ACTIVE_COUNT, requestorPool.getMostActiveCount());
		requestorPoolDetail.put(MAX_ACTIVE_COUNT, requestorPool.getMaxActiveCount());
		requestorPoolDetail.put(LONGEST_WAIT_TIME, requestorPool.getLongestWaitTime());
		requestorPoolDetail.put(APPLICATION_INFO, requestorPool.getApplicationInfo());
		requestorPoolDetail.put(ACCESS_GROUP_NAME, requestorPool.getAccessGroupName());
		requestorPoolDetail.put(SERVICE_PACKAGE_INS_NAME, requestorPool.getServicePackageInsName());
		requestorPoolDetail.put(MAX_WAIT_TIME, requestorPool.getMaxWaitTime());
		requestorPoolDetail.put(MOST_IDLE_COUNT, requestorPool.getMostIdleCount());
		requestorPoolDetail.put(MAX_IDLE_COUNT, requestorPool.getMaxIdleCount());
		requestorPoolDetail.put(IDLE_COUNT, requestorPool.getIdleCount());
		requestorPoolDetail.put(TIMEOUT_COUNT, requestorPool.getTimeoutCount());
		requestorPoolDetail.put(ACCESS_GROUPS, getAccessGroupsAsJSONArray(requestorPool.getAccessGroups()));
		return requestorPoolDetail;
	}

	/**
	 * A null list gives an empty array. Otherwise each element is wrapped as its "name" value, so
	 * ["AG1","AG2"] becomes [{"name":"AG1"},{"name":"AG2"}].
	 */
	private JSONArray getAccessGroupsAsJSONArray(List accessGroups) {
		JSONArray accessGroupsList = new JSONArray();
		if (accessGroups != null) {
			for (Object accessGroup : accessGroups) {
				JSONObject accessGroupDetails = new JSONObject();
				accessGroupDetails.put(NAME, accessGroup);
				accessGroupsList.add(accessGroupDetails);
			}
		}
		return accessGroupsList;
	}

	/**
	 * Protected, so a subclass can supply pool details from another source while reusing the JSON
	 * mapping.
	 */
	protected List<RequestorPoolDetailsDTO> getRequestorPoolDetails() {
		return this.requestorPoolManager.getRequestorPoolDetails();
	}

}
