/*
 * Holds the Graph SDK's default connection settings for one Graph client and keeps a reference to
 * the email client it belongs to; no default is overridden here.
 */
package com.lanritec.platform.integrationcore.client.email.internal.msgraph;

import com.microsoft.graph.core.DefaultConnectionConfig;

/**
 * Connection settings (timeouts, redirects, retries) of one Graph client of an email client;
 * starts from the SDK's defaults.
 */
class MSGraphEmailClientClosure extends DefaultConnectionConfig {

    private final MSGraphEmailClient emailClient;

    MSGraphEmailClientClosure(MSGraphEmailClient emailClient) {
        this.emailClient = emailClient;
    }
}
