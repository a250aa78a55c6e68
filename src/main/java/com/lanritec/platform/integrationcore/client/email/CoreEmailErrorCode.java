/*
 * A two-value code set in which THROTTLING_EXCEPTION is the only specific failure it can name.
 */
package com.lanritec.platform.integrationcore.client.email;

/**
 * Error codes carried by the email client exceptions; UNKNOWN when a failure names no code.
 */
public enum CoreEmailErrorCode
{
    UNKNOWN,
    THROTTLING_EXCEPTION
}
