/*
 * Base for the input handed to async services. It records the node, tenant, requestor and thread a
 * request belongs to, plus the service name, a parameter page, and an optional pool id,
 * subscription id and set of pages to copy from the user thread. Every constructor first runs the
 * private one, which fills the context from the current thread or with "*", and the protected ones
 * then override parts of it. Subclasses supply a four-flag base key format and a service-specific
 * part. getCacheKey joins them through buildCacheKey, tags the result through getTenantizedName
 * and keeps it for later calls.
 */
package com.lanritec.belvarex.exec.external.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class for information that can be passed to any of the async services that work with different amounts of information passed to them.
 *
 */
public abstract class AsyncServiceInputData implements Serializable {

	private static final long serialVersionUID = 7778094715956445769L;

	private static final String	VERSION = ModuleVersion.register("$Id: AsyncServiceInputData.java 135852 2015-05-12 06:30:40Z DevTwo $");

	private static final LogHelper oLog = new LogHelper(AsyncServiceInputData.class);

	// Check for "engine/datapage/avoidsensitivedata" and if true, log short message
	// Read once when the class is loaded
	private static String avoidSensitiveData = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine", "datapage/avoidsensitivedata");

	private String mRequestorID;
	private String mThreadName;
	private String mPoolID;
	private String mTenantId;
	/**
	 * Final, so it is set only in the private constructor, in both of its branches, and no later
	 * constructor can change it.
	 */
	private final String mNodeId;
	private String mServiceName;
	/**
	 * Null until the first successful getCacheKey call. Being protected, subclasses can read or
	 * set it directly.
	 */
	protected String mCacheKey;
	protected SerializableParameterPage mParameterPage = new SerializableParameterPage();
	private String mSubscriptionId;
	private Set<String> mPagesToCopyFromUserThread;
	
	public void setPagesToCopyFromUserThread(Set<String> aPagesToCopy){
		// A null argument leaves any earlier set in place. Otherwise the given set is copied into
		// a new HashSet that replaces it.
		if(aPagesToCopy != null)
		{
			mPagesToCopyFromUserThread = new HashSet<String>();
			mPagesToCopyFromUserThread.addAll(aPagesToCopy);
		}
	}

	/**
	 * Default constructor setting to defaults
	 */
	private AsyncServiceInputData()
	{
		PRThread currentThread = ThreadContainer.get();
		// Without a current thread, all four parts become "*", the same text buildCacheKey writes
		// for a part it leaves out.
		if (currentThread != null)
		{
			mThreadName = currentThread.getName();
			mRequestorID = currentThread.getRequestor().getId();
			mNodeId = currentThread.getRequestor().getNode().getNodeUniqueID();
			mTenantId = ((IPRRequestor)currentThread.getRequestor()).getTenantName();
		}
		else  // if current thread is not available use wildcards
		{
			mThreadName = "*";
			mRequestorID = "*";
			mTenantId = "*";
			mNodeId = "*";
		}
	}

	/**
	 * Constructor for creating an instance of AsyncServiceInputData
	 * INTERNAL USE ONLY. NOT AN API.
	 * @param aRequestorID ID of the requestor
	 * @param aThreadName name of the thread
	 * @param aServiceName name of the service
	 */
	protected AsyncServiceInputData(String aRequestorID, String aThreadName, String aServiceName){
		this();
		// A blank thread name keeps both thread and requestor from the current thread. A non-blank
		// one replaces both, and a blank requestor then becomes "*".
		if (!StringUtils.isBlank(aThreadName))
		{
			mThreadName = aThreadName;
			mRequestorID = (StringUtils.isBlank(aRequestorID)) ? "*" : aRequestorID;
		}
		mServiceName = aServiceName;

	}

	/**
	 * Constructor for creating an instance of AsyncServiceInputData
	 * INTERNAL USE ONLY. NOT AN API.
	 * @param aRequestorID ID of the requestor
	 * @param aThreadName name of the thread
	 * @param aServiceName name of the service
	 * @param aTenant name of the tenant
	 */
	protected AsyncServiceInputData(String aRequestorID, String aThreadName, String aServiceName, String aTenant){
		this (aRequestorID, aThreadName,aServiceName);
		// A null tenant keeps the one from the current thread, or "*".
		if (aTenant != null)
			mTenantId = aTenant;
	}

