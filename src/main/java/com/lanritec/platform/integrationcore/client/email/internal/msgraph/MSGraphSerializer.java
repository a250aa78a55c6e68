/*
 * Hands the given logger to the SDK's default JSON serializer and overrides nothing, so
 * serialization follows the SDK's own rules.
 */
package com.lanritec.platform.integrationcore.client.email.internal.msgraph;

import com.microsoft.graph.logger.ILogger;
import com.microsoft.graph.serializer.DefaultSerializer;

/**
 * The Graph SDK's JSON serializer, logging through the email client's Graph logger.
 */
class MSGraphSerializer extends DefaultSerializer {

    MSGraphSerializer(ILogger logger) {
        super(logger);
    }
}
