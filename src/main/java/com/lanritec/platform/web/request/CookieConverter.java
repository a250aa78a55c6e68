/*
 * Converts the value of the one cookie it names, and may return an empty result instead.
 */
package com.lanritec.platform.web.request;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Optional;

public interface CookieConverter {

	String VERSION = ModuleVersion.register("$Id:$");

	public Optional<String> transform(String value);

	public String cookieName();

}
