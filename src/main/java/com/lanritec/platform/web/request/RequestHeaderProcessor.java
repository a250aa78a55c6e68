/*
 * Transforms cookie values by name, using lists of converters registered for each cookie name
 * through addConverter.
 */
package com.lanritec.platform.web.request;

import java.util.List;
import java.util.Optional;

public interface RequestHeaderProcessor {

	Optional<String> transformCookie(String cookieName, String cookieValue);

	void addConverter(String cookieName, List<CookieConverter> cookieProcessors);
}
