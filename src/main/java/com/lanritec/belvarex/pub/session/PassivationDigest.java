/*
 * Carries a stored record's key and metadata without its payload. Equality and hashing use only
 * the key, so digests with the same key but different metadata compare equal. The no-argument
 * constructor leaves both fields null.
 */
package com.lanritec.belvarex.pub.session;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * As opposed to an entire clipboard subtree, PassivationDigest is just a 
 * header, with no details
 * 
 */
public class PassivationDigest implements Serializable
{

    public static final String VERSION = ModuleVersion.register( "$Id: PassivationDigest.java 0 2019-10-10 14:59:56Z - $" );
    public static final String COPYRIGHT = "Copyright (c) 2012 Example Software Corp.";
	public static final long serialVersionUID = 71L;

    private PassivationMetadata mMetadata;
    private PassivationKey mKey;
    
    public PassivationDigest(PassivationKey aKey, PassivationMetadata aMetadata)
    {
        mMetadata = aMetadata;
        mKey= aKey;
    }

    public PassivationDigest()
    {
    }
    
    public final PassivationKey getKey()
    {
        return mKey;
    }

    public final PassivationMetadata getMetadata()
    {
        return mMetadata;
    }

    @Override
    public int hashCode()
    {
        // Throws NullPointerException when the key is null, for example after the no-argument
        // constructor.
        return mKey.hashCode();
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof PassivationDigest))
        {
            return false;
        }
        // A PassivationRecord passes the instanceof check, so it equals a digest with the same
        // key.
        return ((PassivationDigest)obj).getKey().equals(mKey);
    }
}
