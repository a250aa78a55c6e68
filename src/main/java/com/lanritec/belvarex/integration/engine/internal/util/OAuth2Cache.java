/*
 * Contract for an OAuth 2.0 cache. It stores access-token records as clipboard pages keyed by
 * token string, and a set of JTIs that can be added, tested and removed one by one, plus a removal
 * call that takes a class name. lock and unlock have default bodies that throw
 * UnsupportedOperationException, so only implementations that override them support locking by
 * key.
 */
package com.lanritec.belvarex.integration.engine.internal.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface OAuth2Cache
{
	static final String VERSION = ModuleVersion.register("$Id: OAuth2Cache.java 161072 2015-11-02 08:47:29Z DevUserA $");

    public ClipboardPage getAccessTokenRecord(String paramAccessToken);
    
    public void removeAccessToken(String paramAccessToken);

    public void putAccessTokenRecord(String paramAccessToken, ClipboardPage accessTokenRecord);
    
    public void putAccessTokenRecordForJWT(String paramAccessToken, ClipboardPage accessTokenRecord);

	public void putJTIInCache(PublicAPI tools, String jti);

	public boolean isJTIInCache(PublicAPI tools, String jti);

	public void removeBlacklistedJTIFromCache(PublicAPI tools, String jti);
	
	public void removePurgedJTIFromCache(PegaAPI tools, String className);
	
	/**
	 * Implementations that do not override this throw on every call, so callers must know which
	 * cache they hold before locking.
	 */
	default boolean lock(String key)
    {
		throw new UnsupportedOperationException("Cache operation is currently supported only for Cluster cache");
	}

	default void unlock(String key)
    {
		throw new UnsupportedOperationException("Cache operation is currently supported only for Cluster cache");
	}
}
