// Stand-in for the fetcher that takes the service JWT from the mock authentication gateway named by the environment
// variable SERVICE_MOCK_AUTH_ENDPOINT_URL. The request it sends and the response format it reads were not shipped, so it
// invents neither: its first use fails naming what is missing.
package com.lanritec.platform.securitycore.internal;

import com.lanritec.platform.securitycore.JWTAccessException;

class MockedJWTFetcher implements JWTFetcher {

    @Override
    public String getJWTString() throws JWTAccessException {
        throw new JWTAccessException("MockedJWTFetcher was not shipped: the request to " + System.getenv("SERVICE_MOCK_AUTH_ENDPOINT_URL")
                + " and the format of its response are unknown");
    }
}
