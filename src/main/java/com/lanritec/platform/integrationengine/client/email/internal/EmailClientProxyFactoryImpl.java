/*
 * Picks, for an e-mail profile, between building a client for this call and asking the integration
 * core for one, and wraps the result in a new EmailClientProxyImpl. The choice depends on the
 * profile's type and the clone flag: MSGraphEmailSenderProfile and JavaEmailSenderProfile always
 * get a new client, MSGraph and Java receiver profiles get one only when clone is set, and
 * everything else is asked of the integration core. The one-argument method is the same call with
 * clone off.
 */
package com.lanritec.platform.integrationengine.client.email.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationcore.IntegrationCore;
import com.lanritec.platform.integrationcore.client.email.EmailClient;
import com.lanritec.platform.integrationcore.client.email.EmailClientException;
import com.lanritec.platform.integrationcore.client.email.config.EmailClientConfiguration;
import com.lanritec.platform.integrationcore.client.email.config.EmailProfile;
import com.lanritec.platform.integrationcore.client.email.config.JavaEmailReceiverProfile;
import com.lanritec.platform.integrationcore.client.email.config.JavaEmailSenderProfile;
import com.lanritec.platform.integrationcore.client.email.config.MSGraphEmailProfile;
import com.lanritec.platform.integrationcore.client.email.config.MSGraphEmailSenderProfile;
import com.lanritec.platform.integrationcore.client.email.internal.javamail.JavaEmailClient;
import com.lanritec.platform.integrationcore.client.email.internal.msgraph.MSGraphEmailClient;
import com.lanritec.platform.integrationengine.client.email.EmailClientProxy;
import com.lanritec.platform.integrationengine.client.email.EmailClientProxyFactory;

/**
 * Makes the email client proxy of a profile. A receiver profile's client comes from the
 * integration core's email client cache (pooled per mailbox), unless a clone is asked for, which
 * gets a client of its own; a sender profile gets a client of its own, set up with that profile.
 */
public class EmailClientProxyFactoryImpl implements EmailClientProxyFactory {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final IntegrationCore integrationCore;

    @Inject
    public EmailClientProxyFactoryImpl(IntegrationCore integrationCore) {
        this.integrationCore = integrationCore;
    }

    @Override
    public EmailClientProxy createEmailClientProxy(EmailProfile emailProfile) throws EmailClientException {
        return createEmailClientProxy(emailProfile, false);
    }

    @Override
    public EmailClientProxy createEmailClientProxy(EmailProfile emailProfile, boolean clone) throws EmailClientException {
        EmailClient client;
        // The tests run in this order, so MSGraph profiles are settled before the Java branches,
        // and the last branch takes whatever is left, including an uncloned receiver profile of
        // either kind.
        if (emailProfile instanceof MSGraphEmailSenderProfile || (clone && emailProfile instanceof MSGraphEmailProfile)) {
            client = new MSGraphEmailClient((MSGraphEmailProfile) emailProfile);
        } else if (emailProfile instanceof JavaEmailSenderProfile) {
            // The sender client is built without a receiver profile; its sender profile reaches it
            // only through this configuration, so initialize has to run before the client is
            // wrapped.
            EmailClientConfiguration configuration = new EmailClientConfiguration();
            configuration.setSenderProfile(emailProfile);
            client = new JavaEmailClient(null);
            client.initialize(configuration);
        } else if (clone && emailProfile instanceof JavaEmailReceiverProfile) {
            client = new JavaEmailClient((JavaEmailReceiverProfile) emailProfile);
        } else {
            // Every profile not matched above is handed to the integration core, so whether this
            // client is new or reused is decided there; set clone to get a client built for this
            // call.
            client = integrationCore.getEmailClient(emailProfile);
        }
        return new EmailClientProxyImpl(client);
    }
}
