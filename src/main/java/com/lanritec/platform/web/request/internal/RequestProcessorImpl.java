/*
 * Serves requests by handing cookie transformation to an injected RequestHeaderProcessor and by
 * checking application aliases through a validator reached via a Provider. Under javax.inject
 * rules the constructor runs before the method injection of set, so mHeaderProcessor is already
 * assigned when set registers the converters on it. The unsafe variant wraps the Optional result,
 * and the redirect check writes the redirect into the response map before it throws.
 */
package com.lanritec.platform.web.request.internal;

import com.google.inject.Provider;
import com.lanritec.belvarex.priv.web.CookieDecryptionException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.web.request.CookieConverter;
import com.lanritec.platform.web.request.RequestHeaderProcessor;
import com.lanritec.platform.web.request.RequestProcessor;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

public class RequestProcessorImpl
  implements RequestProcessor
{
  private RequestHeaderProcessor mHeaderProcessor;
  /**
   * Reached through Provider.get() on each redirect check rather than held as an instance.
   */
  private Provider<ApplicationAliasValidator> mApplicationAliasValidator = null;

  @Inject public RequestProcessorImpl(RequestHeaderProcessor aHeaderProcessor, Provider<ApplicationAliasValidator> aApplicationAliasValidator) { this.mHeaderProcessor = aHeaderProcessor;
    this.mApplicationAliasValidator = aApplicationAliasValidator; }

  /**
   * Every converter in a group is passed on, so if two converters share the cookie name "A",
   * addConverter("A", list) gets a list of two.
   */
  @Inject
  public void set(@Named("Request-Cookies-Transformers") Set<CookieConverter> aCookieConverters) {
    // Group the converters by cookie name, keeping their encounter order
    Map<String, List<CookieConverter>> cookie2converter = aCookieConverters.stream().collect(
      Collectors.groupingBy(CookieConverter::cookieName, LinkedHashMap::new, Collectors.toList()));
    cookie2converter.forEach((cookieName, cookieConverter) -> this.mHeaderProcessor.addConverter(cookieName, cookieConverter));
  }

  @Override
  public Optional<String> transformCookie(String aCookieName, String aCookieValue)
  {
    return this.mHeaderProcessor.transformCookie(aCookieName, aCookieValue);
  }

  @Override
  public String transformCookieUnsafe(String aCookieName, String aCookieValue)
  {
    // An empty result becomes a CookieDecryptionException with status 403.
    Optional<String> result = transformCookie(aCookieName, aCookieValue);
    if (!result.isPresent())
      throw new CookieDecryptionException(403, "Unable to authorize");
    return result.get();
  }

  @Override
  public void performRedirectIfInvalidURL(Map<String, Object> requestMap, Map<String, Object> responseMap)
    throws HttpRedirectExceptionForMissingAlias
  {
    // A blank value, as StringUtils.isBlank judges it, means nothing is done.
    String invalidURLRedirectString = this.mApplicationAliasValidator.get().getURLToRedirectIfAppAliasMissing(requestMap);
    if (!StringUtils.isBlank(invalidURLRedirectString)) {
      Map<String, String> headers = new HashMap<>();
      headers.put("Location", invalidURLRedirectString);
      // The Location header and status 307 are put into responseMap before the throw, so a caller
      // that catches the exception finds the response already set up.
      responseMap.put("com.lanritec.web.response.headers", headers);
      responseMap.put("com.lanritec.web.response.http_status", 307);
      throw new HttpRedirectExceptionForMissingAlias(invalidURLRedirectString);
    }
  }
}
