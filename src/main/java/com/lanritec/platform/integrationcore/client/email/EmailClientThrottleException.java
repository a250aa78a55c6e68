/*
 * Carries the EmailClientThrottlingInfo for a throttled email operation along with the usual error
 * data.
 */
package com.lanritec.platform.integrationcore.client.email;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationengine.client.email.EmailClientThrottlingInfo;

/**
 * EmailClientThrottleException extends EmailClientException and
 * contains additional throttling information.
 */
public class EmailClientThrottleException extends EmailClientException
{

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final EmailClientThrottlingInfo emailClientThrottlingInfo;

    public EmailClientThrottlingInfo getEmailClientThrottlingInfo()
    {
        return emailClientThrottlingInfo;
    }

    public EmailClientThrottleException(String message, String errorCode, EmailClientThrottlingInfo clientThrottlingInfo, Throwable originalError)
    {
        // Passes the string error code through, so the base CoreEmailErrorCode stays UNKNOWN.
        super(message, errorCode, originalError);
        emailClientThrottlingInfo = clientThrottlingInfo;
    }

    public EmailClientThrottleException(EmailClientThrottlingInfo clientThrottlingInfo)
    {
        // Sets the code to THROTTLING_EXCEPTION and leaves the message, cause and string error
        // code null.
        super(CoreEmailErrorCode.THROTTLING_EXCEPTION);
        emailClientThrottlingInfo = clientThrottlingInfo;
    }
}
