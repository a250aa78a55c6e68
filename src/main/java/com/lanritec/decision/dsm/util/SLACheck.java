/*
 * Contract for running an action under a time check, with overloads for value-returning Supplier
 * and void Runnable actions, each optionally carrying a Serializable payload; Timer implements all
 * four.
 */
package com.lanritec.decision.dsm.util;

import com.google.common.base.Supplier;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

public interface SLACheck {

	public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";

	public static final String VERSION = ModuleVersion.register("$Id: SLACheck.java 0 2019-10-10 14:59:40Z - $");

	public abstract <T> T check(Supplier<T> action, String actionDescription);

	public abstract <T> T check(Supplier<T> action, String actionDescription, Serializable actionPayload);

	public abstract void check(Runnable action, String actionDescription);

	public abstract void check(Runnable action, String actionDescription,
			Serializable actionPayload);

}
