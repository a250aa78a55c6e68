package com.lanritec.belvarex.pub.session;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * A PassivationDigest together with its serializable payload
 * 
 */
public final class PassivationRecord extends PassivationDigest implements Serializable
{

    public static final String VERSION = ModuleVersion.register( "$Id: PassivationRecord.java 0 2019-10-10 14:59:56Z - $" );
    public static final String COPYRIGHT = "Copyright (c) 2012 Example Software Corp.";
	public static final long serialVersionUID = 71L;

    private Serializable mPayload;
    
    /**
     * 
     * @param aKey - key of the record
     * @param aMetadata - metadata of the record
     * @param aPayload - serializable payload
     */
    public PassivationRecord(PassivationKey aKey, PassivationMetadata aMetadata, Serializable aPayload)
    {
        // Equality and hashing come from PassivationDigest and use the key only, so the payload
        // never affects them.
        super(aKey,aMetadata);
        mPayload = aPayload;
    }

    /**
     * Leaves key, metadata and payload null; the inherited equals and hashCode throw until the key
     * is set.
     */
    public PassivationRecord()
    {
    }
    
    /**
     * The payload is returned as stored, without copying.
     */
    public Serializable getPayload()
    {
        return mPayload;
    }
}