	/**
	 * Constructor for creating an instance of AsyncServiceInputData
	 * INTERNAL USE ONLY. NOT AN API.
	 * @param aServiceName name of the service
	 */
	protected AsyncServiceInputData(String aServiceName){
		this();
		mServiceName = aServiceName;
	}

	public String getSubscriptionId() {
		return mSubscriptionId;
	}

	public void setSubscriptionId(String aSubscriptionId) {
		this.mSubscriptionId = aSubscriptionId;
	}

	/**
	 * This method processes a parameter whether a tenant name needs to be added to
	 * the local cache. The tenant is added if the engine's configuration is multi tenant.
	 * <ul>
	 * <li>If this input data is associated with a tenant id, that tenant will be returned.</li>
	 * <li>If this input data is associated to a thread, the tenant name of that thread will be returned.</li>
	 * <li>If this input data is not associated with a tenant, shared will be returned.</li>
	 * </ul>
	 * @param key the name to process, most likely the cache key
	 */
	public String getTenantizedName(String key) {

		// A single-tenant engine uses the key as is. Otherwise "!" and a tenant are appended, so
		// "k" with tenant acme gives "k!acme". Because the constructors set mTenantId from the
		// thread or to "*", the thread and "shared" branches are reached only when that value is
		// null.
		if (!PREngineProvider.getData().isMultiTenantEnvironment())
			return key;

		// if this input data has a tenant id associated with it, use that tenant as the key
		if (getTenantId() != null)
			return StringUtils.concat(0, key, "!", getTenantId());

		// Use the tenant name from the current thread if there is one.
		// Otherwise, use default.
		IPRThread aThread = (IPRThread) ThreadContainer.get();
		if (aThread != null) {
			String tenantID = aThread.getRequestor().getTenantName();
			return StringUtils.concat(0, key, "!", tenantID);
		}

		return StringUtils.concat(0, key, "!", "shared");
	}

	/**
	 * Gets the cache key for this Async Service Input Data object. The key is generated only once per object. Subsequent calls to this method return the previously generated key.
	 * <p/>
	 * The cache key is generated using the base format on the 4 parts of the context: node ID, tenant ID, requestor ID, thread name and a service specific key.
	 *
	 */
	public final String getCacheKey()
	{
		// The key is built once and cached, so later changes to the fields it used do not change
		// it.
		if(mCacheKey == null)
		{
			StringBuilder sb = StringBuilderFactory.acquire(256);

			boolean[] baseKeyFormat = getBaseKeyFormat();

			// A format that is null, or not exactly four flags long, returns null and leaves the
			// key uncached, so each later call tries again.
			if (baseKeyFormat == null || (baseKeyFormat != null &&  baseKeyFormat.length != 4))
				return null;

			// Example with all flags true: node n_1, tenant acme, requestor R1, thread T1 and
			// service part P give "n-1_acme_R1_T1__P". The doubled underscore is the base key's
			// trailing one plus this separator.
			sb.append(buildCacheKey(baseKeyFormat[0],baseKeyFormat[1],baseKeyFormat[2],baseKeyFormat[3]));
			sb.append("_").append(getServiceSpecificKeyPart());
			mCacheKey = StringBuilderFactory.exchangeForString(sb);
			// Tenant tagging runs after the key is assembled, so in a multi-tenant engine the
			// stored key ends with "!" and a tenant.
			mCacheKey = getTenantizedName(mCacheKey);
		}
		return mCacheKey;
	}

	/**
	 * This method needs to be overridden for subclasses to return a unique key
	 * derived from the data that is passed to the service underlying the subclass.
	 * @return The key.
	 */
	abstract public String getServiceSpecificKeyPart();

	/**
	 * Receives information on whether a base key for an Async Service Input Data object should assume a node ID specificity,
	 * tenant ID specificity, requestor ID specificity or a thread specificity in that order.
	 */
	abstract public boolean[] getBaseKeyFormat();

