/*
 * Passes the email client's serializer, authentication provider, executors and logger unchanged to
 * the SDK's default HTTP provider, which sends every Graph request with them; no behaviour is
 * overridden here.
 */
package com.lanritec.platform.integrationcore.client.email.internal.msgraph;

import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.IExecutors;
import com.microsoft.graph.http.DefaultHttpProvider;
import com.microsoft.graph.logger.ILogger;
import com.microsoft.graph.serializer.ISerializer;

/**
 * The Graph SDK's HTTP provider, with the serializer, bearer-token authentication and logger of the
 * email client; its connection timeouts are set from the profile's advanced properties.
 */
class MSGraphHttpProvider extends DefaultHttpProvider {

    MSGraphHttpProvider(ISerializer serializer, IAuthenticationProvider authenticationProvider, IExecutors executors,
                        ILogger logger) {
        super(serializer, authenticationProvider, executors, logger);
    }
}
