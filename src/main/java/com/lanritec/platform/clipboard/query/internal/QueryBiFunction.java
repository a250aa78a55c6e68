/*
 * Two-argument function whose apply may throw any Throwable, the shape of the generated chains
 * that take a page and a parameter array.
 */
package com.lanritec.platform.clipboard.query.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

@FunctionalInterface
public interface QueryBiFunction<T, U, R> {

	String VERSION = ModuleVersion.register("$Id:$");

	R apply(T t, U u) throws Throwable;
}
