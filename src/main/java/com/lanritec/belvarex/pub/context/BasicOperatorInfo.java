/*
 * Immutable, serializable value that pairs an operator id with a name; either may be null, and
 * equality and hashing both use exactly the two fields.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.Objects;

/**
 * The identifier and name of the operator on whose behalf a message was queued (the requestor
 * page's pxUserIdentifier and pxUserName); messages that carry it are equal only when it is.
 */
public final class BasicOperatorInfo implements Serializable
{
    private static final long serialVersionUID = 2810538461957740362L;

    private static final String VERSION = ModuleVersion.register("$Id: BasicOperatorInfo.java $");

    private final String mId;

    private final String mName;

    public BasicOperatorInfo(String aId, String aName)
    {
        mId = aId;
        mName = aName;
    }

    public String getId()
    {
        return mId;
    }

    public String getName()
    {
        return mName;
    }

    @Override
    public boolean equals(Object aOther)
    {
        if (this == aOther) {
            return true;
        }
        if (!(aOther instanceof BasicOperatorInfo)) {
            return false;
        }
        BasicOperatorInfo that = (BasicOperatorInfo) aOther;
        // Objects.equals lets a null id or name equal another null. The class is final, so the
        // instanceof check keeps equals symmetric.
        return Objects.equals(mId, that.mId) && Objects.equals(mName, that.mName);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields that equals compares, so equal values always share a hash
        // code.
        return Objects.hash(mId, mName);
    }
}
