package com.lanritec.belvarex.license;

import java.io.Serializable;

/**
 * A per-user usage record for one interval; the identity fields are fixed at construction and only
 * the counters change afterwards.
 */
public class HourlySnapshot implements Serializable
{

    private static final long serialVersionUID = -4285417004783361940L;
    public static final char USERTYPE_HOURLY = 'H';
    public static final String sUSERTYPE_HOURLY ="H";
    public static final char USERTYPE_WEB = 'W';
    public static final String sUSERTYPE_WEB ="W";
    public static final char USERTYPE_WEB_AGGREGATED = 'A';
    public static final String sUSERTYPE_WEB_AGGREGATED = "A";
    public static final char USERTYPE_SERVICE = 'S';
    public static final String sUSERTYPE_SERVICE = "S";

    private final String userIdentifier;
	private final String additionalUserInfo;
    /**
     * Holds the one-character codes below; the string form is what gets stored and serialized.
     */
    private final String userType;          //'H' or 'W', 'A', or 'S'
    private final boolean mayCheckOutRules;
	/**
	 * Counters are volatile so getters, which are not synchronized, see the latest value, while
	 * the synchronized mutators keep read-modify-write updates from being lost.
	 */
	private volatile int modifiedRulesCount;
    private volatile int interactionCount;
    private volatile int invocationCount;
    private volatile int mNoInvocationFlowCount;
    private volatile int mNoInvocationUserCount;

    /**
     * Constructor for a snapshot.
     * @param aUserIdentifier The string that identifies the user.
     * @param aAdditionalUserInfo Additional information about the user.
     * @param aUserType Whether this is hourly ('H'), web ('W'), or web-aggregated ('A') user, or a service ('S').
     * @param aMayCheckOutRules Whether the user may check out rules.
     */
    public HourlySnapshot(String aUserIdentifier, String aAdditionalUserInfo, String aUserType, boolean aMayCheckOutRules)
	{
		userIdentifier = aUserIdentifier;
		additionalUserInfo = aAdditionalUserInfo;
		userType = aUserType;
		mayCheckOutRules = aMayCheckOutRules;
	}

	/**
	 * Restores a snapshot with known totals; the two no-invocation counters always start at zero
	 * here.
	 */
	public HourlySnapshot(String aUserIdentifier, String aAdditionalUserInfo, String aUserType, boolean aMayCheckOutRules,
                          int aModifiedRulesCount, int aInteractionCount, int aInvocationCount)
	{
		userIdentifier = aUserIdentifier;
		additionalUserInfo = aAdditionalUserInfo;
		userType = aUserType;
		mayCheckOutRules = aMayCheckOutRules;
		modifiedRulesCount = aModifiedRulesCount;
        interactionCount = aInteractionCount;
        invocationCount = aInvocationCount;
	}

	public synchronized void addModifiedRulesCount(int aIncrement)
	{
        // A negative increment lowers the count, and nothing guards against int overflow.
        modifiedRulesCount = modifiedRulesCount + aIncrement;
	}

    public synchronized void incrementInteractionCount()
    {
        interactionCount++;
    }

    public synchronized void incrementInvocationCount()
    {
        invocationCount++;
    }

    public synchronized void incrementNoInvocationFlowCount()
    {
        mNoInvocationFlowCount++;
    }

    public synchronized void incrementNoInvocationUserCount()
    {
        mNoInvocationUserCount++;
    }

    public String getUserIdentifier()
    {
        return userIdentifier;
    }

	public String getAdditionalUserInfo()
	{
		return additionalUserInfo;
	}

	public String getUserType()
	{
		return userType;
	}

    /**
     * Returns whether this is hourly ('H'), web-user ('W'), web-aggregated ('A') or service ('S')
     * @return USERTYPE_HOURLY or USERTYPE_WEB or USERTYPE_WEB_AGGREGATED or USERTYPE_SERVICE
     */
    public char getUserTypeChar()
    {
        // Throws StringIndexOutOfBoundsException for an empty type and NullPointerException for a
        // null one.
        return userType.charAt(0);
    }

	public boolean getMayCheckOutRules()
	{
		return mayCheckOutRules;
	}

	public int getModifiedRulesCount()
	{
		return modifiedRulesCount;
	}

	public int getInteractionCount()
	{
        return interactionCount;
	}

    public int getInvocationCount()
    {
        return invocationCount;
    }

    public int getNoInvocationFlowCount() { return mNoInvocationFlowCount;}

    public int getNoInvocationUserCount() { return mNoInvocationUserCount;}


}
