/*
 * Concrete sender variant of MSGraphEmailProfile that adds no fields, so it behaves exactly like
 * its parent.
 */
package com.lanritec.platform.integrationcore.client.email.config;

import com.lanritec.belvarex.priv.ModuleVersion;

public class MSGraphEmailSenderProfile extends MSGraphEmailProfile {
	public static final String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";
	private static final String VERSION = ModuleVersion.register("$Id:$");
}
