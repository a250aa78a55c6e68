package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A utility class that masks requestor IDs.
 * The first and the last four characters of the requestor ID remain the same; while any thing in-between is replaced with "x".
 *
 */
public class RequestorIdMasker {

    public static final String VERSION = ModuleVersion.register("$Id: RequestorIdMasker.java 0 2019-10-10 14:59:52Z - $");
    public static final String COPYRIGHT = "Copyright (c) 2003 " + " Example Software Ltd.";

    /**
     * Regex: <br> (.{1}) must match the first char <br>
     * (.*) followed by a char sequence of any length (including zero), midpart is kept to calculate the length <br>
     * (.{4}) followed by ending with exactly 4 unknown chars.
     */
    static final Pattern mPattern = Pattern.compile("(.{1})(.*)(.{4})");

    /** Flag used to mark if requestor ID masking is enabled. */
    private static boolean doRequestorIdMasking = false;

    /**
     * Check to see if RequestorIdMasking is set to true.
     * 
     * @return - true if enabled
     */
    public static boolean isRequestorIdMaskingEnabled() {
        return doRequestorIdMasking;
    }

    /**
     * Initialize the RequestorIdMasking boolean flag based on the provided parameter aDoRequestorMasking.
     * 
     * @param aDoRequestorMasking
     *            - String (between "true" and "false")
     */
    public static void setOptions(String aDoRequestorMasking) {
        // Any string other than a case-insensitive "true" disables masking, and so does null.
        doRequestorIdMasking = (null == aDoRequestorMasking) ? false : Boolean.parseBoolean(aDoRequestorMasking);
    }

    /**
     * Mask the requestor-ID passed by aValue.
     * 
     * @param aValue
     *            - the requestor-ID to mask
     * @return requestor-ID in the masked format.
     */
    public String mask(String aValue) {
        // Null and blank values come back as they were, even when masking is enabled.
        if (StringUtils.isBlank(aValue)) {
            return aValue;
        }
        String requestorId = aValue;

        if (doRequestorIdMasking) {
            Matcher matcher = mPattern.matcher(aValue);

            if (matcher.find()) {
                int length = matcher.group(2).length();
                // The middle group is replaced with the same number of x characters. Example:
                // "ABCDEFGHI" becomes "Axxxxfghi" with the case kept, "AxxxxFGHI".
                requestorId = matcher.group(1) + (new String(new char[length])).replace("\0", "x") + matcher.group(3);
            }
        }
        return requestorId;
    }
}
