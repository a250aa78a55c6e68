/*
 * Holds one LU statistics snapshot: a set of descriptive strings, a numeric snapshot time and one
 * LUStatistic object. It is a plain mutable bean whose getters and setters read and write single
 * fields with no checks. toString, hashCode and equals build text and identity from those fields.
 * Equality and hashing use the same fifteen fields, so equal snapshots hash alike. Changing any
 * field, or the statistics object it holds, changes the hash code.
 */
package com.lanritec.belvarex.monitor.internal.pal;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.monitor.external.pal.LUSnapShot;
import com.lanritec.belvarex.monitor.external.pal.LUStatistic;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/**
 * Contains all LU statistics referred by a particular proc-lab and rule set
 * @pega.internal
 */
public class LUSnapShotImpl implements LUSnapShot 
{
    
	/**
	 * Assigned once when the class is initialised, by handing the revision keyword string to
	 * ModuleVersion.register.
	 */
	private static final String VERSION = ModuleVersion.register ("$Id: LUSnapShotImpl.java 153685 2015-09-15 08:56:15Z devuser1 $");
    
    /** Snapshot start time */
    private long    mSnapshotTime;
    /** Application name */
    private String  mApplication = null;
    /** Snapshot type: requestor or system */
    private String   mSnapshotType;
    /** Requestor type: interactive, batch, standard */
    private String   mRequestorType;
    /** system name */
    private String   mSystemName;
    /** system node */
    private String   mSystemNode;
    /** System node id */
    private String   mSystemNodeID;
    /** user identifier */
    private String   mUserIdentifier;
    /** requestor id */
    private String   mRequestorID;
    /** Requestor Start time  */
    private String   mRequestorStart;
    /** Proc-label */
    private String   mProcLabel;
    /** Rulesets */
    private String  mEncodedRulesets;
    /** Check out buffer */
    private String  mCheckOut;
    /** List of LU statistics */
    private LUStatistic mLUStatistics = null;
    /** User agent */
    private String mUserAgent;
     
            
    /**
     * A new snapshot is blank: every string and the statistics reference are null and the time is
     * 0. mApplication and mLUStatistics are null through their initialisers, and mEncodedRulesets
     * and mCheckOut through Java defaults. Two freshly built snapshots are therefore equal, and
     * toString prints only the timestamp.
     */
    public LUSnapShotImpl()
    {
        mRequestorID       = null;
        mRequestorStart    = null;
        mRequestorType     = null;
        // As a primitive long this can never be null, so toString always prints it, even when it
        // is 0.
        mSnapshotTime      = 0;
        mSnapshotType      = null;
        mSystemName        = null;
        mSystemNode        = null;
        mSystemNodeID      = null;
        mUserIdentifier    = null;
        mProcLabel         = null;
        mUserAgent         = null;
        
    }
    
    /**
     * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#getApplication()
     */
    @Override
    public String getApplication()
    {
        // Returns null until setApplication has been called with a value.
        return mApplication;
    }
    
    /**
     * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#setApplication(java.lang.String)
     */
    @Override
    public void setApplication(String application)
    {
        // Stores the value as given; null is accepted and clears the field.
        mApplication = application;
    }
    
    /**
     * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#getLUStatistics()
     */
    @Override
    public LUStatistic getLUStatistics()
    { 
        // Returns the held object itself, so changes made through it also change this snapshot's
        // equals and hashCode results.
        return mLUStatistics;
    }
    
    /**
     * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#setLUStatistics(com.lanritec.belvarex.monitor.external.pal.LUStatistic)
     */
    @Override
    public void setLUStatistics(LUStatistic statistics)
    {
        // Stores the reference, so caller and snapshot share one statistics object from here on.
        mLUStatistics = statistics;
    }

    /**
     * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#getRequestorID()
     */
    @Override
    public String getRequestorID()
    {
        return mRequestorID;
    }
    
