package com.lanritec.belvarex.pub.session;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * A key under which a Passivated Record is stored
 * 
 *
 */
public final class PassivationKey  implements Serializable
{

    public static final String VERSION = ModuleVersion.register( "$Id: PassivationKey.java 0 2019-10-10 14:59:56Z - $" );
    public static final String COPYRIGHT = "Copyright (c) 2012 Example Software Corp.";
	public static final long serialVersionUID = 71L;

    private String mRequestorId;
    
    private String mThreadName;
    
    private String mPageName;
	private Type mType;
    
	public static enum Type { REQUESTOR, THREAD, PAGE, ANY };

    /**
     * Construct a Passivation Key based on the parameters given
     * 
     * @param aType - level of record
     * @param aRequestorId - unique name for current requestor
     * @param aThreadName - unique name of thread (null if type==REQUESTOR)
     * @param aPageName - unique name of page within thread (null if type==REQUESTOR || type==THREAD)
     */
    public PassivationKey(Type aType, String aRequestorId, String aThreadName, String aPageName)
    {
    	// A null type would break toString, which both equals and hashCode depend on, so it is
    	// rejected here.
    	if (aType==null)
    	{
    		throw new IllegalArgumentException("Must provide a Type");
    	}
        
    	mRequestorId = aRequestorId;
        mThreadName = aThreadName;
        mPageName = aPageName;
        mType = aType;
    }

    /**
     * The no-argument form skips that check; toString, equals and hashCode throw on such a key
     * until mType is set.
     */
    public PassivationKey()
    {
    }
    
    public String getRequestorId() {
        return mRequestorId;
    }

    public String getThreadName() {
        return mThreadName;
    }

    public String getPageName() {
        return mPageName;
    }

    public Type getType()
    {
    	return mType;
    }

    /**
     * Kept consistent with equals by hashing the same string that equals compares.
     */
    @Override
    public int hashCode()
    {
    	return toString().hashCode();
    }
    
    /**
     * Does this key match all the non-<code>null</code> parts of the PassivationKey passed in?
     * 
     * @param aPartialKey
     * @return <code>true</code> if the parts of the provided key match this key, when the provided key parts are non-null
     */
    public boolean matches(PassivationKey aPartialKey)
    {
    	Type type = aPartialKey.getType();
    	// ANY in the partial key matches every type, while ANY stored in this key matches only a
    	// partial key of type ANY or ANY itself.
    	if (type != Type.ANY && mType != type)
    	{
    		return false;
    	}
    	
    	String requestorId = aPartialKey.getRequestorId();
    	if (requestorId != null && !requestorId.equals(mRequestorId))
    	{
    		return false;
    	}
    	String threadName = aPartialKey.getThreadName();
    	if (threadName != null && !threadName.equals(mThreadName))
    	{
    		return false;
    	}
    	String pageName = aPartialKey.getPageName();
    	if (pageName != null && !pageName.equals(mPageName))
    	{
    		return false;
    	}
    	
    	return true;
    }
    
    @Override
    public boolean equals(Object obj){
    	if (!(obj instanceof PassivationKey))
    	{
    		return false;
    	}
    	return toString().equals(((PassivationKey)obj).toString());
    }
    
    /**
     * A String representation that is somewhat human readable, and also similar to URI resources
     */
    @Override
    public String toString()
    {
    	return String.format("%s:%s/%s/%s", mType.toString(), mRequestorId!=null?mRequestorId:"*", mThreadName!=null?mThreadName:"*", mPageName!=null?mPageName:"*");
    }


}
