package com.lanritec.belvarex.session.internal.engineinterface.service;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Class is used to hold and transfer the current {@link HttpAPI} instance
 *
 */
public class HttpAPIContainer
{

    /**
     * Public logger that is not used in this class.
     */
    public static final LogHelper      mHttpAPIContainer = new LogHelper("HttpAPIContainer");
    private static final String      VERSION = ModuleVersion.register("$Id: HttpAPIContainer.java 92756 2014-06-10 09:49:58Z BalaGhali $");
    /**
     * Not an InheritableThreadLocal, so threads spawned by the request do not see the instance.
     */
    private static ThreadLocal<HttpAPI>           mHttpAPI         = new ThreadLocal<HttpAPI>();

    /**
     * Gets the current instance of HttpAPI from thread local
     */
    public static HttpAPI get()
    {
        return mHttpAPI.get();
    }

    /**
     * Clears the current HttpAPI instance that was set.
     */
    public static void clear()
    {
        // Sets null instead of calling remove(), so the entry stays in the thread's map until the
        // thread ends.
        mHttpAPI.set(null);
    }

    /**
     * Sets the HttpAPI instance on thread local
     */
    public static void set(HttpAPI aHttpAPI)
    {
        // Null is rejected; use clear() to unset.
        if (aHttpAPI != null)
        {
            mHttpAPI.set(aHttpAPI);
        }
        else
        {
            throw new IllegalArgumentException("HttpAPI intance can not be null");
        }
    }

}
