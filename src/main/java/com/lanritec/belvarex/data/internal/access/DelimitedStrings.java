/*
 * Accumulates entries in a StringBuilder and puts the delimiter before every entry except the
 * first. The default delimiter is " , ", and a custom delimiter gets a space on each side.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Builds a string of entries separated by a delimiter.
 * 
 */
public class DelimitedStrings {

    private static final String VERSION = ModuleVersion.register("$Id: DelimitedStrings.java 85468 2014-03-27 18:45:06Z DevAlpha $");

    private String mDelim;
    private StringBuilder mText = new StringBuilder(1024);

    public DelimitedStrings() {
        mDelim = " , ";
    }

    public DelimitedStrings(String aDelim) {
        // For example, AND becomes " AND ".
        mDelim = StringUtils.concat(0, " ", aDelim, " ");
    }

    /**
     * All parts given in one call form a single entry, with one delimiter before it.
     */
    public void add(String... aEntry) {
        if (mText.length() > 0) {
            mText.append(mDelim);
        }
        for (String part : aEntry) {
            mText.append(part);
        }
    }

    public void add(DelimitedStrings aDelimitedStrings) {
        // The other builder's text becomes one entry. If that text is empty, a delimiter is still
        // added when this builder already has text.
        add(aDelimitedStrings.toString());
    }

    public void addSingleQuoted(String aEntry) {
        if (mText.length() > 0) {
            mText.append(mDelim);
        }
        mText.append("'");
        mText.append(aEntry);
        mText.append("'");
    }

    @Override
    public String toString() {
        return mText.toString();
    }

    /** Returns the length of the string being built. */
    public int length() {
        return mText.length();
    }
}
