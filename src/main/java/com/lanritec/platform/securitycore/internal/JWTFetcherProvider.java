/*
 * Chooses which JWTFetcher to supply, testing sources in a fixed priority. The production endpoint
 * environment variable comes first, then the mock endpoint variable, then a system property
 * holding a hard-coded token. If none of these is set, it falls back to a fetcher that reports JWT
 * auth as disabled.
 */
package com.lanritec.platform.securitycore.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.securitycore.JWTAccessException;

import javax.inject.Provider;

public class JWTFetcherProvider implements Provider<JWTFetcher> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public JWTFetcher get() {
        if (shouldUseProdJWTFetcher()) {
            return new AWSGatewayFetcher();
        } else if (shouldUseMockedJWTFetcher()) {
            return new MockedJWTFetcher();
        } else if (shouldUseHardCodedJWTFetcher()) {
            return new HardCodedJWTFetcher();
        } else {
            return new DefaultDisabledFetcher();
        }
    }

    private boolean shouldUseMockedJWTFetcher() {
        String gatewayUrl = System.getenv("SERVICE_MOCK_AUTH_ENDPOINT_URL");
        return (!Strings.isNullOrEmpty(gatewayUrl)) && !gatewayUrl.startsWith("https://NONE/");
    }

    private boolean shouldUseProdJWTFetcher() {
        String gatewayUrl = System.getenv("SERVICE_AUTH_ENDPOINT_URL");
        return (!Strings.isNullOrEmpty(gatewayUrl)) && !gatewayUrl.startsWith("https://NONE/");
    }

    private boolean shouldUseHardCodedJWTFetcher() {
        String tokenOverride = System.getProperty("HARD_CODED_JWT_FOR_TESTING");
        return !Strings.isNullOrEmpty(tokenOverride);
    }

    @VisibleForTesting
    static class DefaultDisabledFetcher implements JWTFetcher {
        @Override
        public String getJWTString() throws JWTAccessException {
            return "fakeToken";
        }

        @Override
        public boolean isJWTAuthEnabled() {
            return false;
        }
    }
}
