/*
 * Lists the modes ConfigurationModeLogger selects its messages by, with UNKNOWN taking its
 * invalid-value warning.
 */
package com.lanritec.platform.environment.configuration.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

enum ConfigurationMode
{
	DEFAULT, FILE, MERGED, OVERRIDE, UNKNOWN;

	private final static String VERSION = ModuleVersion.register("$Id:$");
}
