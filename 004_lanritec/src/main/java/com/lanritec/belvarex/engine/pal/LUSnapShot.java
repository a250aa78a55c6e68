package com.lanritec.belvarex.engine.pal;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A snapshot record of values filled in through setters; only the LU statistics and application
 * are ever set as a unit with other data, and every field may be null until set.
 */
public class LUSnapShot 
{
	public static final String COPYRIGHT = "Copyright (c) 2004  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: LUSnapShot.java,v 1.6 2007/04/03 15:21:14 devuser_c Exp $");

	/** Holds value of property RequestorID. */
    private String mRequestorID;

    /** Holds value of property RequestorStart. */
    private String mRequestorStart;

    /** Holds value of property RequestorType. */
    private String mRequestorType;

    /** Holds value of property SnapshotTime. */
    private long mSnapshotTime;

    /** Holds value of property SnapshotType. */
    private String mSnapshotType;

    /** Holds value of property SystemName. */
    private String mSystemName;

    /** Holds value of property UserIdentifier. */
    private String mUserIdentifier;

    
    /** Holds the user req Node */
    private String mSystemNode;
    
    /** Holds the user req Node id */
    private String mSystemNodeID;
    

    /** Holds value of property procLabel. */
    private String mProcLabel;

    /**
     * No default is set in the constructor, so this starts as null like the other strings.
     */
    private String mEncodedRulesets;
    
    /**
     * Starts as null and has no fixed format here; it is read back exactly as set.
     */
    private String mCheckOut;     
    /** Holds the LU statistics produced by PAL interface */
    private LUStatistic mLUStatistics = null;
    private String mApplication=null;

    /**
     * Every string field starts null and the snapshot time starts at 0, so a 0 time means it was
     * never set.
     */
    public LUSnapShot() {
    	this.mRequestorID = null;
        this.mRequestorStart = null;
        this.mRequestorType = null;
        this.mSnapshotTime = 0;
        this.mSnapshotType = null;
        this.mSystemName = null;
        this.mSystemNode = null;
        this.mSystemNodeID = null;
        this.mUserIdentifier = null;
        this.mProcLabel = null;
    }
    public String getApplication()
    {
    	return mApplication;
    }
    public void setApplication(String application)
    {
    	mApplication = application;
    }
    public  LUStatistic  getLUStatistics(){
    	return mLUStatistics;
    }
    public void setLUStatistics(LUStatistic statistics){
    	mLUStatistics = statistics;
    }

    /** Getter for property RequestorID.
     * @return Value of property RequestorID.
     */
    public String getRequestorID() {
        return this.mRequestorID;
    }

    /** Setter for property RequestorID.
     * @param RequestorID New value of property RequestorID.
     */
    public void setRequestorID(String RequestorID) {
        this.mRequestorID = RequestorID;
    }

    /** Getter for property RequestorStart.
     * @return Value of property RequestorStart.
     */
    public String getRequestorStart() {
        return this.mRequestorStart;
    }

    /** Setter for property RequestorStart.
     * @param RequestorStart New value of property RequestorStart.
     */
    public void setRequestorStart(String RequestorStart) {
        this.mRequestorStart = RequestorStart;
    }

    /** Getter for property RequestorType.
     * @return Value of property RequestorType.
     */
    public String getRequestorType() {
        return this.mRequestorType;
    }

    /** Setter for property RequestorType.
     * @param RequestorType New value of property RequestorType.
     */
    public void setRequestorType(String RequestorType) {
        this.mRequestorType = RequestorType;
    }

    /** Getter for property SnapshotTime.
     * @return Value of property SnapshotTime.
     */
    public long getSnapshotTime() {
        return this.mSnapshotTime;
    }

    /** Setter for property SnapshotTime.
     * @param SnapshotTime New value of property SnapshotTime.
     */
    public void setSnapshotTime(long SnapshotTime) {
        this.mSnapshotTime = SnapshotTime;
    }

    /** Getter for property SnapshotType.
     * @return Value of property SnapshotType.
     */
    public String getSnapshotType() {
        return this.mSnapshotType;
    }

    /** Setter for property SnapshotType.
     * @param SnapshotType New value of property SnapshotType.
     */
    public void setSnapshotType(String SnapshotType) {
        this.mSnapshotType = SnapshotType;
    }

    /** Getter for property SystemName.
     * @return Value of property SystemName.
     */
    public String getSystemName() {
        return this.mSystemName;
    }

    /** Setter for property SystemName.
     * @param SystemName New value of property SystemName.
     */
    public void setSystemName(String SystemName) {
        this.mSystemName = SystemName;
    }

    /** Getter for property UserIdentifier.
     * @return Value of property UserIdentifier.
     */
    public String getUserIdentifier() {
        return this.mUserIdentifier;
    }

    /** Setter for property UserIdentifier.
     * @param UserIdentifier New value of property UserIdentifier.
     */
    public void setUserIdentifier(String UserIdentifier) {
        this.mUserIdentifier = UserIdentifier;
    }


	/**
	 * @return Returns the SystemNode.
	 */
	public String getSystemNode() {
		return mSystemNode;
	}


	/**
	 * @param systemNode The SystemNode to set.
	 */
	public void setSystemNode(String systemNode) {
		mSystemNode = systemNode;
	}
	/**
	 * @return Returns the SystemNode ID.
	 */
	public String getSystemNodeID() {
		return mSystemNodeID;
	}
	/**
	 * @param systemnodeID The SystemNode ID to set.
	 */
	public void setSystemNodeID(String systemnodeID) {
		mSystemNodeID = systemnodeID;
	}

    /** Getter for property procLabel *
     *** @return Value of property procLabel.
     */
    public String getProcLabel() {
        return this.mProcLabel;
    }

    /** Setter for property procLabel.
     * @param procLabel New value of property procLabel.
     */
    public void setProcLabel(String procLabel) {
        this.mProcLabel = procLabel;
    }

    /**
	 * @return Returns the CheckOut value
	 */
	public String getCheckOut()
    {
    	return mCheckOut;
    }
	public void setCheckOut(String aCheckout)
	{
    	mCheckOut = aCheckout;
    }
    /**
	 * @return Returns the Encoded Rulesets of the thread
	 */
    public String getEncodedRulesets() {
		return mEncodedRulesets;
	}
    /**
	 * @param encodedRulesets The mEncodedRulesets to set.
	 */
	public void setEncodedRulesets(String encodedRulesets) 
    {
		mEncodedRulesets = encodedRulesets;
    }
}
