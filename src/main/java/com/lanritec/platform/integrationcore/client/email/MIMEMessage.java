package com.lanritec.platform.integrationcore.client.email;

/**
 * An email in MIME form, as returned by {@link PegaEmailMessage#getAsMIMEMEssage()}.
 */
public interface MIMEMessage
{
}
