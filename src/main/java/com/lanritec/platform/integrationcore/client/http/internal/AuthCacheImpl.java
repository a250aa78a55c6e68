package com.lanritec.platform.integrationcore.client.http.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScheme;
import org.apache.http.client.AuthCache;
import org.apache.http.conn.SchemePortResolver;
import org.apache.http.conn.UnsupportedSchemeException;
import org.apache.http.impl.conn.DefaultSchemePortResolver;

/**
 * Auth cache that keeps the scheme objects themselves. HttpComponents' BasicAuthCache keeps only
 * serializable schemes, which would drop the context-aware schemes this client caches.
 * Hosts are matched with the scheme's default port filled in.
 */
class AuthCacheImpl implements AuthCache {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Map<HttpHost, AuthScheme> mSchemes = new ConcurrentHashMap<HttpHost, AuthScheme>();

  private final SchemePortResolver mPortResolver = DefaultSchemePortResolver.INSTANCE;

  private HttpHost getKey(HttpHost aHost) {
    // A port of -1 means none was given; an https host "h" becomes "h:443". An unknown scheme
    // keeps the host as given, so it matches only that exact form.
    if (aHost.getPort() <= 0) {
      try {
        return new HttpHost(aHost.getHostName(), mPortResolver.resolve(aHost), aHost.getSchemeName());
      } catch (UnsupportedSchemeException ignore) {
        return aHost;
      }
    }
    return aHost;
  }

  @Override
  public void put(HttpHost aHost, AuthScheme aScheme) {
    // ConcurrentHashMap rejects null values, so a null scheme removes the entry instead.
    if (aScheme == null) {
      remove(aHost);
    } else {
      mSchemes.put(getKey(aHost), aScheme);
    }
  }

  @Override
  public AuthScheme get(HttpHost aHost) {
    return mSchemes.get(getKey(aHost));
  }

  @Override
  public void remove(HttpHost aHost) {
    mSchemes.remove(getKey(aHost));
  }

  @Override
  public void clear() {
    mSchemes.clear();
  }

  @Override
  public String toString() {
    return mSchemes.toString();
  }
}
