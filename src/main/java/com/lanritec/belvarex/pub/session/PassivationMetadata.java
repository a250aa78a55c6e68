package com.lanritec.belvarex.pub.session;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.Date;

/**
 * Class for holding the serializable object for the metadata of Passivation for the Requestor, including:
 * <ul>
 * <li>operatorId</li>
 * <li>systemId</li>
 * <li>createDateTime</li>
 * <li>expirationTimeoutInSeconds</li>
 * <li>description</li>
 * </ul>
 * 
 *
 */
public class PassivationMetadata implements Serializable
{

    public static final String VERSION = ModuleVersion.register( "$Id: PassivationMetadata.java 0 2019-10-10 14:59:56Z - $" );
    public static final String COPYRIGHT = "Copyright (c) 2012 Example Software Corp.";
	public static final long serialVersionUID = 71L;
	
	/**
	 * A timeout of 0 means never expire; getExpirationTime does not check for it and then simply
	 * returns the creation time.
	 */
	public static final int NEVER_EXPIRE = 0;
	
    private String mOperatorId;	
    private Date mCreateDateTime;
    /**
     * Stored as int seconds but widened to long by the getter and multiplied as long below.
     */
    private int mExpirationTimeoutInSeconds;
    private String mDescription;
    private String mSystemId;
    
    /**
     * Construct Passivation Metadata based on the parameters given
     * 
     * @param aSystemId - Name of NODE or system 
     * @param aOperatorId - operator
     * @param aCreateDateTime - date-time as of creation
     * @param aExpirationTimeoutInSeconds - number of seconds element is to last, if 0 then never expires
     * @param aDescription - optional description for reviewer 		
     */
    public PassivationMetadata(String aSystemId, String aOperatorId, Date aCreateDateTime, int aExpirationTimeoutInSeconds, String aDescription)
    {
        mSystemId = aSystemId;
    	mOperatorId = aOperatorId;
        mCreateDateTime = aCreateDateTime;
        mExpirationTimeoutInSeconds = aExpirationTimeoutInSeconds;
        mDescription = aDescription;
    }

    /**
     * Leaves mCreateDateTime null, so getExpirationTime throws NullPointerException until it is
     * set.
     */
    public PassivationMetadata()
    {
    }
	
    public String getOperatorId() {
        return mOperatorId;
    }

    
    public Date getCreateDateTime() {
        return mCreateDateTime;
    }

    
    public long getExpirationTimeoutInSeconds() {
        return mExpirationTimeoutInSeconds;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getSystemId() {
        return mSystemId;
    }

    /**
     * Get the Expiration time, in milliseconds since the epoch
     */
    public long getExpirationTime()
    {
    	// The 1000L literal forces long arithmetic, so large timeouts do not overflow int: 86400
    	// seconds adds 86,400,000 ms to the creation time.
    	return mCreateDateTime.getTime() + (mExpirationTimeoutInSeconds * 1000L);
    }
}
