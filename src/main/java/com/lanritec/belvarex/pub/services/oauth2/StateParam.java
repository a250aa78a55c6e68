/*
 * Holds the serializable state kept across an OAuth 2.0 authorization round trip: the auth
 * profile, its raw form, the user, the activity URL, a gadget id, a cache key and a transient
 * flag, plus the time the object was created. Every field except the creation time has a plain
 * getter and setter.
 */
package com.lanritec.belvarex.pub.services.oauth2;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

public class StateParam implements Serializable {

  /**
   * This fixed value lets serialized instances still deserialize after compatible changes to the
   * class.
   */
  private static final long serialVersionUID = 7721729213128943369L;
  public static final String VERSION = ModuleVersion.register("$Id: StateParam.java 0 2019-10-10 14:59:56Z - $");

  /**
   * Set once when the object is built, with no setter. Java deserialization restores the stored
   * value instead of running this initializer, so a deserialized copy keeps its original creation
   * time.
   */
  private final long created = System.currentTimeMillis();

  private String authProfile;
  private String userIdentifier;
  private String activityUrl;
  private String gadgetId;
  private String rawAuthProfile;
  private String cacheKey;
  private boolean isTransient;

  public String getActivityUrl() {
    return activityUrl;
  }

  public void setActivityUrl(String activityUrl) {
    this.activityUrl = activityUrl;
  }

  public String getUserIdentifier() {
    return userIdentifier;
  }

  public void setUserIdentifier(String userIdentifier) {
    this.userIdentifier = userIdentifier;
  }

  public String getAuthProfile() {
    return authProfile;
  }

  public void setAuthProfile(String authProfile) {
    this.authProfile = authProfile;
  }

  public String getGadgetId() {
    return gadgetId;
  }

  public void setGadgetId(String gadgetId) {
    this.gadgetId = gadgetId;
  }
  
  public String getRawAuthProfile() {
    return rawAuthProfile;
  }
  
  public void setRawAuthProfile(String aRawAuthProfile) {
    rawAuthProfile = aRawAuthProfile;
  }
  
  public String getCacheKey() {
    return cacheKey;
  }
  
  public void setCacheKey(String aCacheKey) {
    cacheKey = aCacheKey;
  }
  
  /**
   * The getter is named getIsTransient, so bean-style tools see the property as isTransient.
   */
  public boolean getIsTransient() {
    return isTransient;
  }
  
  public void setIsTransient(boolean isTransient) {
    this.isTransient = isTransient;
  }
  
  public long getCreatedAt() {
    return created;
  }
}
