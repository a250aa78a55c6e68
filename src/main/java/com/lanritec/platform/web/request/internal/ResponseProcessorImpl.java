/*
 * Serves responses by handing cookie transformation to an injected ResponseHeaderProcessor. It
 * registers converters from the set named "Response-Cookies-Transformers" and passes one converter
 * per cookie name, where the request side passes whole lists. The unsafe variant turns an empty
 * Optional into a 403 HTTPOperationException.
 */
package com.lanritec.platform.web.request.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.web.HTTPOperationException;
import com.lanritec.platform.web.request.CookieConverter;
import com.lanritec.platform.web.response.ResponseHeaderProcessor;
import com.lanritec.platform.web.response.ResponseProcessor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

public class ResponseProcessorImpl
  implements ResponseProcessor
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private ResponseHeaderProcessor mHeaderProcessor;

  @Inject public ResponseProcessorImpl(ResponseHeaderProcessor aHeaderProcessor) {
    this.mHeaderProcessor = aHeaderProcessor;
  }
  @Inject
  public void set(@Named("Response-Cookies-Transformers") Set<CookieConverter> aCookieConverters) {
    // Group the converters by cookie name; only the first converter per cookie is registered
    Map<String, List<CookieConverter>> cookie2converter = aCookieConverters.stream().collect(
      Collectors.groupingBy(CookieConverter::cookieName, LinkedHashMap::new, Collectors.toList()));
    // groupingBy creates a group only when at least one element maps to it, so get(0) never sees
    // an empty list. Which converter counts as first follows the iteration order of the injected
    // set.
    cookie2converter.forEach((cookieName, cookieConverter) -> this.mHeaderProcessor.addConverter(cookieName, cookieConverter.get(0)));
  }

  @Override
  public Optional<String> transformCookie(String aCookieName, String aCookieValue)
  {
    return this.mHeaderProcessor.transformCookie(aCookieName, aCookieValue);
  }

  @Override
  public String transformCookieUnsafe(String aCookieName, String aCookieValue)
  {
    Optional<String> result = transformCookie(aCookieName, aCookieValue);
    if (!result.isPresent())
    {
      // Status 403 is raised whenever the header processor returns an empty result.
      throw new HTTPOperationException(403, "Unable to create Session ID");
    }
    return result.get();
  }
}
