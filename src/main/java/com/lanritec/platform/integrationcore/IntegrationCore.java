/*
 * Entry point that exposes the HTTP client factory, the email client factory and the throttling
 * info cache, plus a direct way to obtain an email client for a profile. Of these methods, only
 * getEmailClient is declared to throw EmailClientException.
 */
package com.lanritec.platform.integrationcore;

import com.lanritec.platform.integrationcore.client.email.EmailClient;
import com.lanritec.platform.integrationcore.client.email.EmailClientException;
import com.lanritec.platform.integrationcore.client.email.EmailClientFactory;
import com.lanritec.platform.integrationcore.client.email.EmailClientThrottlingInfoCache;
import com.lanritec.platform.integrationcore.client.email.config.EmailProfile;
import com.lanritec.platform.integrationcore.client.http.HttpClientFactory;

public interface IntegrationCore  {
    HttpClientFactory getHttpClientFactory();
    EmailClient getEmailClient(EmailProfile emailProfile)  throws EmailClientException;
    EmailClientFactory getEmailClientFactory();

    EmailClientThrottlingInfoCache getEmailClientThrottlingInfoCache();
}
