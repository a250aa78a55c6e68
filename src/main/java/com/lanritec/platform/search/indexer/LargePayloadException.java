/*
 * Carries the service's answer as the message of the parent exception, plus the class name that
 * getClassName exposes to whoever handles the refusal.
 */
package com.lanritec.platform.search.indexer;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Thrown when the search service refuses a bulk of documents because the request is too large;
 * the bulk is then sent again divided into smaller bulks.
 */
public class LargePayloadException extends IndexingResponseException {

    private static final long serialVersionUID = 1L;

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String className;

    /**
     * @param className the class whose instances the refused bulk held
     * @param message the service's answer
     */
    public LargePayloadException(String className, String message) {
        super(message);
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
