package com.lanritec.belvarex.storage;

import com.lanritec.belvarex.bootstrap.util.VicariousThreadLocal;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;

/****
 * The TenantInformation container is not maintaining information but rather serving as useful place to
 * hold information gathered during the parsing of the request for use by other components.
 *
 */
public class TenantInformationContainer
{
	private static final String VERSION = ModuleVersion.register("$Id: TenantInformationContainer.java 183780 2016-03-25 16:43:20Z ChrisWalden $");
	
	/**
	 * One value per thread; it stays set until clear is called, so pooled threads must clear it
	 * after each request.
	 */
	private static ThreadLocal<ITenantInformation> mTenantInfo = new VicariousThreadLocal<ITenantInformation>();
	
	/***
	 * Get the value previously placed using {@link #put(ITenantInformation)}
	 * @return null if never set for this thread, otherwise current value placed by the current thread for this variable
	 */
	public static final ITenantInformation get()
	{
		return mTenantInfo.get();
	}
	
	/***
	 * Correlate the supplied tenantInformation to this thread 
	 * @param aTenantInfo
	 * @throws InvalidParameterException if supplied parameter is null
	 */
	public static final void put(ITenantInformation aTenantInfo)
	{
		// Null is rejected here; use clear to reset the value.
		if(aTenantInfo == null)
		{
			throw new InvalidParameterException("aTenantInfo", "com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation", "put(ITenantInformation)", "cannot be null");
		}
		mTenantInfo.set(aTenantInfo);
	}
	
	public static final void clear()
	{
		mTenantInfo.set(null);
	}
}
