/*
 * Four scopes for a work search: items, attachments, both, or archived cases.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model;

/**
 * What a work search looks in: the work items, their attachments, both, or the archived cases.
 */
public enum WorkSearchOption {
    WORK_ONLY,
    ATTACHMENTS_ONLY,
    WORK_AND_ATTACHMENTS,
    ARCHIVED
}
