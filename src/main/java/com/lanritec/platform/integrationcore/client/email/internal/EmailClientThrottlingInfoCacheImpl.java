/*
 * Keeps throttling information in memory, keyed by record key, so that a key's stored retry-after
 * never decreases through addThrottlingInfo. An add is rejected when the info is null, its key is
 * blank, or the stored retry-after for that key is higher. getThrottlingInfo reads the current
 * entry, and removeThrottlingInfo deletes it.
 */
package com.lanritec.platform.integrationcore.client.email.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMapWithSoftReference;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.integrationcore.client.email.EmailClientThrottlingInfoCache;
import com.lanritec.platform.integrationengine.client.email.EmailClientThrottlingInfo;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailClientThrottlingInfoCacheImpl implements EmailClientThrottlingInfoCache {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * Logs under the EmailClientThrottlingInfoCache interface name, not under this class.
     */
    private static final Logger oLog = LoggerFactory.getLogger(EmailClientThrottlingInfoCache.class);

    private Map<String, EmailClientThrottlingInfo> localCache = new ConcurrentMostRecentlyUsedMapWithSoftReference<>();

    /**
     * @param newEmailClientThrottlingInfo the throttling information to be added against this key
     * @return true if newEmailClientThrottlingInfo is added to the cache, false otherwise.
     */
    @Override
    public boolean addThrottlingInfo(EmailClientThrottlingInfo newEmailClientThrottlingInfo) {
        if (newEmailClientThrottlingInfo == null || StringUtils.isBlank(newEmailClientThrottlingInfo.getRecordKey())) {
            return false;
        }

        EmailClientThrottlingInfo existingThrottlingInfo = localCache.get(newEmailClientThrottlingInfo.getRecordKey());

        // An equal retry-after replaces the stored entry, and only a strictly larger stored value
        // blocks it: with 30 stored, a new 20 returns false and a new 30 overwrites the entry.
        if (existingThrottlingInfo != null && (existingThrottlingInfo.getRetryAfter() > newEmailClientThrottlingInfo.getRetryAfter())) {
            oLog.debug("retry-after in existing throttling newEmailClientThrottlingInfo is greater than the newEmailClientThrottlingInfo being added, "
                             + "new email client throttling newEmailClientThrottlingInfo will not be added");
            return false;
        }

        localCache.put(newEmailClientThrottlingInfo.getRecordKey(), newEmailClientThrottlingInfo);
        return true;
    }

    /**
     * @return the email client throttling info value for this key, or null if no value found
     */
    @Override
    public EmailClientThrottlingInfo getThrottlingInfo(String key) {
        return localCache.get(key);
    }

    /**
     * @return always true
     */
    @Override
    public boolean removeThrottlingInfo(String key) {
        localCache.remove(key);
        return true;
    }
}
