package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class to handle masking of RequestorId in syslog
 * 
 * Implementation is simple; if masking is enabled, 
 * retain first char and last 4 chars, and replace 
 * all characters between with 'x'. Masking of less 
 * than 5 characters is same as no masking. For 
 * instance, for input "sample_requestor_id", masking 
 * will yield "sxxxxxxxxxxxxxxr_id"
 */
public class RequestorIdMasker
{
    /** {@value} */
    private static final String VERSION = ModuleVersion.register("$Id: RequestorIdMasker.java 213752 2017-11-09 08:35:32Z DevAuthorD $");

    /** The regex pattern to use */
    static final Pattern mPattern=Pattern.compile("(.{1})(.*)(.{4})");

    /** Indicator for whether masking is enabled; disabled by default */
    private static boolean doRequestorIdMasking;

    /**
     * @return true if RequestorId masking is enabled
     */      
    public static boolean isRequestorIdMaskingEnabled()
    {
        return doRequestorIdMasking;
    }

    public static void setOptions(String aDoRequestorMasking)
    {
        // A null option, or any text other than "true" in any case, leaves masking off.
        doRequestorIdMasking = (null == aDoRequestorMasking) ? false : Boolean.parseBoolean(aDoRequestorMasking);
    }

    /**
     * Return masked RequestorId after applying pattern to given input 
     * 
     * @param aValue the RequestorId to mask
     * @return masked RequestorId is masking is enabled, else as passed in 
     */   
    public String mask(String aValue)
    {
        // A null or blank value is returned as is, even when masking is on.
        if (StringUtils.isBlank(aValue))
        {
            return aValue;
        }
        
        String requestorId = aValue;
        if (doRequestorIdMasking)
        {
            // The pattern needs at least five characters, so shorter values fail find() and are
            // returned unchanged.
            Matcher matcher =  mPattern.matcher(aValue);
            if (matcher.find())
            {
                // The greedy middle group keeps the last four characters; for "abcdefg" it is
                // "bc", which gives "axxdefg".
                int length  =  matcher.group(2).length();
                // each character of matcher.group(2) is replaced by 'x'
                requestorId = matcher.group(1) + new String(new char[length]).replace("\0", "x") + matcher.group(3);
            }
        }
        return requestorId;
    }
}
