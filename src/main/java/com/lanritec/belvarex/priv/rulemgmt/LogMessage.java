/*
 * Declares a status report made of a StatusMessage, a float completion figure and an error
 * message. The toString of StatusMessage returns the display text given to each constant, such as
 * In-Progress, rather than the constant's name.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface LogMessage
{

    String COPYRIGHT = "Copyright (c) 2015  Example Software Co.";

    String VERSION = ModuleVersion
            .register("$Id: LogMessage.java 0 2019-10-10 14:59:48Z - $");

    public static enum StatusMessage
    {
        FAILED("Failed"),
        COMPLETED("Completed"),
        IN_PROGRESS("In-Progress");

        private final String mStatus;

        private StatusMessage(final String Status)
        {
            mStatus = Status;
        }

        @Override
        public String toString()
        {
            return mStatus;
        }
    }

    StatusMessage getStatus();

    float getPercentComplete();

    String getErrorMessage();
}
