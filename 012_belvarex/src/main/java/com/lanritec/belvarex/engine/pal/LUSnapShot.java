package com.lanritec.belvarex.engine.pal;

import com.lanritec.belvarex.priv.ModuleVersion;

/** 
 * Class representing the PAL Snapshot object  
 * 
 */
public class LUSnapShot
{

	public static final String COPYRIGHT =
	    "Copyright (c) 2004  Example Vendor";

	public final static String VERSION = ModuleVersion.register("$Id: LUSnapShot.java,v 1.2 2006/04/26 21:10:48 devuser Exp $");

	private long                mSnapshotTime;
	private String              mSnapshotType;
	private String              mRequestorType;
	private String              mSystemName;
	private String              mSystemNode;
	private String              mUserIdentifier;
	private String              mRequestorID;
	private String              mRequestorStart;

  /**
   * This stays null until setLUStatistics is called. The constructor does not create it and
   * getLUStatistics may return null.
   */
  private LUStatistic mLUStatistics = null;
  
  
    /**
     * Creates an empty snapshot with all members cleared.
     */
    public LUSnapShot()
	{
		// Every field starts unset: null for strings and 0 for the time. Callers must fill in each
		// value through the setters.
		mRequestorID = null;
		mRequestorStart = null;
		mRequestorType = null;
		mSnapshotTime = 0;
		mSnapshotType = null;
		mSystemName = null;
		mSystemNode = null;
		mUserIdentifier = null;
	}

  public LUStatistic getLUStatistics()
  {
    return mLUStatistics;
  }

  public void setLUStatistics(LUStatistic statistics)
  {
    // This stores the given reference without copying it, so later changes to that LUStatistic
    // show through this snapshot.
    this.mLUStatistics = statistics;
  }

   /**
    * Formal get function
    *
    * @return the value
    */
   public String getRequestorID()
   {
        return this.mRequestorID;
    }

    /**
    * Formal set function
    *
    */
    public void setRequestorID(String requestorID)
    {
        this.mRequestorID = requestorID;
    }

	/**
	* Formal get function
	*
	* @return the value
	*/
	public String getRequestorStart()
	{
		return this.mRequestorStart;
	}
    
	/**
	* Formal set function
	*
	*/
	public void setRequestorStart(String requestorStart)
	{
		this.mRequestorStart = requestorStart;
	}
    
	/**
	* Formal get function
	*
	* @return the value
	*/
	public String getRequestorType()
	{
		return this.mRequestorType;
	}
    
	/**
	* Formal set function
	*
	*/
	public void setRequestorType(String requestorType)
	{
		this.mRequestorType = requestorType;
	}
    
	/**
	* Formal get function
	*
	* @return the value
	*/
	public long getSnapshotTime()
	{
		return this.mSnapshotTime;
	}
    
	/**
	* Formal set function
	*
	*/
	public void setSnapshotTime(long snapshotTime)
	{
		// The unit of this value is whatever the caller supplies, since nothing here converts or
		// checks it.
		this.mSnapshotTime = snapshotTime;
	}
    
	/**
	* Formal get function
	*
	* @return the value
	*/
	public String getSnapshotType()
	{
		return this.mSnapshotType;
	}
    
	/**
	* Formal set function
	*
	*/
	public void setSnapshotType(String snapshotType)
	{
		this.mSnapshotType = snapshotType;
	}
   
	/**
	* Formal get function
	*
	* @return the value
	*/
	public String getSystemName()
	{
		return this.mSystemName;
	}
    
	/**
	* Formal set function
	*
	*/
	public void setSystemName(String systemName)
	{
		this.mSystemName = systemName;
	}
    
	/**
	* Formal get function
	*
	* @return the value
	*/
	public String getUserIdentifier()
	{
		return this.mUserIdentifier;
	}
    
	/**
	* Formal set function
	*
	*/
	public void setUserIdentifier(String userName)
	{
		this.mUserIdentifier = userName;
	}
    
    
	/**
	* Formal get function
	*
	* @return the value
	*/
	public String getSystemNode()
	{
		return this.mSystemNode;
	}
    
	/**
	* Formal set function
	*
	*/
	public void setSystemNode(String systemNode)
	{
		this.mSystemNode = systemNode;
	}

}