    /**
     * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#setRequestorID(java.lang.String)
     */
    @Override
    public void setRequestorID(String requestorID)
    {
        mRequestorID = requestorID;
    }
    
    /**
     * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#getRequestorStart()
     */
    @Override
    public String getRequestorStart()
    {
        return mRequestorStart;
    }
    
    /**
     * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#setRequestorStart(java.lang.String)
     */
    @Override
    public void setRequestorStart(String requestorStart)
    {
        // The start is kept as text and is neither parsed nor checked against the snapshot time.
        mRequestorStart = requestorStart;
    }
    
    /**
     * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#getRequestorType()
     */
    @Override
    public String getRequestorType()
    {
        return mRequestorType;
    }
    
    /**
     * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#setRequestorType(java.lang.String)
     */
    @Override
    public void setRequestorType(String requestorType)
    {
        // Any string is accepted; nothing limits the value to a fixed set of requestor types.
        mRequestorType = requestorType;
    }
    
    /**
     * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#getSnapshotTime()
     */
    @Override
    public long getSnapshotTime()
    {
        return mSnapshotTime;
    }
    
    /**
     * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#setSnapshotTime(long)
     */
    @Override
    public void setSnapshotTime(long snapshotTime)
    {
        // Any long is accepted, including 0 and negative values; this class fixes no unit for it.
        mSnapshotTime = snapshotTime;
    }
    
    /**
     * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#getSnapshotType()
     */
    @Override
    public String getSnapshotType()
    {
        return mSnapshotType;
    }
    
    /**
     * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#setSnapshotType(java.lang.String)
     */
    @Override
    public void setSnapshotType(String snapshotType)
    {
        // No check ties this value to a requestor or system kind, or to the requestor fields being
        // set.
        mSnapshotType = snapshotType;
    }
    
    /**
     * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#getSystemName()
     */
    @Override
    public String getSystemName()
    {
        return mSystemName;
    }
    
    /**
     * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#setSystemName(java.lang.String)
     */
    @Override
    public void setSystemName(String systemName)
    {
        mSystemName = systemName;
    }
    
    /**
     * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#getUserIdentifier()
     */
    @Override
    public String getUserIdentifier()
    {
        return mUserIdentifier;
    }
    
    /**
     * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#setUserIdentifier(java.lang.String)
     */
    @Override
    public void setUserIdentifier(String userIdentifier)
    {
        mUserIdentifier = userIdentifier;
    }
    
	/**
	 * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#getSystemNode()
	 */
	@Override
	public String getSystemNode()
    {
		return mSystemNode;
	}

	/**
	 * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#setSystemNode(java.lang.String)
	 */
    @Override
	public void setSystemNode(String systemNode)
    {
		// Node, node id and system name are separate fields; setting one never updates the others.
		mSystemNode = systemNode;
	}
	
    /**
     * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#getSystemNodeID()
     */
    @Override
    public String getSystemNodeID()
    {
        return  mSystemNodeID;
    }
    
    /**
     * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#setSystemNodeID(java.lang.String)
     */
    @Override
    public void setSystemNodeID(String systemNodeID)
    {
        mSystemNodeID = systemNodeID;
    }
    
    /**
     * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#getProcLabel()
     */
    @Override
    public String getProcLabel()
    {
        return mProcLabel;
    }
    
    /**
     * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#setProcLabel(java.lang.String)
     */
    @Override
    public void setProcLabel(String procLabel)
    {
        mProcLabel = procLabel;
    }

	/**
	 * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#getCheckOut()
	 */
	@Override
	public String getCheckOut()
    {
		return mCheckOut;
	}
    
    /**
     * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#setCheckOut(java.lang.String)
     */
    @Override
    public void setCheckOut(String checkOut)
    {
        mCheckOut = checkOut;
    }

    /**
     * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#getEncodedRulesets()
     */
    @Override
    public String getEncodedRulesets()
    {
        return mEncodedRulesets;
    }
    
