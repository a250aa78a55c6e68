/*
 * Holds one user's usage figures as a serializable record: identity, type code and rule-checkout
 * permission are fixed at construction, while counters grow through synchronized increment methods
 * and are read through plain getters. One constructor seeds the three main counters, the other
 * records mobile and application details instead, so each leaves the other's fields at zero or
 * null. The user type is kept as a one-letter string that lines up with the USERTYPE constant
 * pairs.
 */
package com.lanritec.belvarex.monitor.internal.license;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

class HourlySnapshot implements Serializable
{
	private static final long        serialVersionUID                = -4285417004783361940L;

	private static final String VERSION = ModuleVersion.register("$Id: HourlySnapshot.java 29259 2012-06-12 06:33:57Z kpatel@example.com $");

	/**
	 * Each char constant has a string twin with the same letter, so getUserTypeChar on a type of
	 * "W" returns USERTYPE_WEB.
	 */
	public static final char   USERTYPE_HOURLY          = 'H';   // hourly data
	public static final String sUSERTYPE_HOURLY = "H";
	public static final char   USERTYPE_WEB             = 'W';   // web data
	public static final String sUSERTYPE_WEB = "W";
	public static final char   USERTYPE_WEB_AGGREGATED  = 'A';   // aggregated web data
	public static final String sUSERTYPE_WEB_AGGREGATED = "A";
	public static final char   USERTYPE_SERVICE         = 'S';
	public static final String sUSERTYPE_SERVICE = "S";

	private final String  userIdentifier;
	private final String  additionalUserInfo;
	private final String  userType; // char
  private final boolean mayCheckOutRules;

  /**
   * Volatile lets the unsynchronized getters see the latest value; the writes still go through
   * synchronized methods because += and ++ are read-modify-write steps that volatile alone does
   * not make atomic.
   */
  private volatile int modifiedRulesCount;
  private volatile int interactionCount;
  private volatile int invocationCount;
  private volatile int mNoInvocationFlowCount;
  private volatile int mNoInvocationUserCount;
  private volatile int isMobile;
  private volatile String applicationStack;
  private volatile String userAccessGroup;
  private volatile String applicationName;

  /**
   * The two no-invocation counters start at zero and the mobile and application fields stay at
   * their defaults (0 and null).
   */
  public HourlySnapshot( String aUserIdentifier, String aAdditionalUserInfo, String aUserType, boolean aMayCheckOutRules, int aModifiedRulesCount, int aInteractionCount, int aInvocationCount ){
    userIdentifier = aUserIdentifier;
    additionalUserInfo = aAdditionalUserInfo;
    userType = aUserType;
    mayCheckOutRules = aMayCheckOutRules;
    modifiedRulesCount = aModifiedRulesCount;
    interactionCount = aInteractionCount;
    invocationCount = aInvocationCount;
  }

  // carries mobile and application details instead of the counts
  public HourlySnapshot( String aUserIdentifier, String aAdditionalUserInfo, String aUserType, boolean aMayCheckOutRules, int aIsMobile, String aApplicationStack, String aUserAccessGroup, String aApplicationName) {
    // All five counters start at zero with this constructor.
    userIdentifier = aUserIdentifier;
    additionalUserInfo = aAdditionalUserInfo;
    userType = aUserType;
    mayCheckOutRules = aMayCheckOutRules;
    isMobile = aIsMobile;
    applicationStack = aApplicationStack;
    userAccessGroup = aUserAccessGroup;
    applicationName = aApplicationName;
  }

  /**
   * Accepts any int, including negative values; an int that passes its maximum wraps around
   * silently.
   */
  public synchronized void addModifiedRulesCount( int aIncrement ){
    modifiedRulesCount += aIncrement;
  }

  public synchronized void incrementInteractionCount(){
    interactionCount++;
  }

  public synchronized void incrementInvocationCount(){
    invocationCount++;
  }

  public synchronized void incrementNoInvocationFlowCount() {
	    mNoInvocationFlowCount++;
	  }
  
  public synchronized void incrementNoInvocationUserCount() {
	    mNoInvocationUserCount++;
	  }

  public String getUserIdentifier(){
		return userIdentifier;
	}

	public String getAdditionalUserInfo(){
		return additionalUserInfo;
	}

  public String getUserType(){
    return userType;
  }

  /**
   * Reads the first character, so userType must be non-null and non-empty; a type of "A" gives
   * 'A'.
   */
  public char getUserTypeChar(){
    return userType.charAt(0);
  }

  public boolean getMayCheckOutRules(){
    return mayCheckOutRules;
  }

  public int getModifiedRulesCount(){
    return modifiedRulesCount;
  }

  public int getInteractionCount(){
    return interactionCount;
  }

  public int getInvocationCount(){
    return invocationCount;
  }

  public int getNoInvocationFlowCount(){
	    return mNoInvocationFlowCount;
	  }
  
  public int getNoInvocationUserCount(){
	    return mNoInvocationUserCount;
	  }
  public int isMobile() {
    return isMobile;
  }

  public String getApplicationStack() {
    return applicationStack;
  }

  public String getUserAccessGroup() {
    return userAccessGroup;
  }

  public String getApplicationName() {
    return applicationName;
  }
}
