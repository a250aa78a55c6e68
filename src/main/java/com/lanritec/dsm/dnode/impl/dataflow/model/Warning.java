/*
 * Holds one warning with a message, optional details and a creation time, and can be built
 * directly or read back from a clipboard page. The direct constructors stamp the current time,
 * while `from` takes all three values from the page's properties. Instances are immutable once
 * built.
 */
package com.lanritec.dsm.dnode.impl.dataflow.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Date;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class Warning {

    /**
     * Property names under which `from` reads a warning page; they are public so other code can
     * build or query the same pages.
     */
    public static final String WARNING_MESSAGE = "pxWarningMessage";
    public static final String WARNING_DETAILS = "pxWarningDetails";
    public static final String WARNING_CREATION_TIME = "pxCreateDateTime";

    private final String message;
    private final String details;
    private final Date creationTime;

    public Warning(String message) {
        this(message, null);
    }

    public Warning(String message, String details) {
        // Creation time is the moment of construction, taken from `new Date()`.
        this(message, details, new Date());
    }

    private Warning(@JsonProperty("message") String message, @JsonProperty("details") String details, @JsonProperty("creationTime") Date creationTime) {
        this.message = message;
        this.details = details;
        this.creationTime = creationTime;
    }

    public static Warning from(ClipboardPage page) {
        String message = page.getString(WARNING_MESSAGE);
        // Details are optional on the page, so this read uses `getStringIfPresent` while message
        // and time use plain getters.
        String details = page.getStringIfPresent(WARNING_DETAILS);
        Date creationTime = page.getDate(WARNING_CREATION_TIME);
        return new Warning(message, details, creationTime);
    }

    public String getMessage() {
        return message;
    }

    @Nullable
    public String getDetails() {
        return details;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    /**
     * Whitespace-only or empty details count as no details, even though `getDetails` still returns
     * them.
     */
    public boolean hasDetails() {
        return StringUtils.isNotBlank(details);
    }

    @Override
    public String toString() {
        // Creation time is left out, and `omitNullValues` also drops details when they are null.
        return MoreObjects.toStringHelper(this)
                .add("message", message)
                .add("details", details)
                .omitNullValues()
                .toString();
    }
}
