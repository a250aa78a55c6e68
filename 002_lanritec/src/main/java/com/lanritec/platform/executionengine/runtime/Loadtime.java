package com.lanritec.platform.executionengine.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * To provide a single place for various objects accessed during loadtime processing.
 */
public interface Loadtime {
    /**
     * The current version of this interface.
     */
    public final static String VERSION = ModuleVersion.register("$Id: Loadtime.java 0 2019-10-10 14:59:57Z - $");
    /**
     * The copyright notice.
     */
    public final static String COPYRIGHT = "Copyright (c) 2018 Pegasystems Inc.";


    /**
     * Return a specific loadtime object.
     */
    <T> T get(Class<T> clazz);
}
