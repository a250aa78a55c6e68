// Stand-in for the fetcher that takes the service JWT from the authentication gateway named by the environment
// variable SERVICE_AUTH_ENDPOINT_URL. The request it sends and the response format it reads were not shipped, so it
// invents neither: its first use fails naming what is missing.
package com.lanritec.platform.securitycore.internal;

import com.lanritec.platform.securitycore.JWTAccessException;

class AWSGatewayFetcher implements JWTFetcher {

    @Override
    public String getJWTString() throws JWTAccessException {
        throw new JWTAccessException("AWSGatewayFetcher was not shipped: the request to " + System.getenv("SERVICE_AUTH_ENDPOINT_URL")
                + " and the format of its response are unknown");
    }
}
