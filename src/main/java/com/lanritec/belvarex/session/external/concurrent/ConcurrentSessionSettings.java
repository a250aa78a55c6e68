/*
 * Exposes a list of whitelisted operator names, along with the setting key string those names are
 * read from.
 */
package com.lanritec.belvarex.session.external.concurrent;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public interface ConcurrentSessionSettings {
	
	static final String VERSION = ModuleVersion.register("$Id:$");
	String WHITELISTED_OPERATORS_SETTING_KEY = "presence/maxsessions/operators/whitelist";
	
	List<String> getWhiteListedOperators();
}
