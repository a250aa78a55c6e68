/*
 * Contract for a keyed cache that is told about changes through callbacks taking a map of changed
 * values and a thread, with plain put, get, remove, size, containsKey and clear operations;
 * KeyCache implements it.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public interface IKeyCache<K, V>
{
	public static final String VERSION = ModuleVersion.register("$Id: KeyStoreCache.java 138083 2016-12-06 05:53:03Z builder $");


	public abstract void noteChange(StringMap aChangedValues, IPRThread aThread);

	public abstract void pulseChange(StringMap aChangedValues, IPRThread aThread);
	
	public abstract void put(K key, V data);

	public abstract V get(K keyName);
	/**
	 * Separate from get so an implementation can resolve the key outside the current tenant's
	 * qualification; KeyCache prefixes it with a colon.
	 */
	public abstract V getSharedTenantValue(K keyName);

	public abstract void remove(K cacheKey);

	public abstract int size();

	public abstract boolean containsKey(K key);

	public abstract void clear();


}
