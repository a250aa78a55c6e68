package com.lanritec.belvarex.priv.mobile.build;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Status codes of build service server.
 */
public enum StatusCode
{
    /** Request was accepted and was placed into request queue. */
    WAITING,

    /** Request was just started and is in preparation phase. */
    INITIALIZING,

    /** Request is assigned to build server and is building. */
    IN_PROGRESS,

    /** Request is completing and is downloading build asset. */
    DOWNLOADING,

    /** Request was completed, build asset is available for download. */
    COMPLETE,

    /** Request was cancelled - and was cancelled in waiting phase or on build request phase. */
    CANCELLED,

    /** Request was failed - build server couldn't complete request. */
    FAILED,

    /** Request was failed - failed certificate validation. */
    FAILED_VALIDATION_CERTIFICATE,

    /** Request was failed - failed customization validation. */
    FAILED_VALIDATION_CUSTOMIZATION,

    /** Request was failed - authentication failed. */
    FAILED_AUTHENTICATION,

    /** Request was failed - connection failed. */
    FAILED_CONNECTION,

    /** Request was failed - SSL connection failed. */
    FAILED_SSL_CONNECTION,
    
    /** Request was failed - no mapping. */
    FAILED_NO_MAPPING,

    /** Request was failed - version not available. */
    FAILED_VERSION_NOT_AVAILABLE;

    /** Module copyright. */
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Ltd.";

    /** Module version identification. */
    public static final String VERSION = ModuleVersion.register("$Id: StatusCode.java 0 2019-10-10 14:59:47Z - $");

    /**
     * Checks if code represents status "IN PROGRESS".
     *
     * @param status
     *            status code
     * @return true, if progress
     */
    public static boolean isInProgress(
        StatusCode status)
    {
        // DOWNLOADING is left out on purpose; isInProgressOrFinishing adds it.
        return status == WAITING || status == INITIALIZING || status == IN_PROGRESS;
    }

    /**
     * Checks if code represents status "IN PROGRESS" or "DOWNLOADING".
     *
     * @param status status code
     * @return true, if progress or finishing
     */
    public static boolean isInProgressOrFinishing(
        StatusCode status)
    {
        return isInProgress(status) || status == DOWNLOADING;
    }

    /**
     * Parse status code definition.
     *
     * @param value
     *            the value
     * @return the status code
     */
    public static StatusCode parse(
        String value)
    {
        if (value != null)
        {
            for (StatusCode told : values())
            {
                // Case-insensitive match on the constant name, e.g. "in_progress" gives
                // IN_PROGRESS; a space instead of the underscore does not match.
                if (value.equalsIgnoreCase(told.name()))
                {
                    return told;
                }
            }
        }
        // Null or unrecognised input gives null, not FAILED.
        return null;
    }

    /**
     * Map exit code from build service to supported status codes.
     *
     * @param status
     *            the build server exit code
     * @return the status code
     */
    public static StatusCode mapFromBuildServer(
        int status)
    {
        // Any exit code not matched below, including negatives, 1000-1999 and 4000 or more, maps
        // to the generic FAILED.
        StatusCode ret = FAILED;
        if (status == 0)
        {
            ret = COMPLETE;
        }
        else if (status == 3010)
        {
            ret = FAILED_NO_MAPPING;
        }
        else if (status == 3011)
        {
            ret = FAILED_VERSION_NOT_AVAILABLE;
        }
        else if (status >= 2000 && status < 3000)
        {
            ret = FAILED_VALIDATION_CERTIFICATE;
        }
        else if (status >= 3000 && status < 4000)
        {
            ret = FAILED_VALIDATION_CUSTOMIZATION;
        }
        return ret;
    }

}
