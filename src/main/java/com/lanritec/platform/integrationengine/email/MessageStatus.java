/*
 * Names the stages an email message moves through, each tied to a lowercase text value, and maps
 * stored text back to a stage.
 */
package com.lanritec.platform.integrationengine.email;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

public enum MessageStatus {
    STATUS_INITIAL("initial"),
    STATUS_PARSE("parsing"),
    STATUS_PROCESSING("processing"),
    STATUS_ERROR("error"),
    STATUS_UNKNOWN("unknown");

    /**
     * STATUS_ERROR is valid but not actionable, and STATUS_UNKNOWN is in neither set, so an
     * unrecognised value is never treated as valid.
     */
    private static EnumSet<MessageStatus> ACTIONABLE_STATUSES = EnumSet.of(STATUS_INITIAL, STATUS_PARSE, STATUS_PROCESSING);
    private static EnumSet<MessageStatus> VALID_STATUSES = EnumSet.of(STATUS_INITIAL, STATUS_PARSE, STATUS_PROCESSING, STATUS_ERROR);

    private String status;
    MessageStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }


    /**
     * Matches ignoring case, so "PARSING" gives STATUS_PARSE; null or any unmatched text falls
     * back to STATUS_UNKNOWN.
     */
    public static MessageStatus getByStatus(String aStatus) {
        return Arrays.stream(MessageStatus.values())
                .filter(status -> status.getStatus().equalsIgnoreCase(aStatus))
                .findAny()
                .orElse(STATUS_UNKNOWN);
    }

    /**
     * Each call returns a fresh copy, so a caller's changes never reach the shared constant.
     */
    public static Set<MessageStatus> getAllValidStatuses() {
        return VALID_STATUSES.stream().collect(Collectors.toSet());
    }
    public static Set<MessageStatus> getActionableStatuses() {
        return ACTIONABLE_STATUSES.stream().collect(Collectors.toSet());
    }
}
