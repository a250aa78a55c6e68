package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Date;

//SECREVIEW: No security requirements placed on class

/**
 * This class represents the result of a circumstance-based
 * rule lookup.  The Status indicates the result
 * of the search (see below).
 */
public final class CircumstanceResult
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: CircumstanceResult.java,v 1.5 2006/04/26 21:06:08 devuser1 Exp $");

    /**
     * This class isolates the status values that can occur
     * as a fixed set of instances.
     */
    public static final class Status
    {
        /**
         * The private constructor means identity comparison with the three constants is enough; no
         * other Status can be made.
         */
        private Status() {} // Only the constants below exist

        /**
         * This instance is returned when a request to lookup
         * for a best match circumstance returns at least one row.
         */
        public final static Status oGood           = new Status();
        
        /**
         * This instance is returned if there is no best match
         * circumstance value.
         */
        public final static Status oBlocked        = new Status();

        /**
         * This instance is returned when multiple versions match.
         */
        public final static Status oMultipleVersions  = new Status();
    }


    private final Status           mStatus;
    private final ClipboardPage    mVersion;
    private final String mCircumstanceProperty;
    private final Date mExpirationDate;


    /**
     * No argument is checked, so any of them may be null and the getters return them as given.
     */
    public CircumstanceResult(  Status            aStatus,
                      ClipboardPage     aVersion,
                      String aCircumstanceProperty,
                      Date   aExpirationDate)
    {
        // Every field is final and assigned once, so a result never changes after construction; a
        // caller holding the expiration Date can still modify it.
        mStatus = aStatus;
        mVersion = aVersion;
        mCircumstanceProperty = aCircumstanceProperty;
        mExpirationDate = aExpirationDate;
    }

	/**
	 * Compare the returned value with ==, since only the three Status constants exist.
	 */
	public Status getStatus()
    {
        return mStatus;
    }

    /**
     * Returns the page of the version that was found.
     *
     * @return The version page, or null if none was given.
     */
	public ClipboardPage getVersion()
    {
        return mVersion;
    }

    public String getCircumstanceProperty()
    {
        return mCircumstanceProperty;
    }

    public Date getExpirationDate()
    {
        return mExpirationDate;
    }
}
