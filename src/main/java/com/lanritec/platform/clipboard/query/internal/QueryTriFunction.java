package com.lanritec.platform.clipboard.query.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Matches a typed functional interface to type safety around the MethodHandle call.
 */
@FunctionalInterface
public interface QueryTriFunction<T,U,V,R> {
    String COPYRIGHT = "Copyright (c) 2019  Example Corp.";
    String VERSION = ModuleVersion.register("$Id:$");
    
    /**
     * Declared to throw Throwable because implementations may wrap MethodHandle.invoke.
     */
    R apply(T arg1, U arg2, V arg3) throws Throwable;
}
