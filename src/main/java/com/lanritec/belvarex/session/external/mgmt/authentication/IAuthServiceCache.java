package com.lanritec.belvarex.session.external.mgmt.authentication;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;

/**
 * Design for storing and fetching operator page(s) from clipboard.
 * Clipboard should have two sections: Primary and Transient
 * -The BelvaRex:DefaultShared classs will have: AppManager.Requestors (will contain operator page & requestor page keyed by PDN associated with each tenant)
 * -Transient class will have: Requestors and authservices clones for each thread and the requestor page will just be a subscript
 * -Transient clone will have its own authservices, so an auth service page will exist per tenant (PDN).
 * Following are all the methods to fetch and store these operator page(s) of each PDN & authservice combination
 */
public interface IAuthServiceCache <K, V extends ClipboardPage>{
	
	/**
	 * Each lookup pairs a key with an auth service name, so one key may hold a separate page for
	 * each authentication service.
	 */
	final String VERSION = ModuleVersion.register("$Id: IAuthServiceCache.java 198513 2016-06-17 05:28:50Z Divya Desala $");

	/**
	 * Both change hooks take the thread whose clipboard holds the cache.
	 */
	void noteChange(StringMap changes,IPRThread thread);
	
	void pulseChange(StringMap changes,IPRThread thread);
	
	void put(K key, String authServiceName, V value);
	
	V get (K key, String authServiceName);
	
	/**
	 * Takes only the key, with no service name, so one call affects every service entry under that
	 * key.
	 */
	void remove(K key);
	
	int size();

	boolean containsKey(K key, String authServiceName);

	/**
	 * Returns an IAuthServiceCache so the call can be chained.
	 */
	IAuthServiceCache initialize(PRThread thread);

	void clear(IPRThread thread);

	/**
	 * Looks up by service name and operator ID rather than by cache key.
	 */
	V getByAuthServiceName(String authenticationService,String operatorID);
	
	/**
	 * Returns every auth service page visible to the given requestor.
	 */
	List<V> getAllAuthServices(IPRRequestor requestor);
}
