package com.lanritec.belvarex.session.external.mgmt.authentication;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * 
 *AuthenticationState is an abstraction of the authentication states and their required functionality.
 * 
 * Once it is instantiated, AuthenticationState always has a timeout handler, but the timeout
 * could be MAX_VALUE.
 *
 */
public interface IAuthenticationState {
  
  /**
   * Integer state values from getState and setState match IAuthentication.getAuthenticationState.
   */
  public static final String VERSION = ModuleVersion.register("$Id: $");

  public void setTimeoutHandler(AuthenticationTimeoutHandler tHandler);

  public AuthenticationTimeoutHandler getTimeoutHandler();

  public void setAuthTimeoutInterval(long lTimeoutInterval);

  public boolean hasTimedOut();

  public void markTimedOut();

  boolean isAuthenticated();

  /**
   * forSession marks serialization meant for the HTTP session rather than other uses.
   */
  void serializeToMap(Map<String, Object> pMap, boolean forSession);

  void markUnAuthenticate();

  /**
   * relogin separates a repeat login from a first one.
   */
  void markAuthenticate(boolean relogin);

  void reset();

  int getState();

  /**
   * aTimeoutToUse is the interval applied from now.
   */
  public void updateNextTimeout(long aTimeoutToUse);

  public long getNextTime();

  public void updateTimeoutToNextInterval();

  public boolean isTimedOut();

  public void setState(int iState);

  public void authenticateAndUpdateTimeout();

  /**
   * Returns true when the state was changed because of a timeout; forceCoarse changes how the
   * check is made.
   */
  public boolean updateIfTimedOut(boolean forceCoarse);

  /**
   * Both durations are set together; getRefreshTokenTimeoutInterval and
   * getAccessTokenTimeoutInterval read them back.
   */
  public void setAccessTokenTimeoutInterval(long ATtimeoutDuration, long iREInSec);

  public long getRefreshTokenTimeoutInterval();

  public long getAccessTokenTimeoutInterval();

}
