package com.lanritec.belvarex.data.external.dictionary;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;

/**
 * The engine's view of a class's dictionary information: the public ClassInfo plus the tenant,
 * the property definitions and the cache handle; ClassInfoImpl implements it.
 */
public interface EngineClassInfo extends ClassInfo
{
    String getTenantId();

    ClipboardPage getPropertyDefinition(String aPropName);

    CacheBridgeAPI.I getCacheBridge();

    /**
     * Releases what the class info caches; it is not used afterwards.
     */
    void destructor();
}
