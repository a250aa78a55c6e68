package com.lanritec.belvarex.data.external.access;

/**
 * Isolation level a list query may ask the database for; each SQL generator turns it into its
 * own clause (DB2: "with UR" for a dirty read).
 */
public enum IsolationLevel
{
    /** Read rows without waiting for the locks of uncommitted changes. */
    DIRTY_READ
}
