package com.lanritec.belvarex.priv.context;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Holds the current cookie path of a request and the new cookie path,
 * if any, that the request should redirect to.
 */
public class SessionCookieHandler {
  /**
   * Registers a placeholder version identifier with ModuleVersion.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(SessionCookieHandler.class);
  private String mCurrentCookiePath;
  private String mNewCookiePath;

  /**
   * The current path must not be null, and a null check throws NullPointerException if it is; the
   * new path may be null, which means there is no redirect.
   */
  public SessionCookieHandler(final String aCurrentCookiePath, final String aNewCookiePath) {
    Preconditions.checkNotNull(aCurrentCookiePath, "Current cookie path should never be null");
    
    this.mCurrentCookiePath = aCurrentCookiePath;
    this.mNewCookiePath = aNewCookiePath;
  }

  public String getNewCookiePath() {
    return mNewCookiePath;    
  }

  public String getCurrentCookiePath() {
    return mCurrentCookiePath;
  }

  /**
   * Determine if this request resulted in a redirect operation.
   *
   * @return <code>true</code> if the request will result in redirection,
   * <code>false</code> otherwise
   */
  public boolean isRedirectRequest() {
    // Blank counts as absent, so a new path of "" or "  " does not cause a redirect.
    return StringUtils.isNotBlank(this.mNewCookiePath)
           ? true
           : false;
  }
}