    /**
     * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#setEncodedRulesets(java.lang.String)
     */
    @Override
    public void setEncodedRulesets(String encodedRulesets)
    {
        // Kept verbatim; this class neither decodes nor splits the rulesets string.
        mEncodedRulesets = encodedRulesets;
    }
    
    /**
     * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#setUserAgent(java.lang.String)
     */
    @Override
    public void setUserAgent(String userAgent)
    {
    	// Like every other field, the user agent takes part in equals, hashCode and toString.
    	mUserAgent = userAgent;
    }
    
    /**
     * @see com.lanritec.belvarex.monitor.external.pal.LUSnapShot#getUserAgent()
     */
    @Override
    public String getUserAgent()
    {
    	return mUserAgent;
    }
    
    /**
     * Print the snapshot, omitting unset values
     */
    @Override
    public String toString()
    {
		// omitNullValues drops every null field, and entries appear in the order added. For
		// example, a snapshot with time 5 and proc label "X" prints
		// LUSnapShotImpl{snapshot-timestamp=5, proc-label=X}. Statistics print through the held
		// object's own toString.
		return MoreObjects.toStringHelper(this)
			 .omitNullValues()
		     .add("snapshot-type" , mSnapshotType)
		     .add("snapshot-timestamp" , mSnapshotTime)
		     .add("proc-label" , mProcLabel)
		     .add("application" , mApplication)
		     .add("rulesets" , mEncodedRulesets)
		     .add("requestor-id" , mRequestorID)
		     .add("requestor-type" , mRequestorType)
		     .add("requestor-start" , mRequestorStart)
		     .add("user-agent" , mUserAgent)
		     .add("system-name" , mSystemName)
		     .add("system-node" , mSystemNode)
		     .add("system-node-id" , mSystemNodeID)
		     .add("check-out" , mCheckOut)
		     .add("statistics" , mLUStatistics)
	        .toString();
    }

    @Override
    public int hashCode()
    {
        // Objects.hash hashes the fields in a fixed order and maps a null field to 0. The field
        // list must stay in step with equals so equal snapshots keep equal hashes.
        return Objects.hash(mSnapshotTime, mApplication,
          mSnapshotType, mRequestorType, mSystemName, mSystemNode, mSystemNodeID, mUserIdentifier,
          mRequestorID, mRequestorStart, mProcLabel, mEncodedRulesets, mCheckOut, mLUStatistics, mUserAgent);
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        
        // Comparing exact classes means a subclass instance never equals a plain LUSnapShotImpl.
        // This keeps equals symmetric.
        if (o == null || getClass() != o.getClass())
            return false;
        
        LUSnapShotImpl snapShot = (LUSnapShotImpl) o;
        
        // The time is compared as a primitive, and the rest through null-safe Objects.equals, so
        // two null fields count as equal. The statistics field is compared through the held
        // object's own equals.
        return mSnapshotTime  == snapShot.mSnapshotTime &&
               Objects.equals(mApplication,       snapShot.mApplication) &&
               Objects.equals(mSnapshotType,      snapShot.mSnapshotType) &&
               Objects.equals(mRequestorType,     snapShot.mRequestorType) &&
               Objects.equals(mSystemName,        snapShot.mSystemName) &&
               Objects.equals(mSystemNode,        snapShot.mSystemNode) &&
               Objects.equals(mSystemNodeID,      snapShot.mSystemNodeID) &&
               Objects.equals(mUserIdentifier,    snapShot.mUserIdentifier) &&
               Objects.equals(mRequestorID,       snapShot.mRequestorID) &&
               Objects.equals(mRequestorStart,    snapShot.mRequestorStart) &&
               Objects.equals(mProcLabel,         snapShot.mProcLabel) &&
               Objects.equals(mEncodedRulesets,   snapShot.mEncodedRulesets) &&
               Objects.equals(mCheckOut,          snapShot.mCheckOut) &&
               Objects.equals(mLUStatistics,      snapShot.mLUStatistics) &&
               Objects.equals(mUserAgent,         snapShot.mUserAgent);
    }
    
}
