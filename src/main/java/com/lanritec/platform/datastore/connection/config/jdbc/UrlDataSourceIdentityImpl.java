/*
 * Immutable identity built from a URL and a user, either of which may be null; equality compares
 * both with null-aware helpers, and toString shows only the URL.
 */
package com.lanritec.platform.datastore.connection.config.jdbc;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UrlDataSourceIdentityImpl implements UrlDataSourceIdentity {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final static Logger logger = LoggerFactory.getLogger(UrlDataSourceIdentityImpl.class);

  private final String url;
  private final String user;

  public UrlDataSourceIdentityImpl(String url, String user) {
    this.url = url;
    this.user = user;
  }

  @Override
  public String url() {
    return url;
  }

  @Override
  public String user() { return this.user; }

  @Override
  public boolean equals(Object other) {
    return other instanceof UrlDataSourceIdentityImpl
        && this.urlEquals(((UrlDataSourceIdentityImpl) other).url)
        && this.userEquals(((UrlDataSourceIdentityImpl) other).user);
  }

  /**
   * Hashes the concatenation, so url "a" with user "bc" and url "ab" with user "c" share a hash
   * yet are unequal; null parts become the text null.
   */
  @Override
  public int hashCode() {
    return (this.url + this.user).hashCode();
  }

  @Override
  public String toString() {
    return String.format("{ \"URL\": \"%s\" }", this.url);
  }

  /**
   * Two nulls count as equal; null against a non-null value does not, in either order.
   */
  private boolean urlEquals(String otherUrl) {
    if (this.url == null) {
      return otherUrl == null;
    }
    else {
      return otherUrl == null? false : this.url.equals(otherUrl);
    }
  }

  private boolean userEquals(String otherUser) {
    if (this.user == null) {
      return otherUser == null;
    }
    else {
      return otherUser == null? false : this.user.equals(otherUser);
    }
  }
}
