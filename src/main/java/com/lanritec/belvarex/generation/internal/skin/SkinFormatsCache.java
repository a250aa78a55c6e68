/*
 * Holds one JSON object for the whole node behind a single instance. Readers get the current
 * object, and writers replace it whole.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.json.simple.JSONObject;

/**
 * The node's cache of skin formats: per skin name, per component, the component's formats, as the
 * skin utilities read, extend and store them back.
 */
public final class SkinFormatsCache
{
    private static final String VERSION = ModuleVersion.register("$Id: SkinFormatsCache.java $"); //$NON-NLS-1$

    private static final SkinFormatsCache oInstance = new SkinFormatsCache();

    /**
     * volatile makes a replacement visible to all threads at once. Changes made inside the object
     * that getSkinCacheObj returns are not covered by it.
     */
    private volatile JSONObject mSkinCacheObj = new JSONObject();

    private SkinFormatsCache()
    {
    }

    public static SkinFormatsCache getInstance()
    {
        return oInstance;
    }

    public JSONObject getSkinCacheObj()
    {
        return mSkinCacheObj;
    }

    public void setSkinCacheObj(JSONObject aSkinCacheObj)
    {
        mSkinCacheObj = aSkinCacheObj;
    }
}
