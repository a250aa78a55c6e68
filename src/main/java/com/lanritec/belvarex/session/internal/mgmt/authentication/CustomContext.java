/*
 * A serializable holder for the state one custom authentication cycle carries across requests. The
 * authentication code fills it through package-private setters and reads it back on later
 * requests. The accessors hold no logic, so each value is exactly what was last set.
 */
package com.lanritec.belvarex.session.internal.mgmt.authentication;

import com.lanritec.belvarex.session.external.mgmt.SSOHandler;

import java.io.Serializable;
import java.util.Map;

/**
 * The context that a custom or PRAuth authentication cycle keeps between its activity runs: the
 * custom and timeout context the login activity returned, what to do on failure (challenge
 * stream, redirect, whether to keep posted data, whether to show a CAPTCHA), and the query and
 * post data saved at a timeout to be replayed after sign-on.
 * (The older engine kept it inside SchemePRCustom; PRAuth shares it now.)
 */
class CustomContext implements Serializable
{
  /**
   * Kept fixed so that contexts serialized earlier can still be read back after a compatible
   * change.
   */
  private static final long serialVersionUID = 6245779185470584785L;

  /**
   * The two context strings start empty, not null, whereas the failure settings and saved data
   * start null.
   */
  private String mCustomContext = "";
  private String mTimeoutContext = "";
  private String mFailChallenge = null;
  private String mFailRedirectTo = null;
  private String mFailRedirectQuery = null;
  private boolean mFailPreservePost = false;
  private boolean mShowCaptcha = false;
  private String mSavedPostDataString = null;
  /**
   * Serialization also writes this map, so it must hold serializable keys and values or
   * serializing the context fails.
   */
  private Map mSavedQueryData = null;
  // The single sign-on handler of the last PRAuth sign-on, for its post-authentication check
  private transient SSOHandler mSSOHandler = null;

  /**
   * Package-private, so only the authentication package creates contexts; every field starts at
   * its initializer.
   */
  CustomContext()
  {
  }

  String getCustomContext()
  {
    return mCustomContext;
  }

  void setCustomContext(String aCustomContext)
  {
    mCustomContext = aCustomContext;
  }

  String getFailChallenge()
  {
    return mFailChallenge;
  }

  void setFailChallenge(String aFailChallenge)
  {
    mFailChallenge = aFailChallenge;
  }

  boolean isFailPreservePost()
  {
    return mFailPreservePost;
  }

  void setFailPreservePost(boolean aFailPreservePost)
  {
    mFailPreservePost = aFailPreservePost;
  }

  String getFailRedirectTo()
  {
    return mFailRedirectTo;
  }

  void setFailRedirectTo(String aFailRedirectTo)
  {
    mFailRedirectTo = aFailRedirectTo;
  }

  String getFailRedirectQuery()
  {
    return mFailRedirectQuery;
  }

  void setFailRedirectQuery(String aFailRedirectQuery)
  {
    mFailRedirectQuery = aFailRedirectQuery;
  }

  String getTimeoutContext()
  {
    return mTimeoutContext;
  }

  void setTimeoutContext(String aTimeoutContext)
  {
    mTimeoutContext = aTimeoutContext;
  }

  boolean isShowCaptchaEnabled()
  {
    return mShowCaptcha;
  }

  void setShowCaptcha(boolean aShowCaptcha)
  {
    mShowCaptcha = aShowCaptcha;
  }

  String getSavedPostDataString()
  {
    return mSavedPostDataString;
  }

  void setSavedPostDataString(String aSavedPostData)
  {
    mSavedPostDataString = aSavedPostData;
  }

  Map getSavedQueryData()
  {
    return mSavedQueryData;
  }

  void setSavedQueryData(Map aSavedQueryData)
  {
    mSavedQueryData = aSavedQueryData;
  }

  /**
   * The handler is transient, so it is null again after the context is deserialized, and callers
   * must cope with null here.
   */
  SSOHandler getSSOHandler()
  {
    return mSSOHandler;
  }

  void setSSOHandler(SSOHandler aSSOHandler)
  {
    mSSOHandler = aSSOHandler;
  }
}
