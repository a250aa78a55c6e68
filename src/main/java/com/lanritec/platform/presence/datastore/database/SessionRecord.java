/*
 * Mutable holder for one stored presence session: operator, state, device, passivated flag,
 * requestor and node. The three constructors end in the same field assignments. The map
 * constructor looks up column values by name and passes them to the string constructor. That
 * constructor turns the state text into a PresenceRecord.State and delegates to the typed
 * constructor, which assigns every field.
 */
package com.lanritec.platform.presence.datastore.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.presence.PresenceRecord;
import com.lanritec.belvarex.pub.presence.PresenceStandardAttributes;

import java.util.Map;

public class SessionRecord
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    
    
    String mOperatorID;
    PresenceRecord.State mState;
    String mDevice;
    /**
     * False unless the source text is "true", ignoring case.
     */
    boolean mIsPassivated;
    String mRequestorID;
    String mNodeId;
    
    public SessionRecord(
    		String aOperatorID
    		,String aState
    		,String aDevice
    		,boolean aIsPassivated
    		,String aRequestorID
    		,String aNodeId
    		)
    {
    	// A non-null state must be a decimal integer, or Integer.parseInt throws
    	// NumberFormatException. For example, "2" becomes State.getState(2), and a null state
    	// stays null.
    	this(
    			aOperatorID
    			,aState == null ? null : PresenceRecord.State.getState(Integer.parseInt(aState))
    			,aDevice
    			,aIsPassivated
    			,aRequestorID
    			,aNodeId
    			);
    }
    public SessionRecord(
    		String aOperatorID
    		,PresenceRecord.State aState
    		,String aDevice
    		,boolean aIsPassivated
    		,String aRequestorID
    		,String aNodeId
    		)
    {
        mOperatorID = aOperatorID;
        mState = aState;
        mDevice = aDevice;
        mIsPassivated = aIsPassivated;
        mRequestorID = aRequestorID;
        mNodeId = aNodeId;
    }
    
    @SuppressWarnings("PMD.UnnecessaryConstructor")
    public SessionRecord(Map<String, String> sessionRecord)
    {
        // The map must not be null. A missing key leaves that field null. A missing
        // pxIsPassivated, or any value other than "true" in any case, gives false, while "TRUE"
        // gives true.
        this(
        		sessionRecord.get(PresenceStandardAttributes.OPERATOR_ID.getColumnName()) //Operator ID
        		,sessionRecord.get(PresenceStandardAttributes.STATE.getColumnName()) //State
        		,sessionRecord.get("pxDevice") //Device
        		,Boolean.parseBoolean(sessionRecord.get("pxIsPassivated")) //is Passivated
        		,sessionRecord.get("pzRequestorId") // RequestorID
        		,sessionRecord.get("pxNodeId")
        	);
    }
    
    public String getOperatorID()
    {
        return mOperatorID;
    }

    public PresenceRecord.State getState()
    {
        return mState;
    }

    public String getDevice()
    {
        return mDevice;
    }

    public boolean getIsPassivated()
    {
        return mIsPassivated;
    }

    public String getRequestorID()
    {
        return mRequestorID;
    }
    
    public String getNodeId(){
    	return mNodeId;
    }

    public void setOperatorID(String aOperatorId)
    {
        mOperatorID = aOperatorId;
    }

    public void setState(PresenceRecord.State aState)
    {
        mState = aState;
    }

    public void setDevice(String aDevice)
    {
        mDevice = aDevice;
    }

    public void setIsPassivated(boolean aIsPassivated)
    {
        mIsPassivated = aIsPassivated;
    }

    public void setRequestorID(String aRequestorId)
    {
        mRequestorID = aRequestorId;
    }
    
    public void setNodeId(String aNodeId){
    	mNodeId = aNodeId;
    }
}
