package com.lanritec.belvarex.session.internal.mgmt.util;

import com.lanritec.belvarex.common.DictionaryName;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;

/**
 * Accessor object containing information about a tenant
 * 
 */

public class TenantInformationImpl implements ITenantInformation
{
    private static final String VERSION = ModuleVersion.register("$Id: TenantInformationImpl.java 117234 2014-12-17 17:56:06Z DeveloperTwo $");
	
	/**
	 * Built once; it carries the default shared tenant's name and hash and no record data.
	 */
	private static final TenantInformationImpl gShared = new TenantInformationImpl();

	/**  The tenant's name **/
	private final String mTenantName;
	
	/**  The tenant's hash value **/
	private final String mTenantHash;
	
	/**  The tenant record's updated date time as a formatted string **/
	private final String mUpdateDateTime;
	
	/**  Flag indicating whether the tenant is enabled **/
	private final boolean mEnabled;
	
	/**  Unique number assigned by nodes to the tenant **/
	private final String mTenantUniqueNumber;
	
	/**
	 * Access tenant information reserved for unpartitioned data.
	 * @return A tenant information object indicative of default tenant value use for unpartitioned data
	 */
	public static TenantInformationImpl getShared()
	{
		return gShared;
	}
	
	/**
	 * Constructs a default TenantInformationImpl (used by the getShared method)
	 */
	private TenantInformationImpl (){
		mTenantName = TenantIdentifier.oDefaultShared.getTenantName();
		mTenantHash = TenantIdentifier.oDefaultShared.getTenantHash();
		// Empty strings, not null, so callers can use the values without null checks.
		mUpdateDateTime = ""; //No date for shared information
		mEnabled = true; // By default, shared is always enabled
		mTenantUniqueNumber = "";
	}
	
	/**
	 * Constructor which captures specific immutable information about a tenant in the system
	 * 
	 * @param aTenantPage Page from which this information should be captured
	 */
	protected TenantInformationImpl (ClipboardPage aTenantPage){
		// Fields are read once from the page, so later changes to the page are not seen by this
		// object.
		mTenantName = aTenantPage.getString(DictionaryName.PropertyName.sTenantName);
		mTenantHash = aTenantPage.getString("pxTenantId");
		mUpdateDateTime = aTenantPage.getString("pxUpdateDateTime");
		mEnabled = aTenantPage.getBoolean("pyEnabled");
		mTenantUniqueNumber = aTenantPage.getString("pxTenantUniqueNumber");
	}

	
	/**
	 * Access the tenant's name
	 * 
	 * @return string name
	 */
	@Override
	public String getTenantName()
	{
		return mTenantName;
	}

	
	/**
	 * Access the tenant's hash
	 * 
	 * @return string hash
	 */
	@Override
	public String getTenantHash()
	{
		return mTenantHash;
	}

	
	/**
	 * Access the time at which the tenant's information was updated
	 * 
	 * @return The formatted date time
	 */
	@Override
	public String getUpdateDateTimeString()
	{
		return mUpdateDateTime;
	}
 
	
	/**
	 * Get the flag indicating whether the tenant is enabled
	 * 
	 * @return value of the flag
	 */
	@Override
	public boolean isEnabled()
	{
		return mEnabled;
	}
	
	/**
	 * Get the unique identifier assigned by the nodes to the tenant
	 * 
	 * @return the unique number of the tenant in this node
	 */
	@Override
	public String getTenantUniqueNumber()
	{
		return mTenantUniqueNumber;
	}
	
	/**
	 * Built lazily on first call; two threads may both build it, but either result is equivalent.
	 */
	private TenantIdentifier tenantID = null;
	
	/**
	 * Access a <code>TenantIdentifier</code> representing this Tenant
	 * @return a TenantIdentifier
	 */
	@Override
	public TenantIdentifier getTenantIdentifier(){
		
		if (tenantID == null){
			// In a single-tenant node every tenant maps to the shared identifier, whatever its
			// name and hash.
			if(((IPRNode) PREngineProvider.getSession().getNodeContainer()).isMultiTenantEnvironment()){
				tenantID = new TenantIdentifier(mTenantName, mTenantHash);
			}
			else { // Shared data
				tenantID = TenantIdentifier.oDefaultShared;
			}
		}
		
		return tenantID;
	}
	
	
	////// Methods that support being used as a cache entry for the controlled cache ///////

	// Time this information was last accessed
	private volatile long mAccessedTime = 0;
	
	// Sequence number used to keep the cache in order 
	private volatile int mSequenceNumber = 0;

	// Accessed time in snapshot
	private long mSnapshotAccessTime;
		
	/**
	 * Mark this entry as still in-use
	 */
	@Override
	public void touch()
	{
		// Volatile field, so other threads reading the access time see this write.
		mAccessedTime = System.currentTimeMillis();
	}

	
	/**
	 * Returns the time this entry was last accessed.
	 * 
	 * @return Access time
	 */
	@Override
	public long getAccessedTime()
	{
		return mAccessedTime;
	}

	
	/**
	 * Requests whether this cached object should be dropped from the cache. If the object is no longer of use or its
	 * guts have unexpectedly become invalid the answer should be yes. The cache algorithm has no knowledge of what is
	 * in the cache. It uses this method to ask if elements should remain in the cache.
	 * 
	 * @return Whether the object should be removed from the cache
	 */
	@Override
	public boolean dropEntry()
	{
		// Always true, so the cache may drop this entry whenever it asks.
		return true;
	}

	
	/**
	 * Access the sequence number of this cache entry.
	 * 
	 * @return cache sequence number
	 */
	public int getSequenceNumber()
	{
		return mSequenceNumber;
	}

	
	/**
	 * Sets the access time and sequence number of this cache entry.
	 * 
	 * @param aMillis
	 *            Time in milliseconds
	 * @param aSequencNumber
	 *            Sequence number of last cache get
	 */
	public void touchAndSetSequenceNumber(long aMillis, int aSequencNumber)
	{
		mAccessedTime = aMillis;
		mSequenceNumber = aSequencNumber;
	}

	
	/**
	 * Stores the access time in a temporary variable for backend access.
	 */
	public void snapshot()
	{
		// Not volatile; the snapshot is meant to be read by the thread that took it.
		mSnapshotAccessTime = mAccessedTime;
	}

	
	/**
	 * This is used by the backend access to get the object's accessed time.
	 * 
	 * @return snapshot of access time
	 */
	public long getSnapshotAccessedTime()
	{
		return mSnapshotAccessTime;
	}
	
	
}
