/*
 * Adds a host check to HttpComponents' lax redirect strategy. The parent first decides whether the
 * response is a redirect at all; only then is the target host looked up in the set parsed once in
 * the constructor. The comparison ignores case, port and scheme, and the set never changes after
 * construction.
 */
package com.lanritec.platform.integrationcore.client.http.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.net.URI;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.protocol.HttpContext;

/**
 * Lax redirects (POST and other methods follow them too), but only to the hosts of the setting
 * "LaxRedirectAllowedHosts" (separated by commas, semicolons or blanks). A redirect to any other
 * host is not followed and its response is handed back as is.
 */
class AllowListLaxRedirectStrategy extends LaxRedirectStrategy {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(AllowListLaxRedirectStrategy.class);

  private final Set<String> mAllowedHosts = new HashSet<String>();

  AllowListLaxRedirectStrategy(String aAllowedHosts) {
    if (aAllowedHosts != null) {
      // Runs of commas, semicolons and whitespace split the list, so "a.com, b.com;;c.com" gives
      // three hosts; a leading separator gives an empty first token, skipped below. A null setting
      // leaves the set empty, so no redirect is followed.
      for (String host : aAllowedHosts.split("[,;\\s]+")) {
        if (!host.isEmpty()) {
          mAllowedHosts.add(host.toLowerCase(Locale.ROOT));
        }
      }
    }
  }

  @Override
  public boolean isRedirected(HttpRequest aRequest, HttpResponse aResponse, HttpContext aContext)
      throws ProtocolException {
    if (!super.isRedirected(aRequest, aResponse, aContext)) {
      return false;
    }
    // getLocationURI resolves a relative Location against the request, so a relative redirect is
    // checked against the request's own host.
    URI location = getLocationURI(aRequest, aResponse, aContext);
    String host = location.getHost();
    // A URI without a host is refused; getHost drops the port, so "api.example.com:8443" matches
    // the entry "api.example.com", while an entry written with a port never matches.
    boolean allowed = host != null && mAllowedHosts.contains(host.toLowerCase(Locale.ROOT));
    if (!allowed) {
      oLog.debug("Redirect to host not in LaxRedirectAllowedHosts is not followed: " + location);
    }
    return allowed;
  }
}
