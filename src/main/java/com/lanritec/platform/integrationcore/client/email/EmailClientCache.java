/*
 * Returns an email client for a given email profile, or fails with EmailClientException.
 */
package com.lanritec.platform.integrationcore.client.email;

import com.lanritec.platform.integrationcore.client.email.config.EmailProfile;

public interface EmailClientCache
{
    <T extends EmailProfile> EmailClient getEmailClient(T emailProfile) throws EmailClientException;
}
