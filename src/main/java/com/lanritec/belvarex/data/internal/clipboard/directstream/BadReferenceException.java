package com.lanritec.belvarex.data.internal.clipboard.directstream;

/**
 * Thrown when a reference string is not valid.
 */
public final class BadReferenceException extends Exception
{

    /**
     * Serial Version UID
     */
    static final long serialVersionUID = 160507011920000L;

    /**
     * Kept alongside the formatted message so callers can read the bad reference and the reason
     * separately, without parsing the message text.
     */
    final String mRef;

    final String mReason;

    /**
     * @param aRef      the unparsed reference string
     * @param aReason   the reason the reference is not valid
     */
    public BadReferenceException(String aRef, String aReason)
    {
        super("Bad reference \"" + aRef + "\": " + aReason);
        mRef = aRef;
        mReason = aReason;
    }

    public String getRef()
    {
        return mRef;
    }

    public String getReason()
    {
        return mReason;
    }
}