	/**
	 * Generates the base cache key for the different services. The key to the context of the application in which this service executes is governed by this aspect of the key.
	 * @param aWithNodeId A boolean that helps the service form the part of the key that involves the Node ID
	 * @param aWithTenantId A boolean that helps form the part of the key that involves the Tenant ID
	 * @param aWithRequestorId A boolean that helps form the part of the key that involves the Requestor ID
	 * @param aWithThreadId A boolean that helps form the part of the key that involves the Thread ID specificity. *
	 */
	protected final String buildCacheKey(boolean aWithNodeId, boolean aWithTenantId, boolean aWithRequestorId, boolean aWithThreadId)
	{
		StringBuilder sb = StringBuilderFactory.acquire(256);

		// Each of the four parts is written with a trailing "_". When its flag is off or the value
		// is blank, it is written as "*_" instead, so the base key always has four positions.
		if (aWithNodeId && !StringUtils.isBlank(getNodeId()))
		{
			String nodeId = getNodeId();
			if (nodeId.contains("_"))
			{
				if (oLog.isDebugEnabled())
				{
					oLog.debug("Replacing _ in node id: " + nodeId);
				}
				// Underscores in node and tenant ids become "-" so they cannot be read as the
				// separator. Requestor ids and thread names are written unchanged.
				nodeId = nodeId.replace("_", "-");
			}
			sb.append(nodeId).append("_");
		}
		else
			sb.append("*_");

		if (aWithTenantId && !StringUtils.isBlank(getTenantId()))
		{
			String tenantId = getTenantId();
			if (tenantId.contains("_"))
			{
				if (oLog.isDebugEnabled())
				{
					oLog.debug("Replacing _ in tenant id: " + tenantId);
				}
				tenantId = tenantId.replace("_", "-");
			}
			sb.append(tenantId).append("_");
		}
		else
			sb.append("*_");

		if (aWithRequestorId && !StringUtils.isBlank(getRequestorID()))
			sb.append(getRequestorID()).append("_");
		else
			sb.append("*_");

		if (aWithThreadId && !StringUtils.isBlank(getThreadName()))
			sb.append(getThreadName()).append("_");
		else
			sb.append("*_");


		return StringBuilderFactory.exchangeForString(sb);
	}


	/**
	 * @return A detailed representation of the request data.
	 */
	@Override
	public String toString()
	{
		// Check for "engine/datapage/avoidsensitivedata" and if true, log short message
		if ("true".equalsIgnoreCase(avoidSensitiveData)) {
			// Leaves out the context ids and the cache key and returns only the subclass's short
			// description.
			return getDetailsForAlert();
		}
		else {
			// Calling getCacheKey here builds and caches the key if it was not built yet.
			return "Node ID:" + getNodeId() + ", Tenant Id: " + getTenantId() + ", Requestor ID: " + getRequestorID() + ", Thread : " + getThreadName() + ", CacheKey : " + getCacheKey();
		}
	}

	/**
	 * @return The name of the service that is associated with this input data object
	 */
	public String getServiceName()
	{
		return mServiceName;
	}
	
	/**
	 *
	 * @return the name of the pool to which this service belongs and null if one is not provided.
	 */
	public String getPoolID(){
		return mPoolID;
	}
	
	/**
	 * Sets the name of the pool to which this service belongs.
	 */
	public void setPoolID(String aPoolID){
		mPoolID = aPoolID;
	}
	
	/**
	 * @return clip board pages to be copyied from original thread
	 */
	public Set<String> getPagesToCopyFromUserThread() {
		return mPagesToCopyFromUserThread;
	}	

	/**
	 * Retrieves the current thread
	 * @return aThread The PRThread of the current context
	 */
	protected static PRThread getThread()
	{
		PRThread aThread = ThreadContainer.get();
		return aThread;
	}

	/**
	 * @return the requestor ID associated with this input data.
	 */
	public String getRequestorID() {
		return mRequestorID;
	}
	
	/**
	 * @return the thread name associated with this input data
	 */
	public String getThreadName() {
		return mThreadName;
	}

	/**
	 * 
	 * @return the tenant id associated with this input data
	 */
	public String getTenantId()
	{
		return mTenantId;
	}
	
	/**
	 * 
	 * @return the node id associated with this input data
	 */
	public String getNodeId()
	{
		return mNodeId;
	}
	
	/**
	 * @return the parameter page associated with the Async Service Input Data object.
	 */
	public ParameterPage getParameterPage() {
		return mParameterPage;
	}

	/**
	 * @return the top level public API.
	 */
	protected static PublicAPI getTools()
	{
		PRThread aThread;

		aThread = getThread();
		// Relies on a current thread being present in the thread container.
		return aThread.getPublicAPI();
	}
		
	/**
	 * Returns a short description of this input data, used for alerts
	 */
	public abstract String getDetailsForAlert();
}
