package com.lanritec.platform.integrationcore.client.email;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationengine.client.email.EmailClientThrottlingInfo;

/**
 * EmailClientThrottlingInfoCache is the interface that
 * exposes methods throttling cache should provide for throttling feature.
 */
public interface EmailClientThrottlingInfoCache
{

    /**
     * Holds throttling information under String keys. The boolean results report whether the add
     * or remove took effect.
     */
    public static final String VERSION = ModuleVersion.register("$Id:$");

    boolean addThrottlingInfo(EmailClientThrottlingInfo throttlingInfo);

    EmailClientThrottlingInfo getThrottlingInfo(String key);

    boolean removeThrottlingInfo(String key);
}
