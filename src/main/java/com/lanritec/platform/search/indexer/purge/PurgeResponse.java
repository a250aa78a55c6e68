/*
 * Result of a purge, holding an optional error text that is set through a nested builder owning
 * one private instance.
 */
package com.lanritec.platform.search.indexer.purge;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.apache.commons.lang3.StringUtils;

public final class PurgeResponse {

    @SuppressWarnings("squid:S1144")
    private static final String VERSION =
            ModuleVersion.register("$Id:$");

    private String errors;

    public boolean hasErrors() {
        // A null or whitespace-only error text counts as success.
        return StringUtils.isNotBlank(errors);
    }

    public String getErrors() {
        return errors;
    }

    private PurgeResponse() {
    }

    public static final class PurgeResponseBuilder {
        /**
         * build returns this same instance each time, so a later withErrors call also changes
         * responses already built.
         */
        private final PurgeResponse response = new PurgeResponse();

        public PurgeResponseBuilder withErrors(String errors) {
            response.errors = errors;
            return this;
        }

        public PurgeResponse build() {
            return response;
        }
    }
}
