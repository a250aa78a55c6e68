/*
 * Reads the messaging settings from the injected Configuration. The provider name is resolved
 * once, in the constructor, into a MessagingProvider enum value that callers may later replace
 * through overrideMessagingProvider. The stream cache expiry is not stored and is read from the
 * configuration on every call. The two EnvironmentSetting constants define each setting's key and
 * default, and for the expiry its allowed bounds.
 */
package com.lanritec.platform.messaging.internal;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.lanritec.platform.environment.configuration.EnvironmentSettings.bounded;
import static com.lanritec.platform.environment.configuration.EnvironmentSettings.describe;
import static com.lanritec.platform.environment.configuration.EnvironmentSettings.env;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.Duration;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;

import java.util.concurrent.TimeUnit;

public class MessagingConfiguration {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(MessagingConfiguration.class);

    private final Configuration systemSettings;

    private MessagingProvider messagingProvider;

    /**
     * Each constant's value is stored lower-cased by the constructor below, which getByValue
     * relies on when matching.
     */
    public enum MessagingProvider {
        UNDEFINED("undefined"),
        STANDALONE("standalone"),
        HAZELCAST("hazelcast"),
        STREAM("stream");

        private String value;

        /**
         * Compares the requested text case-insensitively against each constant in declaration
         * order, so "Hazelcast" resolves to HAZELCAST. Any unmatched text, including null
         * (equalsIgnoreCase is false for null), logs a warning and returns UNDEFINED instead of
         * throwing.
         */
        public static MessagingProvider getByValue(String requestedProvider) {
            for (MessagingProvider provider : MessagingProvider.values()) {
                if (provider.getValue().equalsIgnoreCase(requestedProvider)) {
                    return provider;
                }
            }
            oLog.warn("Could not find Messaging Provider per given value of 'messaging/provider': %s. Using default value instead '%s'", requestedProvider, UNDEFINED.getValue());
            return UNDEFINED;
        }

        public String getValue() {
            return value;
        }

        MessagingProvider(String value) {
            this.value = value.toLowerCase();
        }
    }

    /**
     * The default is "undefined", which getByValue maps back to UNDEFINED.
     */
    @SuppressWarnings("unused")
    public static final EnvironmentSetting<String> MESSAGING_PROVIDER = env(
            "messaging/provider",
            MessagingProvider.UNDEFINED.getValue(),
            describe( "Backing messaging technology provider"


            )
    );

    /**
     * Defaults to two minutes, and bounded limits the value to between one and five minutes.
     */
    @SuppressWarnings("unused")
    public static final EnvironmentSetting<Duration> STREAM_CACHE_EXPIRY = env(
            "messaging/cache/expiry",
            Duration.create(2, TimeUnit.MINUTES),
            describe("Duration after which all parts of a split message sill be removed from the cache"
            ),
            bounded(Duration.create(1, TimeUnit.MINUTES), Duration.create(5, TimeUnit.MINUTES))
    );

    @Inject
    public MessagingConfiguration(Configuration config) {
        checkNotNull(config);
        this.systemSettings = config;
        // The provider is resolved only here, so a later change to the setting is not seen unless
        // overrideMessagingProvider is called.
        messagingProvider = MessagingProvider.getByValue(systemSettings.get(MESSAGING_PROVIDER));
    }

    public MessagingProvider getMessagingProvider() {
        return messagingProvider;
    }

    public Duration getCacheExpiry() {
        return this.systemSettings.get(STREAM_CACHE_EXPIRY);
    }

    /**
     * Replaces the provider resolved at construction. A null argument is stored first, and then
     * the log call throws NullPointerException on provider.getValue().
     */
    public void overrideMessagingProvider(MessagingProvider provider){
        this.messagingProvider = provider;
        oLog.infoForced("Messaging module overridden to use %s messaging provider", provider.getValue());
    }
}
