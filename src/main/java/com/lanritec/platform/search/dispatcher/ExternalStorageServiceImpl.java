/*
 * Each constant pairs a non-null prefix string with an auto-publish flag, overriding the interface
 * default of true. The fromPrefix method maps a stored prefix string back to its constant.
 */
package com.lanritec.platform.search.dispatcher;

import java.util.Objects;

public enum ExternalStorageServiceImpl implements ExternalStorageService {

    /**
     * Pega BI service.
     */
    PEGA_BI("BI", false),

    /**
     * Standalone ESS service.
     */
    SEARCH_SERVICE("SRS", true); //Search and Reporting Service

    private final String prefix;

    private final boolean autoPublishSupported;

    ExternalStorageServiceImpl(final String prefix, final boolean autoPublishSupported) {
        this.prefix = Objects.requireNonNull(prefix);
        this.autoPublishSupported = autoPublishSupported;
    }

    @Override
    public String getPrefix() {
        return this.prefix;
    }

    @Override
    public boolean isAutoPublishSupported() {
        return this.autoPublishSupported;
    }

    /**
     * Matching is exact and case-sensitive, so a null, lowercase "srs" or any unknown prefix falls
     * through to PEGA_BI rather than failing.
     */
    public static ExternalStorageServiceImpl fromPrefix(final String prefix) {
        for (final ExternalStorageServiceImpl externalStorageServiceImpl : ExternalStorageServiceImpl.values()) {
            if (externalStorageServiceImpl.getPrefix().equals(prefix)) {
                return externalStorageServiceImpl;
            }
        }
        return PEGA_BI;
    }
}
