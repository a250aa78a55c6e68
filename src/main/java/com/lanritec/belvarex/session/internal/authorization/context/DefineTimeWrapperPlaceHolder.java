/*
 * Mutable holder that lets a DefineTimeWrapper be supplied after the holder itself has been handed
 * out; the getter returns null until a wrapper is set, and each set replaces the earlier value.
 */
package com.lanritec.belvarex.session.internal.authorization.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.authorization.DefineTimeWrapper;

/**
 * Holds a DefineTimeWrapper that may be set later.
 */
public class DefineTimeWrapperPlaceHolder
{
    private static final String VERSION = ModuleVersion.register("$Id: DefineTimeWrapperPlaceHolder.java 172368 2016-01-23 17:47:32Z JohnRoe $");

    private DefineTimeWrapper wrapper = null;

    public DefineTimeWrapper getDefineTimeWrapper()
    {
      return wrapper;
    }

    public void setDefineTimeWrapper(DefineTimeWrapper aWrapper)
    {
      wrapper = aWrapper;
    }

}
