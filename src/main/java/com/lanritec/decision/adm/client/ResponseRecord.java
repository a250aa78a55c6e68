package com.lanritec.decision.adm.client;

/**
 * A response recorded for an adaptive model that the ADM event log writes. Its callers only pass
 * it on, so it carries no members of its own.
 */
public interface ResponseRecord {
}
