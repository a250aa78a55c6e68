/*
 * Looks up the email client bound to a protocol in a map that Guice injects under the name
 * emailClientBinder.
 */
package com.lanritec.platform.integrationcore.client.email;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.Map;

public class EmailClientFactory
{

    public static final String COPYRIGHT = "Copyright (c) 2019  Example Corp.";
    private static final String VERSION = "$Id:$";

    private Map<IEmailProtocol, EmailClient> emailClientMap;

    @Inject
    public EmailClientFactory(@Named("emailClientBinder") Map<IEmailProtocol, EmailClient> emailClientMap)
    {
        this.emailClientMap = emailClientMap;
    }

    /**
     * Returns null when the map holds no client for the protocol, as Map.get does.
     */
    public EmailClient getEmailClient(IEmailProtocol emailProtocol)
    {
        return emailClientMap.get(emailProtocol);
    }

}
